/*
 * Turns each map entry into a string extra of a Bundle, under the entry's key.
 */
package se.synenia.media.reader.base.generic.extension

import android.os.Bundle
import androidx.core.os.bundleOf

fun Map<String, String>.toBundle(): Bundle = bundleOf(*toList().toTypedArray())
