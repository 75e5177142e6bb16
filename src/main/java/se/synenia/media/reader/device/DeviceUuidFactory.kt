package se.synenia.media.reader.device

/** The id the app sends to the server for this device. */
interface DeviceUuidFactory {
    /**
     * This is a getter, so an implementation may load or compute it on each read.
     */
    val deviceUuid: String
}
