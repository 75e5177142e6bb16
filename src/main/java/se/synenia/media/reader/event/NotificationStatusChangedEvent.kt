package se.synenia.media.reader.event

/** Push notifications (or automatic downloads, which ride on them) were turned on or off. */
class NotificationStatusChangedEvent(val enabled: Boolean, val fromAutomaticDownload: Boolean)
