/*
 * Stand-in for a Cronet request (part of the Cronet implementation, see JavaCronetProvider), run
 * over java.net.HttpURLConnection. Each step runs on the request's executor: connecting and sending
 * the upload (read from the UploadDataProvider on its own executor), reporting a redirect and
 * waiting for followRedirect(), and reading the body into the caller's buffer, one read() at a
 * time. Exactly one of onSucceeded, onFailed and onCanceled ends it; cancel() closes the
 * connection, and a read it leaves blocked delivers nothing. On HTTPS the engine's pins are
 * checked against the server's chain before anything is sent.
 */
package org.chromium.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.HttpsURLConnection;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlResponseInfo;

/**
 * start() posts connect, which sets info and hands control back through onRedirectReceived or
 * onResponseStarted; each later step is posted by the caller's followRedirect or read, and the
 * finished flag, checked before callbacks, keeps any step after the end silent.
 */
public final class UrlConnectionRequest extends ExperimentalUrlRequest {
  private final UrlConnectionEngine engine;
  private final Callback callback;
  private final Executor executor;
  private final List<String[]> headers;
  private final boolean useCaches;
  private final UploadDataProvider upload;
  private final Executor uploadExecutor;

  private final AtomicBoolean started = new AtomicBoolean();
  private final AtomicBoolean finished = new AtomicBoolean();
  private final List<String> urlChain = new ArrayList<>();
  private volatile HttpURLConnection connection;
  private String url;
  private String method;
  private boolean sendBody;
  private boolean bodySent;
  private volatile Info info;
  private volatile String redirectUrl;
  private int redirectStatus;
  private InputStream body;
  private long expectedLength;
  private long received;

  private UrlConnectionRequest(Builder builder) {
    engine = builder.engine;
    callback = builder.callback;
    executor = builder.executor;
    headers = new ArrayList<>(builder.headers);
    useCaches = builder.useCaches;
    upload = builder.upload;
    uploadExecutor = builder.uploadExecutor;
    url = builder.url;
    sendBody = upload != null;
    method = builder.method != null ? builder.method : sendBody ? "POST" : "GET";
  }

  @Override
  public void start() {
    // Cronet's start() also throws IllegalArgumentException when upload data is set without a
    // Content-Type header; this stub sends such a body without one.
    if (!started.compareAndSet(false, true)) throw new IllegalStateException("Request is already started.");
    urlChain.add(url);
    post(this::connect);
  }

  @Override
  public void followRedirect() {
    String next = redirectUrl;
    if (next == null) throw new IllegalStateException("No redirect to follow.");
    redirectUrl = null;
    post(() -> {
      // 303, and 301 or 302 after a POST, go on as a GET without the body, as browsers do.
      boolean toGet = redirectStatus == 303 ? !method.equals("HEAD")
          : (redirectStatus == 301 || redirectStatus == 302) && method.equals("POST");
      if (toGet) {
        method = "GET";
        sendBody = false;
      }
      url = next;
      urlChain.add(next);
      connect();
    });
  }

  @Override
  public void read(ByteBuffer buffer) {
    // Cronet throws IllegalArgumentException for a buffer that is full or not direct, and
    // IllegalStateException for a read it does not expect; this stub posts any read, and a full
    // buffer reads zero bytes and still reports onReadCompleted.
    post(() -> readInto(buffer));
  }

  @Override
  public void cancel() {
    if (!finished.compareAndSet(false, true)) return;
    executor.execute(() -> callback.onCanceled(this, info));
    // disconnect() waits while a read is blocked on the connection, so it runs apart from the caller.
    executor.execute(this::disconnect);
  }

  @Override
  public boolean isDone() {
    return finished.get();
  }

  @Override
  public void getStatus(StatusListener listener) {
    // Cronet answers through the listener with the request's load status; this stub throws
    // instead.
    throw new UnsupportedOperationException();
  }

