/*
 * Kotlin extension shortcuts on View that forward to TalkbackManager; the JvmName fixes the Java
 * class name as TalkbackManagerKt.
 */
@file:JvmName("TalkbackManagerKt")

package se.synenia.media.reader.talkbackmanager

import android.view.View

fun View.applySubheadingRole() = TalkbackManager.applySubheading(this)

fun View.clearRole() = TalkbackManager.clearRole(this)

fun View.applyButtonRole() = TalkbackManager.applyButtonRole(this)

fun View.applyTabRole() = TalkbackManager.applyTabRole(this)

fun View.applyRole(role: String) = TalkbackManager.applyViewRole(this, role)
