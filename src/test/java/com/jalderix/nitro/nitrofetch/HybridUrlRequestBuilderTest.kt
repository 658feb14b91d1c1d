package com.jalderix.nitro.nitrofetch

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
    assertTrue(run.events.count { it == "read" } > 1)
    assertArrayEquals(payload, run.bytes())
  }
}
