/*
 * Models what the audio service plays as a sealed, parcelable and JSON-serializable hierarchy of
 * article audio and outside audio. Each item writes itself whole as JSON into the extras of its
 * media description and into its session metadata, under AudioService.AUDIO_ITEM_JSON, so it can
 * be rebuilt from either bundle. Title and subtitle are derived per kind: article name and issue
 * name for article audio, title and author name for outside audio. Uri fields are stored as
 * strings through a custom serializer.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import se.synenia.media.audio.service.AudioService
import se.synenia.prenly.domain.serialization.defaultJson

/** Something the audio service plays: an article's audio or an outside audio URL (a podcast episode). */
@Serializable
sealed class AudioItem : Parcelable {
    /**
     * Used as the media id of both the queue row and the session metadata.
     */
    abstract val id: String
    abstract val title: String
    abstract val subtitle: String
    /** Milliseconds. */
    abstract val duration: Long
    /**
     * Put as the art URI in the metadata, and may be null.
     */
    abstract val thumbnailId: String?

    abstract fun audioUri(): Uri?

    fun toJson(): String = Json.defaultJson.encodeToString(serializer(), this)

    /** The queue row; its extras carry the whole item. */
    fun toMediaDescription(): MediaDescriptionCompat = MediaDescriptionCompat.Builder()
        .setMediaId(id)
        .setTitle(title)
        .setSubtitle(subtitle)
        .setExtras(Bundle().apply { putString(AudioService.AUDIO_ITEM_JSON, toJson()) })
        .build()

    /** The session metadata; AudioService.AUDIO_ITEM_JSON carries the whole item, the art URI is the thumbnail. */
    fun toMetadata(): MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, thumbnailId)
        .putString(AudioService.AUDIO_ITEM_JSON, toJson())
        .build()

    /**
     * Writes a Uri as its toString form and reads it back with Uri.parse, so Uri fields can sit in
     * the JSON.
     */
    object UriSerializer : KSerializer<Uri> {
        override val descriptor = PrimitiveSerialDescriptor("Uri", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: Uri) = encoder.encodeString(value.toString())
        override fun deserialize(decoder: Decoder): Uri = Uri.parse(decoder.decodeString())
    }
}

/** An article's audio; url is fetched from the API when the item is played. */
@Parcelize
@Serializable
data class PrenlyAudioItem(
    override val id: String,
    @Serializable(with = UriSerializer::class) val queueId: Uri,
    val issueId: String,
    val titleId: Int,
    val issueName: String,
    val articleId: Long,
    val articleName: String,
    val sectionName: String,
    override val thumbnailId: String?,
    override val duration: Long,
    @Serializable(with = UriSerializer::class) val url: Uri? = null,
) : AudioItem() {
    /**
     * Derived getters with no backing field, so only articleName, issueName and sectionName are
     * stored.
     */
    @IgnoredOnParcel override val title get() = articleName
    @IgnoredOnParcel override val subtitle get() = issueName
    @IgnoredOnParcel val description get() = sectionName

    /**
     * Null while url is unset, which is its default.
     */
    override fun audioUri() = url
}

/** Audio from an outside URL; thumbnailId is the image URL. */
@Parcelize
@Serializable
data class ExternalAudioItem(
    override val id: String,
    @Serializable(with = UriSerializer::class) val audioUrl: Uri,
    override val thumbnailId: String?,
    override val title: String,
    val authorName: String,
    override val duration: Long,
) : AudioItem() {
    /**
     * Derived getter, so only authorName is stored.
     */
    @IgnoredOnParcel override val subtitle get() = authorName

    override fun audioUri() = audioUrl
}
