package com.jalderix.nitro.nitrofetch

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** An HTTP server on 127.0.0.1 with one handler a path. */
class TestServer {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newCachedThreadPool()
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  fun handle(path: String, handler: (HttpExchange) -> Unit) {
    server.createContext(path) { exchange -> exchange.use(handler) }
  }

  fun stop() = server.stop(0)
}

/**
 * Does the JavaScript side of one request: records each callback, copies each chunk and
 * acknowledges it at once (or later, through ack(), when autoAck is false), and follows redirects.
 */
class RequestRun(val builder: HybridUrlRequestBuilder, private val autoAck: Boolean = true) {
  val events: MutableList<String> = Collections.synchronizedList(ArrayList())
  val body = ByteArrayOutputStream()
  var error: RequestException? = null
  var thread = ""
  var maxWaiting = 0
  private var reads = 0
  private var acked = 0
  lateinit var request: HybridUrlRequestSpec
  private val done = CountDownLatch(1)

  init {
    builder.onRedirectReceived { info, location ->
      events += "redirect ${info.httpStatusCode.toInt()} $location"
      request.followRedirect()
    }
    builder.onResponseStarted {
      thread = Thread.currentThread().name
      events += "started ${it.httpStatusCode.toInt()}"
    }
    builder.onReadCompleted { _, chunk, length ->
      synchronized(body) { body.write(chunk.getBuffer(false).toByteArray(), 0, length.toInt()) }
      events += "read"
      synchronized(this) { maxWaiting = maxOf(maxWaiting, ++reads - acked) }
      if (autoAck) ack()
    }
    builder.onSucceeded { end("succeeded") }
    builder.onFailed { _, e ->
      error = e
      end("failed")
    }
    builder.onCanceled { end("canceled") }
  }

  private fun end(event: String) {
    events += event
    done.countDown()
  }

  fun start() = apply {
    request = builder.build()
    request.start()
  }

  fun await() = apply { assertTrue("the request did not end", done.await(20, TimeUnit.SECONDS)) }

  fun ack() {
    synchronized(this) { acked++ }
    request.onChunkHandled()
  }

  fun waiting() = synchronized(this) { reads - acked }

  fun bytes(): ByteArray = synchronized(body) { body.toByteArray() }
}
