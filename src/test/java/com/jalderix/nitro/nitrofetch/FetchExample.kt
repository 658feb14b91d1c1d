/*
 * The example start: does the JavaScript host's part for one request given on the command line.
 *   mvn -q test -Dtest=FetchExample -Durl=http://127.0.0.1:8000/file.txt [-Dmethod=POST] [-Dbody=text]
 * Surefire's default run skips it (its name does not end in Test).
 */
package com.jalderix.nitro.nitrofetch

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FetchExample {
  @Test
  fun fetch() {
    // Must be set before build(), because the first build creates the lazy engine from this
    // context.
    HybridNitroFetch.applicationContext = RuntimeEnvironment.getApplication()
    val url = checkNotNull(System.getProperty("url")) { "give the URL with -Durl=..." }
    // A host with whitespace is refused when the builder is created, so the example prints the
    // reason and stops.
    val builder = try {
      HybridUrlRequestBuilder(url)
    } catch (e: IllegalArgumentException) {
      println(e.message)
      return
    }
    System.getProperty("method")?.let { builder.setHttpMethod(it) }
    System.getProperty("body")?.let { builder.setUploadBody(Variant_ArrayBuffer_String.Second(it)) }
    val body = ByteArrayOutputStream()
    var contentType = ""
    val done = CountDownLatch(1)
    // The callbacks refer to the request before it exists; it is assigned before start(), so none
    // of them can run earlier.
    lateinit var request: HybridUrlRequestSpec
    builder.onRedirectReceived { info, location ->
      println("${info.httpStatusCode.toInt()} ${info.httpStatusText}: redirect to $location")
      // Without this the request stays parked at the redirect until it is cancelled.
      request.followRedirect()
    }
    builder.onResponseStarted { info ->
      println("${info.httpStatusCode.toInt()} ${info.httpStatusText} ${info.url}")
      info.allHeadersAsList.forEach { (name, value) -> println("$name: $value") }
      // Header names are compared ignoring case; the value later selects the charset that the body
      // is decoded in.
      contentType = info.allHeadersAsList.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: ""
      println()
    }
    builder.onReadCompleted { _, chunk, length ->
      body.write(chunk.getBuffer(false).toByteArray(), 0, length.toInt())
      // Acknowledging each chunk lets its buffer be reused and keeps the reads going.
      request.onChunkHandled()
    }
    fun printBody() {
      val bytes = body.toByteArray()
      // decodeText gives null for malformed input, and the bytes are then printed as lenient
      // UTF-8.
      if (bytes.isNotEmpty()) println(decodeText(bytes, bytes.size, charsetOf(contentType)) ?: String(bytes, Charsets.UTF_8))
    }
    builder.onSucceeded {
      printBody()
      println("succeeded")
      done.countDown()
    }
    builder.onFailed { _, error ->
      printBody()
      println("failed: ${error.message}")
      done.countDown()
    }
    builder.onCanceled {
      println("canceled")
      done.countDown()
    }
    request = try {
      builder.build()
    } catch (e: IllegalStateException) {
      println(e.message)
      return
    }
    request.start()
    // Blocks until succeeded, failed or canceled has been called.
    done.await()
  }
}
