/*
 * Text composables that fix a Material type scale style for each role, and for most of them a
 * colour from prenlyColors, so screens pick a role rather than a style. Where maxLines is a
 * parameter it defaults to no limit. Overflow is either fixed to Ellipsis or passed in, with Clip
 * as the default.
 */
package se.synenia.media.reader.ui.view

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import se.synenia.media.reader.ui.theme.prenlyColors

/**
 * Color.Unspecified leaves the colour to the style or to the surrounding content colour.
 */
@Composable
fun TitleText(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) =
    Text(text, modifier, color = color, style = MaterialTheme.typography.titleLarge)

@Composable
fun SmallTitleText(text: String, maxLines: Int = Int.MAX_VALUE) =
    Text(text, style = MaterialTheme.typography.titleSmall, maxLines = maxLines, overflow = TextOverflow.Ellipsis)

@Composable
fun ItemHeaderText(text: String, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip) =
    Text(text, style = MaterialTheme.typography.titleMedium, maxLines = maxLines, overflow = overflow)

/**
 * LabelText uses labelTextColor, while the two small label variants use itemLabelTextColor.
 */
@Composable
fun LabelText(text: String) =
    Text(text, color = MaterialTheme.prenlyColors.labelTextColor, style = MaterialTheme.typography.labelLarge)

/**
 * Differs from SmallItemLabelText only in that its overflow is fixed to Ellipsis rather than
 * chosen by the caller.
 */
@Composable
fun SmallLabelText(text: String, maxLines: Int = Int.MAX_VALUE) = Text(
    text, color = MaterialTheme.prenlyColors.itemLabelTextColor, style = MaterialTheme.typography.labelSmall,
    maxLines = maxLines, overflow = TextOverflow.Ellipsis,
)

@Composable
fun SmallItemLabelText(label: String, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip) = Text(
    label, color = MaterialTheme.prenlyColors.itemLabelTextColor, style = MaterialTheme.typography.labelSmall,
    maxLines = maxLines, overflow = overflow,
)

@Composable
fun BodyText(text: String) =
    Text(text, color = MaterialTheme.prenlyColors.neutralTextColor, style = MaterialTheme.typography.bodyLarge)

@Composable
fun ItemBodyText(text: String, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip) = Text(
    text, color = MaterialTheme.prenlyColors.neutralTextColor, style = MaterialTheme.typography.bodyMedium,
    maxLines = maxLines, overflow = overflow,
)

/**
 * Uses muteTextColor, unlike BodyText and ItemBodyText, which use neutralTextColor.
 */
@Composable
fun SmallBodyText(text: String) =
    Text(text, color = MaterialTheme.prenlyColors.muteTextColor, style = MaterialTheme.typography.bodySmall)

/**
 * No colour is passed, so the text takes the surrounding content colour.
 */
@Composable
fun SmallText(text: String, maxLines: Int = Int.MAX_VALUE) =
    Text(text, style = MaterialTheme.typography.bodySmall, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
