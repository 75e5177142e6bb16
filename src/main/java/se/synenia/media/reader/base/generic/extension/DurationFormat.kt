package se.synenia.media.reader.base.generic.extension

import android.content.Context
import java.util.Locale
import se.synenia.media.reader.base.R

/** A player time: 125000 ms gives "02:05", an hour or more gives "1:02:05". */
fun formatMillisShort(millis: Long): String = (millis / 1000).toInt().formatSecondsShort()

/**
 * The receiver is in seconds, not milliseconds. Hours do not wrap at 24, so 90000 gives
 * "25:00:00".
 */
fun Int.formatSecondsShort(): String {
    val hours = this / 3600
    val minutes = this / 60 % 60
    val seconds = this % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
}

/** The length of an item in whole minutes, rounded up ("12 min", "1 h 5 min"), after separatingWhitespace. */
fun formatAudioDuration(seconds: Int, context: Context, separatingWhitespace: String = " "): String {
    // Rounds up, so 61 s gives 2 minutes, 60 s gives 1, and 0 s gives 0.
    val minutes = (seconds + 59) / 60
    val text = if (minutes >= 60) context.getString(R.string.audio_duration_hours_minutes, minutes / 60, minutes % 60)
    else context.getString(R.string.audio_duration_minutes, minutes)
    return separatingWhitespace + text
}
