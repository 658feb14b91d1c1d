/*
 * Exercises the request helpers that need no server: decoding a body in the charset its
 * Content-Type names, rejecting malformed UTF-8 by returning null, reading length, encoding and
 * MIME type from headers whatever their case, and copying buffers into byte arrays. Runs on the
 * plain JVM, without Robolectric.
 */
package com.jalderix.nitro.nitrofetch

import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleImmutableEntry
import org.chromium.net.impl.UrlConnectionRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HybridNitroFetchClientTest {
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

  /**
   * Decodes the whole array as UTF-8 and returns null when the input is malformed.
   */
  private fun utf8(bytes: ByteArray) = decodeText(bytes, bytes.size, Charsets.UTF_8)

  @Test
  fun decodesTextInTheContentTypesCharset() {
    val text = "ascii, é, €, 😀 and more ascii after it"
    val encoded = text.toByteArray()
    // A quoted charset parameter is accepted.
    assertEquals(text, decodeText(encoded, encoded.size, charsetOf("text/plain; charset=\"UTF-8\"")))
    // The length argument limits decoding to the first 16 bytes; the rest of the array is ignored.
    assertEquals("plain ascii text", utf8("plain ascii text, cut here".toByteArray().copyOf(16)))
    // The parameter name matches in any case, even with no space after the semicolon.
    assertEquals("café", decodeText(bytes(0x63, 0x61, 0x66, 0xE9), 4, charsetOf("text/html;Charset=ISO-8859-1")))
    assertEquals(Charsets.UTF_8, charsetOf("text/plain"))
    // An unknown charset falls back to UTF-8 instead of failing.
    assertEquals(Charsets.UTF_8, charsetOf("text/plain; charset=no-such-charset"))
    // In this charset an undecodable byte throws, unlike malformed UTF-8, which yields null.
    assertThrows(Exception::class.java) { decodeText(bytes(0x81), 1, charsetOf("text/plain; charset=windows-1252")) }
  }

  @Test
  fun refusesMalformedUtf8() {
    val malformed = listOf(
      bytes(0x80), // a continuation byte as lead
      bytes(0xC1, 0xBF), // overlong two-byte form
      bytes(0xC3), // cut two-byte sequence
      bytes(0xC3, 0x28), // bad continuation
      bytes(0xE0, 0x9F, 0xBF), // overlong three-byte form
      bytes(0xED, 0xA0, 0x80), // surrogate U+D800
      bytes(0xE2, 0x28, 0xA1), // bad second byte
      bytes(0xE2, 0x82), // cut three-byte sequence
      bytes(0xF0, 0x8F, 0xBF, 0xBF), // overlong four-byte form
      bytes(0xF4, 0x90, 0x80, 0x80), // above U+10FFFF
      bytes(0xF1, 0x28, 0x80, 0x80), // bad second byte
      bytes(0xF5, 0x80, 0x80, 0x80), // lead above F4
    )
    for (sample in malformed) {
      // The ASCII prefix ensures the bad sequence is caught mid-buffer and not only at the start.
      val input = "eight ascii bytes then ".toByteArray() + sample
      assertNull(sample.joinToString { "%02X".format(it) }, utf8(input))
    }
    // Each value sits just beside a rejected range (below the surrogates, above them, and the
    // highest code point), so each must decode.
    assertEquals("\uD7FF\uE000\uDBFF\uDFFF", utf8(bytes(0xED, 0x9F, 0xBF, 0xEE, 0x80, 0x80, 0xF4, 0x8F, 0xBF, 0xBF)))
  }

  @Test
  fun readsResponseHeadersWhateverTheirCase() {
    fun info(vararg headers: Pair<String, String>) = UrlConnectionRequest.Info(
      "http://h/", listOf("http://h/"), 200, "OK", headers.map { SimpleImmutableEntry(it.first, it.second) },
    )
    // Header names in any case are found, and the length value is trimmed before it is parsed.
    val streaming = info("content-length" to " 42 ", "Content-Encoding" to "Identity", "CONTENT-TYPE" to "Text/Event-Stream; charset=utf-8")
    assertEquals(42L, contentLength(streaming))
    assertTrue(isIdentityEncoded(streaming))
    assertEquals("text/event-stream", mimeType(streaming))
    assertTrue(startsStreaming(streaming))
    val plain = info("Content-Length" to "-3", "Content-Encoding" to "gzip", "Content-Type" to "application/json")
    // A negative length reads as unknown, -1, just as a missing one does.
    assertEquals(-1L, contentLength(plain))
    assertFalse(isIdentityEncoded(plain))
    assertFalse(startsStreaming(plain))
    val bare = info()
    assertEquals(-1L, contentLength(bare))
    // With no Content-Encoding header the body counts as identity-encoded.
    assertTrue(isIdentityEncoded(bare))
    assertNull(mimeType(bare))
    assertFalse(startsStreaming(bare))
  }

  @Test
  fun convertsBuffers() {
    // Only the first 3 bytes are taken into the ArrayBuffer.
    val arrayBuffer = bytes(1, 2, 3, 4, 5).toArrayBuffer(3)
    assertArrayEquals(bytes(1, 2, 3), arrayBuffer.getBuffer(false).toByteArray())
    val buffer = ByteBuffer.wrap(bytes(9, 8, 7)).position(2).limit(2)
    // The whole backing array is copied whatever the position and limit are, and the position is
    // left as it was.
    assertArrayEquals(bytes(9, 8, 7), (buffer as ByteBuffer).toByteArray())
    assertEquals(2, buffer.position())
  }
}