  private void connect() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    connection = c;
    if (finished.get()) {
      c.disconnect();
      return;
    }
    c.setInstanceFollowRedirects(false);
    c.setUseCaches(useCaches);
    c.setRequestMethod(method);
    for (String[] header : headers) c.addRequestProperty(header[0], header[1]);
    long length = sendBody ? upload.getLength() : 0;
    if (sendBody) {
      c.setDoOutput(true);
      if (length >= 0) c.setFixedLengthStreamingMode(length);
      else c.setChunkedStreamingMode(0);
    }
    c.connect();
    if (c instanceof HttpsURLConnection
        && !engine.pinsMatch(c.getURL().getHost(), ((HttpsURLConnection) c).getServerCertificates())) {
      throw new Failure("net::ERR_SSL_PINNED_KEY_NOT_IN_CERT_CHAIN", null);
    }
    if (sendBody) writeBody(c, length);
    int status = c.getResponseCode();
    List<Map.Entry<String, String>> responseHeaders = new ArrayList<>();
    for (int i = 0; c.getHeaderField(i) != null; i++) {
      if (c.getHeaderFieldKey(i) != null) {
        responseHeaders.add(new AbstractMap.SimpleImmutableEntry<>(c.getHeaderFieldKey(i), c.getHeaderField(i)));
      }
    }
    String statusText = c.getResponseMessage();
    info = new Info(url, new ArrayList<>(urlChain), status, statusText != null ? statusText : "", responseHeaders);
    String location = c.getHeaderField("Location");
    if (location != null && (status >= 300 && status <= 303 || status == 307 || status == 308)) {
      c.disconnect();
      redirectStatus = status;
      redirectUrl = new URL(new URL(url), location).toString();
      if (!finished.get()) callback.onRedirectReceived(this, info, redirectUrl);
      return;
    }
    boolean noBody = method.equals("HEAD") || status == 204 || status == 304;
    expectedLength = noBody ? -1 : c.getContentLengthLong();
    body = status >= 400 ? c.getErrorStream() : c.getInputStream();
    if (!finished.get()) callback.onResponseStarted(this, info);
  }

  /** Sends the provider's bytes; a body sent before (the request is being resent) is rewound first. */
  private void writeBody(HttpURLConnection c, long length) throws Exception {
    if (bodySent) fromProvider(sink -> upload.rewind(sink));
    bodySent = true;
    ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
    try (OutputStream out = c.getOutputStream()) {
      for (long sent = 0; length < 0 || sent < length; ) {
        buffer.clear();
        boolean last = fromProvider(sink -> upload.read(sink, buffer));
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        out.write(bytes);
        sent += bytes.length;
        if (last) break;
      }
    }
  }

  /** Runs one provider call on the upload executor and waits for its answer through the sink. */
  private boolean fromProvider(ProviderCall call) throws Exception {
    Sink sink = new Sink();
    uploadExecutor.execute(() -> {
      try {
        call.run(sink);
      } catch (Exception e) {
        sink.onReadError(e);
      }
    });
    try {
      return sink.result.get();
    } catch (ExecutionException e) {
      throw new Failure("Exception received from UploadDataProvider", e.getCause());
    }
  }

  private void readInto(ByteBuffer buffer) throws Exception {
    if (finished.get()) return;
    byte[] bytes = new byte[buffer.remaining()];
    int count = body == null ? -1 : body.read(bytes);
    if (count < 0) {
      if (expectedLength >= 0 && received < expectedLength) {
        throw new Failure("net::ERR_CONTENT_LENGTH_MISMATCH", null);
      }
      if (finished.compareAndSet(false, true)) {
        disconnect();
        callback.onSucceeded(this, info);
      }
      return;
    }
    received += count;
    buffer.put(bytes, 0, count);
    if (!finished.get()) callback.onReadCompleted(this, info, buffer);
  }

  private void post(Step step) {
    executor.execute(() -> {
      try {
        step.run();
      } catch (Exception e) {
        if (!finished.compareAndSet(false, true)) return;
        disconnect();
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        callback.onFailed(this, info, e instanceof CronetException ? (CronetException) e : new Failure(message, e));
      }
    });
  }

  private void disconnect() {
    HttpURLConnection c = connection;
    if (c != null) c.disconnect();
  }

  private interface Step {
    void run() throws Exception;
  }

  private interface ProviderCall {
    void run(UploadDataSink sink) throws Exception;
  }

  private static final class Sink extends UploadDataSink {
    final CompletableFuture<Boolean> result = new CompletableFuture<>();

    @Override public void onReadSucceeded(boolean finalChunk) { result.complete(finalChunk); }
    @Override public void onReadError(Exception exception) { result.completeExceptionally(exception); }
    @Override public void onRewindSucceeded() { result.complete(false); }
    @Override public void onRewindError(Exception exception) { result.completeExceptionally(exception); }
  }

  static final class Failure extends CronetException {
    Failure(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static final class Info extends UrlResponseInfo {
    private final String url;
    private final List<String> urlChain;
    private final int status;
    private final String statusText;
    private final List<Map.Entry<String, String>> headers;

    public Info(String url, List<String> urlChain, int status, String statusText, List<Map.Entry<String, String>> headers) {
      this.url = url;
      this.urlChain = urlChain;
      this.status = status;
      this.statusText = statusText;
      this.headers = headers;
    }

    @Override public String getUrl() { return url; }
    @Override public List<String> getUrlChain() { return urlChain; }
    @Override public int getHttpStatusCode() { return status; }
    @Override public String getHttpStatusText() { return statusText; }
    @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return headers; }
    /**
     * getAllHeaders, wasCached, getNegotiatedProtocol, getProxyServer and getReceivedByteCount
     * throw here, where Cronet's response info returns a value for each.
     */
    @Override public Map<String, List<String>> getAllHeaders() { throw new UnsupportedOperationException(); }
    @Override public boolean wasCached() { throw new UnsupportedOperationException(); }
    @Override public String getNegotiatedProtocol() { throw new UnsupportedOperationException(); }
    @Override public String getProxyServer() { throw new UnsupportedOperationException(); }
    @Override public long getReceivedByteCount() { throw new UnsupportedOperationException(); }
  }

  static final class Builder extends ExperimentalUrlRequest.Builder {
    private final UrlConnectionEngine engine;
    private final String url;
    private final Callback callback;
    private final Executor executor;
    private final List<String[]> headers = new ArrayList<>();
    private String method;
    private boolean useCaches = true;
    private UploadDataProvider upload;
    private Executor uploadExecutor;

    /**
     * Cronet's request builder throws NullPointerException for a null url, callback or executor;
     * this one stores them unchecked.
     */
    Builder(UrlConnectionEngine engine, String url, Callback callback, Executor executor) {
      this.engine = engine;
      this.url = url;
      this.callback = callback;
      this.executor = executor;
    }

    @Override
    public Builder setHttpMethod(String method) {
      this.method = method;
      return this;
    }

    @Override
    public Builder addHeader(String header, String value) {
      headers.add(new String[] {header, value});
      return this;
    }

    @Override
    public Builder disableCache() {
      useCaches = false;
      return this;
    }

    /** One connection per request: there is nothing to put before or after it. */
    @Override
    public Builder setPriority(int priority) {
      return this;
    }

    @Override
    public Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
      upload = uploadDataProvider;
      uploadExecutor = executor;
      return this;
    }

    @Override
    public Builder allowDirectExecutor() {
      // Ignored: every step here goes through the given executor whatever it does, where Cronet
      // without this call fails the request with InlineExecutionProhibitedException when the
      // executor runs a callback inline.
      return this;
    }

    @Override
    public UrlConnectionRequest build() {
      return new UrlConnectionRequest(this);
    }
  }
}
