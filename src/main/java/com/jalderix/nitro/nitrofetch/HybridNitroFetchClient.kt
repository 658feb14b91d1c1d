/*
 * Helpers that turn org.chromium.net response bytes and headers into values the fetch client can
 * use. charsetOf reads and caches the charset from a Content-Type, and decodeText uses it to
 * decode bytes. For UTF-8, decodeText runs a fast ASCII scan and then a strict validator before
 * building a String. The header helpers look up UrlResponseInfo.allHeadersAsList without regard to
 * case, giving length, encoding, MIME type and whether the type is a streaming format.
 */
package com.jalderix.nitro.nitrofetch

import com.jalderix.nitro.core.ArrayBuffer
import org.chromium.net.UrlResponseInfo
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap

/**
 * Captures the token after "charset=" and skips an optional opening quote, so `text/html;
 * charset="utf-8"` yields utf-8.
 */
private val charsetParam =
  Regex("charset=\"?([A-Za-z0-9_\\-:.]+)", RegexOption.IGNORE_CASE)

/**
 * Keyed by the whole Content-Type string and kept to about 64 entries by charsetOf.
 */
private val charsetsByContentType = ConcurrentHashMap<String, Charset>()

private val streamingContentTypes =
  setOf(
    "text/event-stream",
    "application/x-ndjson",
    "application/jsonl",
    "multipart/x-mixed-replace",
  )

internal fun ByteArray.toArrayBuffer(length: Int = size): ArrayBuffer {
  val arrayBuffer = ArrayBuffer.allocate(length)
  arrayBuffer.getBuffer(false).put(this, 0, length)
  return arrayBuffer
}

/**
 * clear() on the duplicate sets position 0 and limit to capacity, so the whole buffer is copied
 * while the original's position and limit stay as they were.
 */
fun ByteBuffer.toByteArray(): ByteArray {
  val buffer = duplicate()
  (buffer as Buffer).clear()
  val bytes = ByteArray(buffer.remaining())
  buffer.get(bytes)
  return bytes
}

internal fun charsetOf(contentType: String): Charset {
  charsetsByContentType[contentType]?.let { return it }
  val name = charsetParam.find(contentType)?.groupValues?.get(1)
  // A missing parameter, or a name that Charset.forName rejects by throwing, falls back to UTF-8.
  val charset = runCatching { name?.let(Charset::forName) ?: Charsets.UTF_8 }.getOrDefault(Charsets.UTF_8)
  // Once 64 types are cached, new ones are still resolved but not stored.
  if (charsetsByContentType.size < 64) {
    charsetsByContentType[contentType] = charset
  }
  return charset
}

/** Returns null when UTF-8 input is malformed. */
internal fun decodeText(
  bytes: ByteArray,
  length: Int,
  charset: Charset,
): String? {
  if (charset != Charsets.UTF_8) {
    // With REPORT, bad input makes decode throw rather than return null.
    return charset.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes, 0, length))
      .toString()
  }
  val asciiPrefix = asciiPrefixLength(bytes, 0, length)
  // Pure ASCII decodes the same under ISO-8859-1 and under UTF-8.
  if (asciiPrefix == length) return String(bytes, 0, length, Charsets.ISO_8859_1)
  if (isWellFormedUtf8(bytes, asciiPrefix, length)) {
    return String(bytes, 0, length, Charsets.UTF_8)
  }
  return null
}

// Returns the index of the first non-ASCII byte at or after start, scanning eight bytes at a time.
private fun asciiPrefixLength(
  bytes: ByteArray,
  start: Int,
  length: Int,
): Int {
  var index = start
  // Makes sure eight bytes remain; with length 20, words start at 0 and 8, and bytes 16 to 19 go
  // to the byte loop.
  val wordEnd = length - 8
  while (index <= wordEnd) {
    val mask =
      bytes[index].toInt() or
        bytes[index + 1].toInt() or
        bytes[index + 2].toInt() or
        bytes[index + 3].toInt() or
        bytes[index + 4].toInt() or
        bytes[index + 5].toInt() or
        bytes[index + 6].toInt() or
        bytes[index + 7].toInt()
    // toInt sign-extends, so any byte of 0x80 or more sets bit 7 in the OR.
    if (mask and 0x80808080.toInt() != 0) break
    index += 8
  }
  while (index < length && bytes[index] >= 0) index++
  return index
}

