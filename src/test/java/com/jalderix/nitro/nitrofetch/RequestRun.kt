/*
 * Test scaffolding: an HTTP or HTTPS server built on the JDK's com.sun.net.httpserver, and a
 * driver that wires every builder callback to record events and body bytes. A test creates a
 * RequestRun, calls start() to build and start the request, and then await() until one ending
 * callback fires. Callbacks run on the client's executor threads while the test thread reads
 * events, body and counters, so each is guarded by a synchronized list or a lock.
 */
package com.jalderix.nitro.nitrofetch

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertTrue

/**
 * An HTTP server on 127.0.0.1 with one handler a path; with tls, an HTTPS server for localhost with
 * the key that the build made (the tests' trust store).
 */
class TestServer(private val tls: Boolean = false) {
  /**
   * Port 0 lets the system pick a free port, which port then reports.
   */
  private val server = (if (tls) HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tlsContext()) } else HttpServer.create()).apply {
    bind(InetSocketAddress("127.0.0.1", 0), 0)
    // A cached pool, so a handler that blocks does not hold up other exchanges.
    executor = Executors.newCachedThreadPool()
    start()
  }

  val port get() = server.address.port

  /**
   * The HTTPS URL names localhost so that it matches the host the test pin file lists, while plain
   * HTTP uses the address.
   */
  fun url(path: String) = if (tls) "https://localhost:$port$path" else "http://127.0.0.1:$port$path"

  fun handle(path: String, handler: (HttpExchange) -> Unit) {
    // use closes the exchange after the handler, which ends the response.
    server.createContext(path) { exchange -> exchange.use(handler) }
  }

  fun stop() = server.stop(0)

  companion object {
    val keyStore: KeyStore = KeyStore.getInstance("PKCS12").apply {
      // The key store is the file named by the trust store property, so the server's key and the
      // trust the client checks against come from one file.
      File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
    }

    private fun tlsContext() = SSLContext.getInstance("TLS").apply {
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      keys.init(keyStore, "changeit".toCharArray())
      // Null trust managers and random source make the context use the defaults.
      init(keys.keyManagers, null, null)
    }
  }
}

/**
 * Does the JavaScript side of one request: records each callback, copies each chunk and
 * acknowledges it at once (or later, through ack(), when autoAck is false), and follows redirects.
 */
class RequestRun(val builder: HybridUrlRequestBuilder, private val autoAck: Boolean = true) {
  /**
   * Appended from callback threads and read from the test thread.
   */
  val events: MutableList<String> = Collections.synchronizedList(ArrayList())
  val body = ByteArrayOutputStream()
  var error: RequestException? = null
  var thread = ""
  var maxWaiting = 0
  private var reads = 0
  private var acked = 0
  /**
   * Assigned in start() before the request starts, so the callbacks can use it.
   */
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
      // maxWaiting keeps the peak count of chunks read but not yet acknowledged.
      synchronized(this) { maxWaiting = maxOf(maxWaiting, ++reads - acked) }
      // Acknowledged only after the chunk has been copied.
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

  /**
   * Counted before onChunkHandled, so a read that the acknowledgement lets through never sees a
   * stale acked count and overstates the waiting chunks.
   */
  fun ack() {
    synchronized(this) { acked++ }
    request.onChunkHandled()
  }

  fun waiting() = synchronized(this) { reads - acked }

  fun bytes(): ByteArray = synchronized(body) { body.toByteArray() }
}
