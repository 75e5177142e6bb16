/*
 * Holds the shared no-CMP report, and isNoCmp matches only that exact instance by reference.
 */
@file:JvmName("NoCmpModuleKt")

package se.synenia.media.reader.consentmanagement

internal val NO_CMP_REPORT = ConsentManagementReport("no-cmp", null, null, null, null)

public fun ConsentManagementReport.isNoCmp() = this === NO_CMP_REPORT
