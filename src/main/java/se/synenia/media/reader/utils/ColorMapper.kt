package se.synenia.media.reader.utils

import android.graphics.Color
import se.synenia.prenly.domain.model.Section

/** The section's colour; dark grey for a section without one. */
fun Section.getPrimaryColor(): Int = ColorUtils.parseColor(color, Color.DKGRAY)
