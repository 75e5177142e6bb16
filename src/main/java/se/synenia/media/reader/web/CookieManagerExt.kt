/*
 * Adds helpers to CookieManager that clear all cookies whether or not the calling thread has a
 * Looper, blank every cookie set for a URL, flush cookies to storage off the main thread and log a
 * URL's cookies. The functions share no state and need no call order.
 */
package se.synenia.media.reader.web

import android.annotation.SuppressLint
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import se.synenia.media.reader.base.generic.extension.nanoDurationMillis
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

fun CookieManager.removeAllCookiesSafely(callback: ValueCallback<Boolean>) {
    // removeAllCookies needs a Looper on the calling thread to deliver the callback.
    if (Looper.myLooper() != null)
        removeAllCookies(callback)
    else {
        val thread = SafeCookieCleaner(cookieManager = this, callback = callback)
        // Without a Looper, this manager and the callback go to SafeCookieCleaner instead.
        thread.run()
    }
}

fun CookieManager.removeAllDomainCookies(url: String) {
    // A null cookie string means the URL has no cookies, so nothing is written.
    val cookieText = getCookie(url) ?: return
    // "a=1; b=2" yields names a and b, and each is rewritten as "a=" and "b=", so they remain with
    // empty values.
    cookieText
        .split("; ")
        .mapNotNull { cookie -> cookie.split("=").firstOrNull() }
        .forEach { name ->
            setCookie(url, "$name=")
        }
}

@SuppressLint("CheckResult")
fun CookieManager.flushAsync() {
    // The start time is taken before subscribing, so the logged duration includes any wait for an
    // I/O thread.
    val start = System.nanoTime()
    val ioScheduler = Schedulers.io()

    // The subscription is never stored or disposed, which is why the CheckResult lint is
    // suppressed; both outcomes are only logged.
    Completable.fromAction { flush() }
        .subscribeOn(ioScheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
                logD { "flush() finished in ${start.nanoDurationMillis()} ms" }
            },
            { error ->
                logW { "failed to flush cookies" }
            }
        )
}


/**
 * Reads cookies for [url] and logs them one per line below a [prefix] header.
 */
fun CookieManager.logAllDomainCookies(
    url: String,
    prefix: String = ""
) {
    // With no cookies, the empty string still splits into one element, so a single "| " line is
    // logged.
    val cookies = getCookie(url) ?: ""

    val logOutput = StringBuilder("$prefix --->\n")

    // Android returns cookies as a single string: "key1=val1; key2=val2"
    for (cookie in cookies.split("; ")) {
        logOutput.append("| $cookie\n")
    }

    logD { logOutput.toString() }
}
