/*
 * Runs real requests through HybridUrlRequestBuilder against a local TestServer, with RequestRun
 * playing the JavaScript side. The tests cover chunked bodies, flow control on unacknowledged
 * chunks, uploads, redirects, failures, cancelling, cookie sync and the choice of client. Each
 * test hands in the Robolectric context before it builds anything, and it stops the server
 * afterwards.
 */
package com.jalderix.nitro.nitrofetch

import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HybridUrlRequestBuilderTest {
  private val server = TestServer()

  @Before
  fun handInContext() {
    HybridNitroFetch.applicationContext = RuntimeEnvironment.getApplication()
  }

  @After
  fun stopServer() = server.stop()

  /**
   * A fixed byte pattern, so the received body can be compared byte for byte.
   */
  private fun payload(size: Int) = ByteArray(size) { (it * 31 % 251).toByte() }

  @Test
  fun streamsGetBodyInChunksThenSucceeds() {
    val payload = payload(300_000)
    server.handle("/file") {
      it.sendResponseHeaders(200, payload.size.toLong())
      it.responseBody.write(payload)
    }
    val run = RequestRun(HybridUrlRequestBuilder(server.url("/file"))).start().await()
    assertEquals("started 200", run.events.first())
    assertEquals("succeeded", run.events.last())
    // More than one read shows that the body arrives in chunks.
    assertTrue(run.events.count { it == "read" } > 1)
    assertArrayEquals(payload, run.bytes())
  }

  @Test
  fun parksReadsAtSixteenWaitingChunksAndResumesOnAcknowledgement() {
    // Large enough that reading stalls with sixteen chunks unacknowledged before the end of the
    // body.
    val payload = payload(2 * 1024 * 1024 + 1000)
    server.handle("/big") {
      it.sendResponseHeaders(200, payload.size.toLong())
      it.responseBody.write(payload)
    }
    val run = RequestRun(HybridUrlRequestBuilder(server.url("/big")), autoAck = false).start()
    waitFor { run.waiting() == 16 }
    // After the pause the count must still be 16, showing that no further read started without an
    // acknowledgement.
    Thread.sleep(300)
    assertEquals(16, run.waiting())
    while ("succeeded" !in run.events) {
      // Acknowledges one chunk at a time, so no more than sixteen are ever outstanding.
      if (run.waiting() > 0) run.ack() else Thread.sleep(5)
    }
    assertEquals(16, run.maxWaiting)
    assertArrayEquals(payload, run.bytes())
  }

  @Test
  fun uploadsStringAndArrayBufferBodies() {
    val seen = ArrayList<String>()
    server.handle("/upload") {
      seen += "${it.requestMethod} ${it.requestHeaders.getFirst("X-Kind")} ${String(it.requestBody.readBytes())}"
      it.sendResponseHeaders(204, -1)
    }
    for ((kind, body) in listOf(
      "string" to Variant_ArrayBuffer_String.Second("héllo"),
      "buffer" to Variant_ArrayBuffer_String.First("bytes!".toByteArray().toArrayBuffer()),
    )) {
      val builder = HybridUrlRequestBuilder(server.url("/upload"))
      builder.setHttpMethod("PUT")
      builder.addHeader("X-Kind", kind)
      builder.setUploadBody(body)
      assertEquals("succeeded", RequestRun(builder).start().await().events.last())
    }
    assertEquals(listOf("PUT string héllo", "PUT buffer bytes!"), seen)
  }

  @Test
  fun reportsRedirectsAndFollowsThemResendingTheBodyAfter307() {
    server.handle("/found") {
      it.responseHeaders.add("Location", "/target")
      it.sendResponseHeaders(302, -1)
    }
    server.handle("/temporary") {
      // The 307 request's body is consumed here before the redirect is answered.
      it.requestBody.readBytes()
      it.responseHeaders.add("Location", "/target")
      it.sendResponseHeaders(307, -1)
    }
    server.handle("/target") {
      // The answer echoes the method and body, so a redirected request's body can be seen in the
      // response.
      val answer = "${it.requestMethod} ${String(it.requestBody.readBytes())}".toByteArray()
      it.sendResponseHeaders(200, answer.size.toLong())
      it.responseBody.write(answer)
    }
    val get = RequestRun(HybridUrlRequestBuilder(server.url("/found"))).start().await()
    assertEquals(listOf("redirect 302 ${server.url("/target")}", "started 200"), get.events.take(2))
    // After 302 the request reaches the target as a GET with an empty body.
    assertEquals("GET ", String(get.bytes()))

    val post = HybridUrlRequestBuilder(server.url("/temporary"))
    post.setHttpMethod("POST")
    post.setUploadBody(Variant_ArrayBuffer_String.Second("resent"))
    val run = RequestRun(post).start().await()
    assertEquals("redirect 307 ${server.url("/target")}", run.events.first())
    // After 307 the method and body are sent again.
    assertEquals("POST resent", String(run.bytes()))
  }

  @Test
  fun failsOnAClosedPortAndAfterDeliveringBytesOfABrokenBody() {
    // Binds a free port and closes it at once, so the connection is refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val refused = RequestRun(HybridUrlRequestBuilder("http://127.0.0.1:$closedPort/")).start().await()
    assertEquals(listOf("failed"), refused.events)
    assertFalse(refused.error!!.message.isBlank())

    server.handle("/broken") {
      // Announces 100000 bytes but sends 40000; closing the exchange then cuts the body short.
      it.sendResponseHeaders(200, 100_000)
      it.responseBody.write(payload(40_000))
      it.responseBody.flush()
    }
    val broken = RequestRun(HybridUrlRequestBuilder(server.url("/broken"))).start().await()
    assertEquals("failed", broken.events.last())
    // Bytes read before the failure are still delivered.
    assertArrayEquals(payload(40_000), broken.bytes())
  }

  @Test
  fun cancelEndsTheRequestOnceWithNothingAfterIt() {
    val release = CountDownLatch(1)
    server.handle("/slow") {
      it.sendResponseHeaders(200, 200_000)
      it.responseBody.write(payload(1000))
      it.responseBody.flush()
      // Blocks so the response cannot complete before the cancel.
      release.await()
    }
    val run = RequestRun(HybridUrlRequestBuilder(server.url("/slow"))).start()
    waitFor { "read" in run.events }
    run.request.cancel()
    run.await()
    // A second cancel and a late acknowledgement after the end must add no events.
    run.request.cancel()
    run.request.onChunkHandled()
    Thread.sleep(300)
    release.countDown()
    assertEquals("canceled", run.events.last())
    // Exactly one ending event, whichever it is.
    assertEquals(1, run.events.count { it == "canceled" || it == "failed" || it == "succeeded" })
  }

  @Test
  fun refusesAHostWithWhitespaceWhenCreated() {
    assertThrows(IllegalArgumentException::class.java) { HybridUrlRequestBuilder("http://exa mple.com/") }
    // Whitespace outside the host (in the path or query) is allowed.
    assertNotNull(HybridUrlRequestBuilder("http://example.com/a b?q=x y"))
  }

  @Test
  fun storesAndAttachesCookiesUnlessTheCallerSetsOneOrDisablesThem() {
    val cookies = ArrayList<String?>()
    server.handle("/set") {
      it.responseHeaders.add("Set-Cookie", "a=1")
      it.sendResponseHeaders(204, -1)
    }
    server.handle("/hop") {
      it.responseHeaders.add("Set-Cookie", "b=2")
      it.responseHeaders.add("Location", "/echo")
      it.sendResponseHeaders(302, -1)
    }
    server.handle("/echo") {
      cookies += it.requestHeaders.getFirst("Cookie")
      if (it.requestURI.query == "set") it.responseHeaders.add("Set-Cookie", "c=3")
      it.sendResponseHeaders(204, -1)
    }
    fun fetch(path: String, setUp: (HybridUrlRequestBuilder) -> Unit = {}) {
      val builder = HybridUrlRequestBuilder(server.url(path))
      setUp(builder)
      RequestRun(builder).start().await()
    }
    fetch("/set")
    // The Set-Cookie of the redirecting hop is stored too, which is why b=2 appears later.
    fetch("/hop")
    // Drops the header recorded when /hop redirected to /echo.
    cookies.clear()
    // With cookies disabled no Cookie header is sent, and c=3 is not stored, since it is missing
    // from the last request.
    fetch("/echo?set") { it.disableCookies() }
    // A Cookie header set by the caller is sent instead of the store's.
    fetch("/echo") { it.addHeader("Cookie", "mine=1") }
    fetch("/echo")
    assertEquals(listOf(null, "mine=1", "a=1; b=2"), cookies)
  }

  @Test
  fun runsOnTheClientThatWasChosen() {
    server.handle("/") { it.sendResponseHeaders(204, -1) }
    val cronet = RequestRun(HybridUrlRequestBuilder(server.url("/"))).start().await()
    val default = HybridUrlRequestBuilder(server.url("/"))
    default.useDefaultClient()
    // The thread name on which the callbacks run shows which executor, and so which client, served
    // the request.
    assertEquals("NitroCronet-io", cronet.thread)
    assertEquals("NitroFetch-io", RequestRun(default).start().await().thread)
  }

  private fun waitFor(condition: () -> Boolean) {
    // A deadline ten seconds out, in nanoseconds.
    val end = System.nanoTime() + 10_000_000_000
    while (!condition()) {
      assertTrue("timed out", System.nanoTime() < end)
      Thread.sleep(5)
    }
  }
}
