/*
 * Each public function reads one colour field of a podcast component's params through parse.
 * runCatching catches whatever Color.parseColor throws, so a malformed string such as "#12" also
 * yields the default. The context is needed only to resolve defaults from the app's colour
 * resources.
 */
package se.synenia.media.reader.utils

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import se.synenia.media.reader.R
import se.synenia.prenly.domain.model.startpage.PodcastStartPageComponentParams

// The colours of a start-page podcast component: the configured colour string, or the app default
// when it is missing or not a colour.

private fun parse(color: String?, default: Int): Int =
    color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

/**
 * The default for the header, description, play icon and queue icon colours.
 */
private fun Context.textColor() = ContextCompat.getColor(this, R.color.start_page_component_text)

/**
 * The default for the text label colour only.
 */
private fun Context.labelColor() = ContextCompat.getColor(this, R.color.start_page_component_label)

/**
 * Transparent by default: an unset background draws nothing.
 */
fun parsedBackgroundColor(params: PodcastStartPageComponentParams) = parse(params.backgroundColor, Color.TRANSPARENT)

/**
 * White by default, unlike the two transparent backgrounds.
 */
fun parsedPodcastEpisodeBackgroundColor(params: PodcastStartPageComponentParams) =
    parse(params.podcastEpisodeBackgroundColor, Color.WHITE)

fun parsedPodcastImageBackgroundColor(params: PodcastStartPageComponentParams) =
    parse(params.podcastImageBackgroundColor, Color.TRANSPARENT)

fun parsedHeaderTextColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.headerTextColor, context.textColor())

fun parsedDescriptionTextColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.descriptionTextColor, context.textColor())

fun parsedTextLabelColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.textLabelColor, context.labelColor())

/**
 * Falls back to the app's primary colour instead of the component text colour.
 */
fun parsedPodcastsLinkTextColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.podcastsLinkTextColor, ContextCompat.getColor(context, R.color.primary_color))

fun parsedPlayIconColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.playIconColor, context.textColor())

fun parsedQueueIconColor(params: PodcastStartPageComponentParams, context: Context) =
    parse(params.queueIconColor, context.textColor())
