/*
 * What JavaScript calls through the Nitro bridge: a request builder that records the request and its
 * callbacks, and the request it builds, which JS starts, steers through redirects, cancels, and tells
 * when it has handled a body chunk.
 */
package com.jalderix.nitro.nitrofetch

import com.jalderix.nitro.core.ArrayBuffer

abstract class HybridUrlRequestBuilderSpec {
  abstract fun setHttpMethod(httpMethod: String)
  abstract fun addHeader(name: String, value: String)
  abstract fun setUploadBody(body: Variant_ArrayBuffer_String)
  abstract fun disableCache()
  abstract fun disableCookies()
  abstract fun setPriority(priority: NitroRequestPriority)
  abstract fun useDefaultClient()
  abstract fun onSucceeded(callback: (UrlResponseInfo) -> Unit)
  abstract fun onFailed(callback: (UrlResponseInfo?, RequestException) -> Unit)
  abstract fun onCanceled(callback: (UrlResponseInfo?) -> Unit)
  abstract fun onRedirectReceived(callback: (UrlResponseInfo, String) -> Unit)
  abstract fun onResponseStarted(callback: (UrlResponseInfo) -> Unit)
  abstract fun onReadCompleted(callback: (UrlResponseInfo, ArrayBuffer, Double) -> Unit)
  abstract fun build(): HybridUrlRequestSpec
}

abstract class HybridUrlRequestSpec {
  abstract fun start()

  /** After onRedirectReceived the request waits until this or cancel() is called. */
  abstract fun followRedirect()
  abstract fun cancel()

  /** JS has handled the oldest body chunk it was given, so its buffer may be reused. */
  abstract fun onChunkHandled()
}

class HybridUrlRequest(
  private val request: org.chromium.net.UrlRequest,
  private val chunkHandled: () -> Unit,
) : HybridUrlRequestSpec() {
  override fun start() = request.start()

  override fun followRedirect() = request.followRedirect()

  override fun cancel() = request.cancel()

  override fun onChunkHandled() = chunkHandled()
}