// Rejects overlong encodings, surrogates and code points above U+10FFFF.
private fun isWellFormedUtf8(
  bytes: ByteArray,
  start: Int,
  length: Int,
): Boolean {
  var index = start
  while (index < length) {
    val b0 = bytes[index].toInt() and 0xFF
    when {
      b0 < 0x80 -> {
        // Two ASCII bytes in a row switch back to the word scan.
        if (index + 1 < length && bytes[index + 1] >= 0) {
          index = asciiPrefixLength(bytes, index + 2, length)
        } else {
          index += 1
        }
      }
      b0 < 0xE0 -> {
        // Leads 0x80 to 0xBF are continuation bytes, and 0xC0 and 0xC1 only give overlong forms.
        if (b0 < 0xC2 ||
          index + 1 >= length ||
          bytes[index + 1].toInt() and 0xC0 != 0x80
        ) {
          return false
        }
        index += 2
      }
      b0 < 0xF0 -> {
        if (index + 2 >= length) return false
        val b1 = bytes[index + 1].toInt() and 0xFF
        if (bytes[index + 2].toInt() and 0xC0 != 0x80) return false
        when (b0) {
          0xE0 -> {
            // After E0, a second byte of A0 to BF rules out overlong forms.
            if (b1 !in 0xA0..0xBF) return false
          }
          0xED -> {
            // After ED, a second byte of 80 to 9F rules out the surrogates U+D800 to U+DFFF.
            if (b1 !in 0x80..0x9F) return false
          }
          else ->
            if (bytes[index + 1].toInt() and 0xC0 != 0x80) {
              return false
            }
        }
        index += 3
      }
      b0 <= 0xF4 -> {
        if (index + 3 >= length) return false
        val b1 = bytes[index + 1].toInt() and 0xFF
        if (bytes[index + 2].toInt() and 0xC0 != 0x80 ||
          bytes[index + 3].toInt() and 0xC0 != 0x80
        ) {
          return false
        }
        when (b0) {
          0xF0 -> {
            // F0 needs 90 or more to avoid overlong forms, F4 needs at most 8F to stay at or below
            // U+10FFFF, and leads above F4 reach the else branch.
            if (b1 !in 0x90..0xBF) return false
          }
          0xF4 -> {
            if (b1 !in 0x80..0x8F) return false
          }
          else ->
            if (bytes[index + 1].toInt() and 0xC0 != 0x80) {
              return false
            }
        }
        index += 4
      }
      else -> return false
    }
  }
  return true
}

// -- UrlResponseInfo header views (built on allHeadersAsList) ---------------

private fun headerValue(info: UrlResponseInfo, name: String): String? =
  info.allHeadersAsList.firstOrNull { (header, _) ->
    header.equals(name, ignoreCase = true)
  }?.value

/**
 * A missing, unparsable or negative value gives -1.
 */
internal fun contentLength(info: UrlResponseInfo): Long =
  headerValue(info, "Content-Length")?.trim()?.toLongOrNull()?.takeIf { it >= 0 } ?: -1L

/** True when Content-Encoding is absent or identity. */
internal fun isIdentityEncoded(info: UrlResponseInfo): Boolean =
  headerValue(info, "Content-Encoding")?.trim()?.equals("identity", ignoreCase = true) ?: true

/**
 * "Text/Event-Stream; charset=utf-8" becomes "text/event-stream".
 */
internal fun mimeType(info: UrlResponseInfo): String? =
  headerValue(info, "Content-Type")
    ?.substringBefore(';')
    ?.trim()
    ?.lowercase()

/**
 * A missing Content-Type gives null, which is not in the set, so the result is false.
 */
internal fun startsStreaming(info: UrlResponseInfo): Boolean =
  mimeType(info) in streamingContentTypes
