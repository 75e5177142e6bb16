/*
 * The weights that Font.getTypeface chooses between: BOLD picks the bold resource, and any other
 * weight picks the regular one.
 */
package se.synenia.media.reader.base.ui.contract

enum class FontWeight { REGULAR, BOLD }
