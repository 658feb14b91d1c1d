/*
 * Stand-in for a Cronet engine (part of the Cronet implementation, see JavaCronetProvider): it
 * keeps the public key pins given to its builder and makes UrlConnectionRequest builders. Options
 * that HttpURLConnection has no use for are accepted and ignored; members nothing calls throw.
 */
package org.chromium.net.impl;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

/**
 * Pins live in a map keyed by the lower-cased host, and build() hands the engine a copy of it, so
 * pins added to the builder afterwards never reach an engine already built; each request asks
 * pinsMatch about the HTTPS chain it connected to.
 */
public final class UrlConnectionEngine extends ExperimentalCronetEngine {
  private final Map<String, Pins> pins;

  private UrlConnectionEngine(Map<String, Pins> pins) {
    this.pins = pins;
  }

  @Override
  public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
    return new UrlConnectionRequest.Builder(this, url, callback, executor);
  }

  /**
   * True when the host has no unexpired pins (its own, or a parent's with includeSubdomains), or
   * when a certificate of the chain has a public key whose SHA-256 is pinned.
   */
  boolean pinsMatch(String host, Certificate[] chain) throws NoSuchAlgorithmException {
    Pins hostPins = pinsFor(host);
    if (hostPins == null) return true;
    for (Certificate certificate : chain) {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
      for (byte[] pin : hostPins.hashes) {
        if (Arrays.equals(pin, hash)) return true;
      }
    }
    return false;
  }

  private Pins pinsFor(String host) {
    Date now = new Date();
    String name = host.toLowerCase(Locale.US);
    for (boolean exact = true; ; exact = false) {
      Pins found = pins.get(name);
      if (found != null && found.expiration.after(now) && (exact || found.includeSubdomains)) return found;
      int dot = name.indexOf('.');
      if (dot < 0) return null;
      name = name.substring(dot + 1);
    }
  }

  private static final class Pins {
    final Set<byte[]> hashes;
    final boolean includeSubdomains;
    final Date expiration;

    Pins(Set<byte[]> hashes, boolean includeSubdomains, Date expiration) {
      this.hashes = hashes;
      this.includeSubdomains = includeSubdomains;
      this.expiration = expiration;
    }
  }

  @Override public String getVersionString() { throw new UnsupportedOperationException(); }
  @Override public void shutdown() { throw new UnsupportedOperationException(); }
  @Override public void startNetLogToFile(String fileName, boolean logAll) { throw new UnsupportedOperationException(); }
  @Override public void stopNetLog() { throw new UnsupportedOperationException(); }
  @Override public byte[] getGlobalMetricsDeltas() { throw new UnsupportedOperationException(); }
  @Override public URLConnection openConnection(URL url) { throw new UnsupportedOperationException(); }
  @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { throw new UnsupportedOperationException(); }

  @Override
  public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
      String url, BidirectionalStream.Callback callback, Executor executor) {
    throw new UnsupportedOperationException();
  }

  static final class Builder extends ICronetEngineBuilder {
    private final Map<String, Pins> pins = new HashMap<>();

    @Override
    public ICronetEngineBuilder addPublicKeyPins(
        String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
      // Pins are stored as given, where Cronet's builder rejects a pin that is not 32 bytes long,
      // or an invalid host name, with IllegalArgumentException.
      pins.put(hostName.toLowerCase(Locale.US), new Pins(new HashSet<>(pinsSha256), includeSubdomains, expirationDate));
      return this;
    }

    /** Every trust anchor here comes from the JVM's trust store, none is user-installed: pins always apply. */
    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
      return this;
    }

    @Override
    public ExperimentalCronetEngine build() {
      return new UrlConnectionEngine(new HashMap<>(pins));
    }

    @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
    @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
    @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
    @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
    @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
    @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
    @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
    @Override public ICronetEngineBuilder setStoragePath(String value) { return this; }
    @Override public ICronetEngineBuilder setUserAgent(String userAgent) { return this; }
    @Override public String getDefaultUserAgent() { throw new UnsupportedOperationException(); }
  }
}
