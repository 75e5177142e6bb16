package se.synenia.media.reader.utils

import android.webkit.URLUtil

/** True for an http or https address, which a browser can open. */
fun isUrlValidForBrowser(url: String?): Boolean = URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)
