/*
 * Extension builders that wrap a nullable color string with a fallback resource. The top bar
 * background falls back to the start page default, and its text falls back to white.
 */
@file:JvmName("ColorStringValueWithDefaultColorResourceKt")

package se.synenia.media.reader.config

import se.synenia.media.reader.base.R

import unnamed.ColorDefaults

fun String?.topBarColorWithDefault(): ColorStringValueWithDefaultColorResource =
    ColorStringValueWithDefaultColorResource(
        this,
        ColorDefaults.startPageTopBarBackgroundDefault,
    )

fun String?.topBarTextColorWithDefault(): ColorStringValueWithDefaultColorResource =
    ColorStringValueWithDefaultColorResource(
        this,
        R.color.white,
    )
