/*
 * Collects request settings from JS (method, headers, body, priority, cache and cookie flags,
 * client choice) and replays them onto a Cronet UrlRequest.Builder in build(), which returns a
 * request wrapper tied to onChunkHandled. The Cronet callback stores cookies and streams the
 * response body into 64 KiB chunks backed by ArrayBuffers, handed to JS through onReadCompleted.
 * JS must acknowledge each chunk through onChunkHandled. Once 16 chunks are unacknowledged, reads
 * shrink to what fits in the current chunk and then park until a posted resume restarts them. All
 * body state is guarded by bodyLock, and the first terminal callback settles it so later events
 * are dropped.
 */
package com.jalderix.nitro.nitrofetch

import com.jalderix.nitro.core.ArrayBuffer
import java.nio.ByteBuffer
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest

class HybridUrlRequestBuilder(
  private val url: String,
) : HybridUrlRequestBuilderSpec() {
  /**
   * Setters record lambdas here because the Cronet builder only exists once build() picks the
   * engine. They replay in insertion order, so repeating addHeader with one name sends both values
   * to Cronet while requestHeaders keeps only the last.
   */
  private val builderCalls = ArrayList<(UrlRequest.Builder) -> Unit>()
  private var httpMethod = "GET"
  private val requestHeaders = linkedMapOf<String, String>()
  private var cookiesEnabled = true
  private var uploadBodyString: String = ""
  private var uploadBodyLength: Long = 0L
  private var usesDefaultClient = false

  private val devToolsEnabled: Boolean = false
  private var devToolsBytes = 0
  private var devToolsTextual = false
  private val devToolsRequestId: String = ""

  /**
   * This is read afresh on each use, so the upload provider lambda, run inside build(), gets the
   * executor chosen by useDefaultClient even if that was called after setUploadBody.
   */
  private inline val executor get() = if (usesDefaultClient) HybridNitroFetch.ioExecutor else HybridNitroCronet.ioExecutor

  private var bodyInfo: UrlResponseInfo? = null

  private var onReadCompletedCallback: ((UrlResponseInfo, ArrayBuffer, Double) -> Unit)? = null
  private var onSucceededCallback: ((UrlResponseInfo) -> Unit)? = null
  private var onFailedCallback: ((UrlResponseInfo?, RequestException) -> Unit)? = null
  private var onCanceledCallback: ((UrlResponseInfo?) -> Unit)? = null
  private var onRedirectReceivedCallback: ((UrlResponseInfo, String) -> Unit)? = null
  private var onResponseStartedCallback: ((UrlResponseInfo) -> Unit)? = null

  /**
   * A URL whose host contains whitespace is rejected at construction, before any setter or
   * callback can run.
   */
  init {
    if (hostHasWhitespace(url)) {
      throw invalidUrlException(url)
    }
  }

  private val cronetCallback = object : UrlRequest.Callback() {
    override fun onRedirectReceived(
      request: UrlRequest,
      info: org.chromium.net.UrlResponseInfo,
      newLocationUrl: String,
    ) {
      // Set-Cookie headers on redirect responses are saved too, since each hop may set cookies.
      if (cookiesEnabled) {
        NitroCookieSync.storeSetCookieFromUrlResponseInfo(info.url, info, followRedirects = true)
      }
      onRedirectReceivedCallback?.invoke(info.toNitro(), newLocationUrl)
    }

    override fun onResponseStarted(request: UrlRequest, info: org.chromium.net.UrlResponseInfo) {
      if (cookiesEnabled) {
        NitroCookieSync.storeSetCookieFromUrlResponseInfo(info.url, info, followRedirects = true)
      }
      if (devToolsEnabled) {
        val headers = LinkedHashMap<String, String>()
        for (h in info.allHeadersAsList) {
          headers[h.key] = h.value
        }
        val contentType = headers["Content-Type"] ?: headers["content-type"]
        devToolsTextual = DevToolsReporter.isTextualContentType(contentType)
        DevToolsReporter.reportResponseStart(
          id = devToolsRequestId,
          url = info.url,
          status = info.httpStatusCode,
          headers = headers,
          contentLength = -1L,
        )
      }
      val nitroInfo = info.toNitro()
      // The read buffer is allocated once per request here and reused for every read, and readNext
      // issues the first read.
      synchronized(bodyLock) {
        if (settled) return
        bodyInfo = nitroInfo
        readBuffer = ByteBuffer.allocateDirect(CHUNK_SIZE)
        onResponseStartedCallback?.invoke(nitroInfo)
        readNext(request)
      }
    }

    override fun onReadCompleted(
      request: UrlRequest,
      info: org.chromium.net.UrlResponseInfo,
      receivedBuffer: ByteBuffer,
    ) {
      // readNext cleared the buffer before the read, so position() is the number of bytes Cronet
      // wrote.
      val read = receivedBuffer.position()
      if (devToolsEnabled && read > 0) {
        devToolsBytes += read
        DevToolsReporter.reportDataReceived(devToolsRequestId, read)
        if (devToolsTextual) {
          val dup = receivedBuffer.duplicate()
          dup.flip()
          val bytes = ByteArray(dup.remaining())
          dup.get(bytes)
          DevToolsReporter.storeResponseBodyIncremental(
            devToolsRequestId,
            String(bytes, Charsets.UTF_8),
          )
        }
      }
      synchronized(bodyLock) {
        if (settled) return
        // Flipping turns the written region into the readable one that append consumes.
        receivedBuffer.flip()
        append(receivedBuffer)
        // When JS has nothing pending, a partly filled chunk is sent at once, so a small body is
        // not held back waiting for 64 KiB.
        if (queued.isEmpty()) sendFilling()
        readNext(request)
      }
    }

    override fun onSucceeded(
      request: UrlRequest,
      info: org.chromium.net.UrlResponseInfo,
    ) {
      if (devToolsEnabled) {
        DevToolsReporter.reportResponseEnd(
          devToolsRequestId,
          devToolsBytes,
        )
      }
      val nitroInfo = info.toNitro()
      synchronized(bodyLock) {
        if (settled) return
        // The last partial chunk is flushed before onSucceeded so JS has every byte first; this
        // send ignores the queue cap.
        sendFilling()
        onSucceededCallback?.invoke(nitroInfo)
        settle()
      }
    }

    override fun onFailed(
      request: UrlRequest,
      info: org.chromium.net.UrlResponseInfo?,
      error: CronetException,
    ) {
      if (devToolsEnabled) {
        DevToolsReporter.reportRequestFailed(devToolsRequestId, canceled = false)
      }
      @Suppress("NAME_SHADOWING")
      val info = info?.toNitro()
      val error = error.toNitro(url)
      synchronized(bodyLock) {
        if (settled) return
        // Bytes already received are still delivered before the failure is reported, while
        // onCanceled sends none.
        sendFilling()
        onFailedCallback?.invoke(info, error)
        settle()
      }
    }

    override fun onCanceled(
      request: UrlRequest,
      info: org.chromium.net.UrlResponseInfo?
    ) {
      if (devToolsEnabled) {
        DevToolsReporter.reportRequestFailed(devToolsRequestId, canceled = true)
      }
      val nitroInfo = info?.toNitro()
      synchronized(bodyLock) {
        if (settled) return
        onCanceledCallback?.invoke(nitroInfo)
        settle()
      }
    }
  }

  /**
   * Cronet callbacks run on the executor and onChunkHandled comes from the JS side, so every field
   * below is touched only under this lock.
   */
  private val bodyLock = Any()
  // Chunks handed to JS that have not been acknowledged via onChunkHandled yet.
  private val queued = ArrayDeque<Chunk>()
  // Acknowledged chunks kept around for reuse.
  private val pool = ArrayList<Chunk>(2)
  // Chunk currently being filled from Cronet reads.
  private var filling: Chunk? = null
  /**
   * Keeps at most one resume runnable pending at a time.
   */
  private var resumePosted = false
  /**
   * Reusing an acknowledged chunk means its ArrayBuffer is overwritten by later body bytes;
   * clear() resets position to 0 and limit to capacity.
   */
  private fun takeChunk(): Chunk {
    val chunk = pool.removeLastOrNull() ?: Chunk()
    chunk.bytes.clear()
    return chunk
  }

  private fun send(chunk: Chunk) {
    queued += chunk
    // The length passed is position(), the count of valid bytes, and bodyInfo!! relies on
    // onResponseStarted having run first.
    onReadCompletedCallback?.invoke(bodyInfo!!, chunk.arrayBuffer, chunk.bytes.position().toDouble())
  }

  /**
   * Examples: nothing queued and 100 bytes filled gives true; 3 queued and the chunk full gives
   * true; 16 queued and the chunk full gives false, as does an empty or absent chunk.
   */
  private inline val fillingIsDue: Boolean
    get() {
      val bytes = filling?.bytes ?: return false
      if (bytes.position() == 0) return false
      return queued.isEmpty() || (!bytes.hasRemaining() && queued.size < MAX_QUEUED)
    }

  private fun sendFilling() {
    val chunk = filling ?: return
    if (chunk.bytes.position() == 0) return
    filling = null
    send(chunk)
  }

  private var readBuffer: ByteBuffer? = null
  private var stoppedRequest: UrlRequest? = null
  private var settled = false

  // When too many chunks are pending, only read what still fits into the current chunk;
  // if nothing fits, park the request until a chunk is handled.
  private fun readNext(request: UrlRequest) {
    val chunk = filling
    // Example: with 16 queued and 60000 bytes in the filling chunk, at most 5536 bytes are read.
    // With no filling chunk, a full CHUNK_SIZE read goes into a fresh chunk, and a full chunk
    // yields 0.
    val length = if (queued.size >= MAX_QUEUED && chunk != null) chunk.bytes.remaining() else CHUNK_SIZE
    if (length == 0) {
      // The parked request is kept for resume, which calls readNext again.
      stoppedRequest = request
      return
    }
    readBuffer!!.clear()
    // The limit caps how many bytes Cronet may write in this read.
    readBuffer!!.limit(length)
    request.read(readBuffer)
  }

  /**
   * Copies a read into chunks and spills the rest into new ones. Example: a chunk holding 65000
   * bytes and a 2000-byte read take 536 bytes and send the chunk, then 1464 bytes go into a new
   * chunk.
   */
  private fun append(read: ByteBuffer) {
    while (read.hasRemaining()) {
      val chunk = filling ?: takeChunk().also { filling = it }
      val bytes = chunk.bytes
      val all = read.limit()
      // The source limit is lowered temporarily because ByteBuffer.put throws when the source
      // holds more than the destination has room for.
      read.limit(read.position() + minOf(read.remaining(), bytes.remaining()))
      bytes.put(read)
      read.limit(all)
      // A full chunk is sent while under the cap or when bytes still need a home. Otherwise it
      // stays as filling, which makes readNext's length 0 and parks the request.
      if (!bytes.hasRemaining() && (queued.size < MAX_QUEUED || read.hasRemaining())) {
        filling = null
        send(chunk)
      }
    }
  }

  /**
   * The oldest queued chunk is always treated as the one acknowledged, so acknowledgments are
   * taken in send order; extra calls after the queue empties do nothing.
   */
  internal fun onChunkHandled() {
    synchronized(bodyLock) {
      if (settled) return
      val chunk = queued.removeFirstOrNull() ?: return
      // Only two chunks are kept for reuse; any others are dropped.
      if (pool.size < 2) pool.add(chunk)
      if (!resumePosted && (stoppedRequest != null || fillingIsDue)) {
        resumePosted = true
        executor.execute(resume)
      }
    }
  }

  /**
   * Runs on the executor. It first sends a chunk that has become due, then restarts a parked read
   * with the room now available.
   */
  private val resume = Runnable {
    synchronized(bodyLock) {
      resumePosted = false
      if (settled) return@Runnable
      if (fillingIsDue) sendFilling()
      val request = stoppedRequest ?: return@Runnable
      stoppedRequest = null
      readNext(request)
    }
  }

  /**
   * Dropping the buffers and queue makes every later callback, acknowledgment and resume return
   * early.
   */
  private fun settle() {
    settled = true
    readBuffer = null
    filling = null
    queued.clear()
    pool.clear()
    stoppedRequest = null
    bodyInfo = null
  }

  /**
   * bytes comes from getBuffer(false) and is written into directly, so the ArrayBuffer sent to JS
   * holds the same bytes.
   */
  private class Chunk {
    val arrayBuffer = ArrayBuffer.allocate(CHUNK_SIZE)
    val bytes: ByteBuffer = arrayBuffer.getBuffer(false)
  }

  override fun setHttpMethod(httpMethod: String) {
    this.httpMethod = httpMethod
    builderCalls.add { builder ->
      builder.setHttpMethod(httpMethod)
    }
  }

  override fun addHeader(name: String, value: String) {
    requestHeaders[name] = value
    builderCalls.add { builder ->
      builder.addHeader(name, value)
    }
  }

  /**
   * Both variants are copied into a byte array the provider owns; strings are encoded as UTF-8.
   */
  override fun setUploadBody(body: Variant_ArrayBuffer_String) {
    val bytes: ByteArray = when (body) {
      is Variant_ArrayBuffer_String.First -> {
        val buffer = body.value.getBuffer(copyIfNeeded = true)
        val byteArray = ByteArray(buffer.remaining())
        buffer.get(byteArray)
        byteArray
      }
      is Variant_ArrayBuffer_String.Second -> {
        uploadBodyString = body.value
        body.value.toByteArray()
      }
    }
    uploadBodyLength = bytes.size.toLong()
    val provider = object : UploadDataProvider() {
      private var offset = 0

      override fun getLength(): Long = bytes.size.toLong()

      // Each call copies the next slice that fits the sink's buffer. false is passed because the
      // upload has a known length rather than being chunked.
      override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
        val count = minOf(byteBuffer.remaining(), bytes.size - offset)
        byteBuffer.put(bytes, offset, count)
        offset += count
        uploadDataSink.onReadSucceeded(false)
      }

      // Cronet may ask for a rewind, for instance to resend the body after a redirect, so reading
      // restarts from offset 0.
      override fun rewind(uploadDataSink: UploadDataSink) {
        offset = 0
        uploadDataSink.onRewindSucceeded()
      }
    }
    builderCalls.add { builder ->
      builder.setUploadDataProvider(provider, executor)
    }
  }

  override fun disableCache() {
    builderCalls.add { builder ->
      builder.disableCache()
    }
  }

  /**
   * No builder call is recorded; the flag only gates cookie attachment in build() and cookie
   * storage in the callbacks.
   */
  override fun disableCookies() {
    this.cookiesEnabled = false
  }

  override fun setPriority(priority: NitroRequestPriority) {
    builderCalls.add { builder ->
      builder.setPriority(priority.getCronetPriority())
    }
  }


  override fun useDefaultClient() {
    this.usesDefaultClient = true
  }

  override fun onSucceeded(callback: (UrlResponseInfo) -> Unit) {
    onSucceededCallback = callback
  }

  override fun onFailed(callback: (UrlResponseInfo?, RequestException) -> Unit) {
    onFailedCallback = callback
  }

  override fun onCanceled(callback: (UrlResponseInfo?) -> Unit) {
    onCanceledCallback = callback
  }

  override fun onRedirectReceived(callback: (UrlResponseInfo, String) -> Unit) {
    onRedirectReceivedCallback = callback
  }

  override fun onResponseStarted(callback: (UrlResponseInfo) -> Unit) {
    onResponseStartedCallback = callback
  }

  override fun onReadCompleted(callback: (UrlResponseInfo, ArrayBuffer, Double) -> Unit) {
    onReadCompletedCallback = callback
  }

  override fun build(): HybridUrlRequestSpec {
    // This runs before the replay loop, so a Cookie header added through addHeader lands in
    // builderCalls in time. It is skipped when the caller set a Cookie header in any case.
    if (cookiesEnabled) {
      NitroCookieSync.attachCookieFromManagerIfMissing(
        url = url,
        hasCookieRequestHeader = requestHeaders.keys.any { it.equals("Cookie", ignoreCase = true) },
        addHeader = { name, value -> addHeader(name, value) },
      )
    }
    val engine = if (usesDefaultClient) HybridNitroFetch.engine else HybridNitroCronet.getOrCreateCronetEngine()
    val builder = engine.newUrlRequestBuilder(url, cronetCallback, executor)
    for (call in builderCalls) {
      call.invoke(builder)
    }
    val request = builder.build()
    if (devToolsEnabled) {
      DevToolsReporter.reportRequestStart(
        id = devToolsRequestId,
        url = url,
        method = httpMethod,
        headers = requestHeaders,
        bodyPreview = uploadBodyString,
        bodyBytes = uploadBodyLength,
      )
    }
    // The wrapper receives onChunkHandled so JS can acknowledge each chunk and release
    // backpressure.
    return HybridUrlRequest(request, ::onChunkHandled)
  }

  private companion object {
    /**
     * Each chunk holds 64 KiB, and up to 16 may await acknowledgment before reads are limited.
     */
    const val CHUNK_SIZE = 65536
    const val MAX_QUEUED = 16
  }
}
