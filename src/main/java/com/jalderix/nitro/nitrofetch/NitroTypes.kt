/*
 * The values that cross the Nitro bridge: the response info and error that JS receives, the upload
 * body it sends, and the request priority, with their conversions from and to Cronet's types.
 */
package com.jalderix.nitro.nitrofetch

import com.jalderix.nitro.core.ArrayBuffer
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest

data class UrlResponseInfo(
  val url: String,
  val httpStatusCode: Double,
  val httpStatusText: String,
  val allHeadersAsList: List<Map.Entry<String, String>>,
)

internal fun org.chromium.net.UrlResponseInfo.toNitro() =
  UrlResponseInfo(url, httpStatusCode.toDouble(), httpStatusText, allHeadersAsList)

data class RequestException(
  val message: String,
  val url: String,
)

internal fun CronetException.toNitro(url: String) = RequestException(message ?: toString(), url)

sealed class Variant_ArrayBuffer_String {
  data class First(val value: ArrayBuffer) : Variant_ArrayBuffer_String()

  data class Second(val value: String) : Variant_ArrayBuffer_String()
}

enum class NitroRequestPriority {
  IDLE,
  LOWEST,
  LOW,
  MEDIUM,
  HIGHEST;

  fun getCronetPriority(): Int = when (this) {
    IDLE -> UrlRequest.Builder.REQUEST_PRIORITY_IDLE
    LOWEST -> UrlRequest.Builder.REQUEST_PRIORITY_LOWEST
    LOW -> UrlRequest.Builder.REQUEST_PRIORITY_LOW
    MEDIUM -> UrlRequest.Builder.REQUEST_PRIORITY_MEDIUM
    HIGHEST -> UrlRequest.Builder.REQUEST_PRIORITY_HIGHEST
  }
}
