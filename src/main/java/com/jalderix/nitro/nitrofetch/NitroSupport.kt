/*
 * Support for the request builder: URL checks, the platform cookie store, logging, and the
 * DevTools network reports.
 */
package com.jalderix.nitro.nitrofetch

import android.util.Log
import android.webkit.CookieManager

/** The host is what lies between "://" and the first '/', '?' or '#', less any user info. */
internal fun hostHasWhitespace(url: String): Boolean =
  url.substringAfter("://").takeWhile { it != '/' && it != '?' && it != '#' }
    .substringAfterLast('@')
    .any { it.isWhitespace() }

internal fun invalidUrlException(url: String) =
  IllegalArgumentException("Invalid URL: the host of \"$url\" contains whitespace")

/** Keeps request cookies in step with the platform's cookie store, as a WebView would. */
internal object NitroCookieSync {
  fun attachCookieFromManagerIfMissing(
    url: String,
    hasCookieRequestHeader: Boolean,
    addHeader: (String, String) -> Unit,
  ) {
    if (hasCookieRequestHeader) return
    val cookie = CookieManager.getInstance().getCookie(url)
    if (!cookie.isNullOrEmpty()) addHeader("Cookie", cookie)
  }

  /** Each hop stores its own cookies under its own URL, whether or not redirects are followed. */
  fun storeSetCookieFromUrlResponseInfo(
    url: String,
    info: org.chromium.net.UrlResponseInfo,
    @Suppress("UNUSED_PARAMETER") followRedirects: Boolean,
  ) {
    val manager = CookieManager.getInstance()
    for ((name, value) in info.allHeadersAsList) {
      if (name.equals("Set-Cookie", ignoreCase = true)) manager.setCookie(url, value)
    }
  }
}

internal object NitroLogger {
  fun i(tag: String, message: String) {
    Log.i(tag, message)
  }

  fun e(tag: String, message: String, error: Throwable? = null) {
    Log.e(tag, message, error)
  }
}

/**
 * Stand-in for the DevTools network inspector, a host that is not part of this library: each
 * report is one log line. Only isTextualContentType is real.
 */
internal object DevToolsReporter {
  private const val TAG = "NitroDevTools"

  fun isTextualContentType(contentType: String?): Boolean {
    val mime = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return false
    return mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("xml") ||
      mime.contains("javascript") || mime == "application/x-www-form-urlencoded"
  }

  fun reportRequestStart(
    id: String,
    url: String,
    method: String,
    headers: Map<String, String>,
    bodyPreview: String,
    bodyBytes: Long,
  ) = NitroLogger.i(TAG, "$id start $method $url, ${headers.size} headers, $bodyBytes body bytes")

  fun reportResponseStart(id: String, url: String, status: Int, headers: Map<String, String>, contentLength: Long) =
    NitroLogger.i(TAG, "$id response $status from $url, ${headers.size} headers, length $contentLength")

  fun reportDataReceived(id: String, bytes: Int) = NitroLogger.i(TAG, "$id received $bytes bytes")

  fun storeResponseBodyIncremental(id: String, text: String) = NitroLogger.i(TAG, "$id body text ${text.length} chars")

  fun reportResponseEnd(id: String, bytes: Int) = NitroLogger.i(TAG, "$id finished, $bytes bytes")

  fun reportRequestFailed(id: String, canceled: Boolean) =
    NitroLogger.i(TAG, "$id ${if (canceled) "canceled" else "failed"}")
}
