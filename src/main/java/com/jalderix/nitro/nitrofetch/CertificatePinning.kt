/*
 * Loads an optional JSON pin list from the app's assets once and caches either the parsed map or
 * the error from reading it. It then enforces the pins on two request paths. The Cronet path hands
 * every host entry to the engine builder. The HttpsURLConnection path installs one shared socket
 * factory whose trust manager runs platform validation and then requires a certificate in the
 * verified chain whose key hashes to a configured pin. Host lookup walks from the exact name up
 * through parent domains, honouring includeSubdomains and expiration, and a broken config makes
 * every request throw.
 */
package com.jalderix.nitro.nitrofetch

import android.content.Context
import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.FileNotFoundException
import java.io.StringReader
import java.net.Socket
import java.net.URLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import org.chromium.net.CronetEngine

/**
 * Certificate ("public key") pinning, driven by `nitro-fetch-pinning.json` in the app's assets.
 *
 * Two enforcement paths, chosen by which engine the request uses:
 *
 *   - Cronet - [apply] installs Cronet's [CronetEngine.Builder.addPublicKeyPins].
 *   - `HttpsURLConnection` - [apply] swaps in an [SSLSocketFactory] whose trust manager checks the
 *     pins during the handshake, so an unpinned cert never reaches response processing. Pins are
 *     SHA-256 of the SubjectPublicKeyInfo (base64).
 *
 * The config file is optional - a missing file means no pins.
 * Malformed file or invalid hostname: fail fast - [apply] throws on every request.
 */
internal object CertificatePinning {

  /** Pinning configuration, read from the app's assets. */
  const val CONFIG_FILE = "nitro-fetch-pinning.json"

  /**
   * Appended to the CertificateException message so the failure can be matched by this code
   * string.
   */
  private const val ERROR_CODE = "ERR_SSL_PINNED_KEY_NOT_IN_CERT_CHAIN"

  /**
   * Holds either the parsed host map or the exception from loading it; null until domains first
   * runs with a Context, and never replaced once set.
   */
  @Volatile
  private var cached: Result<Map<String, HostPins>>? = null

  /**
   * Built from the first map passed to socketFactory and reused for every later connection;
   * because cached never changes once set, that map matches later calls.
   */
  @Volatile
  private var pinnedSocketFactory: SSLSocketFactory? = null

  fun apply(builder: CronetEngine.Builder, context: Context) {
    val domainPins = domains(context)
    if (domainPins.isEmpty()) return
    // With the bypass off, pins are enforced even when the chain ends in a user-installed trust
    // anchor.
    builder.enablePublicKeyPinningBypassForLocalTrustAnchors(false)
    for (pins in domainPins.values) {
      builder.addPublicKeyPins(pins.host, pins.hashes, pins.includeSubdomains, pins.expiration)
    }
  }

  /**
   * Context may be null only after the config has been cached; otherwise domains throws. Plain
   * HTTP connections and an empty pin list leave the connection untouched.
   */
  fun apply(connection: URLConnection, context: Context?) {
    if (connection !is HttpsURLConnection) return
    val domainPins = domains(context)
    if (domainPins.isEmpty()) return
    connection.sslSocketFactory = socketFactory(domainPins)
  }

  /**
   * Double-checked locking: the volatile read skips the lock on later calls, and the second read
   * inside synchronized stops two threads from building separate contexts.
   */
  private fun socketFactory(domains: Map<String, HostPins>): SSLSocketFactory = pinnedSocketFactory ?: synchronized(this) {
    pinnedSocketFactory ?: SSLContext.getInstance("TLS")
      .also { it.init(null, arrayOf(PinningTrustManager(domains)), null) }
      .socketFactory
      .also { pinnedSocketFactory = it }
  }

  /** Pins for [host]: an exact entry, or the nearest parent entry with `includeSubdomains`.
   *  Expired entries are ignored. */
  private fun activePins(host: String, domains: Map<String, HostPins>): HostPins? {
    // Example: "API.Example.com." becomes "api.example.com", then "example.com", then "com"; an
    // entry found for "example.com" applies only if includeSubdomains is true.
    val now = Date()
    var name = host.lowercase(Locale.US).removeSuffix(".")
    var exact = true
    while (true) {
      val pins = domains[name]
      // An expired entry is treated as absent, so the walk moves on and an unexpired parent with
      // includeSubdomains can still apply.
      if (pins != null && pins.expiration.after(now)) {
        // The nearest unexpired match decides: a parent without includeSubdomains ends the search
        // with no pins rather than looking further up.
        return if (!exact && !pins.includeSubdomains) null else pins
      }
      if ('.' !in name) return null
      name = name.substringAfter('.')
      exact = false
    }
  }

  /** [X509ExtendedTrustManager] that runs the platform's normal TLS validation first; pinning is an
   *  extra gate that can only reject. Client certificates are not supported and are rejected. */
  private class PinningTrustManager(
    private val domains: Map<String, HostPins>,
  ) : X509ExtendedTrustManager() {

    /**
     * The host comes from the handshake session; without an SSLSocket or a session, check rejects
     * before any platform validation.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) {
      check(chain, authType, (socket as? SSLSocket)?.handshakeSession?.peerHost) { host ->
        val systemTrustManager = CertificatePinning.systemTrustManager
        if (systemTrustManager is X509ExtendedTrustManager) {
          systemTrustManager.checkServerTrusted(chain, authType, socket)
        } else {
          // X509TrustManagerExtensions validates with the hostname when the system trust manager
          // lacks the extended socket and engine overloads.
          trustExtensions.checkServerTrusted(chain, authType, host)
        }
      }
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) {
      check(chain, authType, engine.handshakeSession?.peerHost) { host ->
        val systemTrustManager = CertificatePinning.systemTrustManager
        if (systemTrustManager is X509ExtendedTrustManager) {
          systemTrustManager.checkServerTrusted(chain, authType, engine)
        } else {
          trustExtensions.checkServerTrusted(chain, authType, host)
        }
      }
    }

    /**
     * With no socket or engine there is no host, so this overload always throws from check.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
      check(chain, authType, null) { }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
      throw CertificateException("Client certificates aren't supported")
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) =
      checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) =
      checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrustManager.acceptedIssuers

    private fun check(
      chain: Array<out X509Certificate>,
      authType: String,
      host: String?,
      platformCheck: (String) -> Unit,
    ) {
      // This runs before the pin lookup, so a missing peer host rejects even hosts that have no
      // pins.
      if (host == null) throw CertificateException("Certificate pinning: unknown host")
      // Platform validation first: a cert that is invalid, expired or for another host is rejected
      // here and never becomes eligible for pinning.
      platformCheck(host)
      // X509TrustManagerExtensions returns the verified chain ending at a trust anchor, so a pin
      // can match an intermediate or root key as well as the leaf.
      activePins(host, domains)?.let { pins ->
        val pinned = trustExtensions.checkServerTrusted(chain, authType, host).any { cert ->
          val hash = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
          // contentEquals is needed because arrays compare by identity, so Set.contains would
          // never match a freshly computed digest.
          pins.hashes.any { it.contentEquals(hash) }
        }
        if (!pinned) {
          NitroLogger.e("NitroFetch", "Certificate pinning: no pinned key in the chain for $host")
          throw CertificateException("Certificate pinning failed for $host ($ERROR_CODE)")
        }
      }
    }
  }

  /**
   * hashes holds raw 32-byte digests decoded from the file; host is the normalized key the entry
   * is stored under.
   */
  private class HostPins(
    val host: String,
    val hashes: Set<ByteArray>,
    val includeSubdomains: Boolean,
    val expiration: Date,
  )

  /**
   * A distinct type so parse can rethrow its own messages unchanged while wrapping every other
   * parser exception.
   */
  private class InvalidConfig(reason: String) :
    IllegalStateException("NitroFetch: invalid $CONFIG_FILE: $reason")

  /** The configured domains, pre-processed for the Cronet builder and the fallback trust manager. */
  private fun domains(context: Context?): Map<String, HostPins> {
    // Fail-fast: the configuration is read & parsed once and, if anything in it is wrong, the
    // failure is re-thrown on every subsequent request.
    cached?.let { return it.getOrThrow() }
    // Throws before the cache is touched, so a later call that has a Context can still load the
    // file.
    checkNotNull(context) { "NitroFetch: can't read $CONFIG_FILE without an Android Context" }
    return synchronized(this) {
      (cached ?: runCatching {
        // A missing asset yields an empty map, cached as success, which turns both apply paths
        // into no-ops.
        read(context)?.let { parse(it) } ?: emptyMap()
      }.onSuccess {
        if (it.isNotEmpty()) {
          NitroLogger.i("NitroFetch", "Certificate pinning enabled for ${it.size} host(s)")
        }
      }.onFailure {
        // Any failure is logged once here and then stored, so getOrThrow rethrows the same
        // exception on every later request.
        NitroLogger.e("NitroFetch", it.message ?: "Invalid $CONFIG_FILE", it)
      }.also { cached = it }).getOrThrow()
    }
  }

  /**
   * Only FileNotFoundException counts as no config; any other IO error propagates and domains
   * caches it as a failure.
   */
  private fun read(context: Context): String? = try {
    context.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }
  } catch (_: FileNotFoundException) {
    null
  }

  /** Streams the file entry by entry with a strict [JsonReader]; hostnames are normalized to
   *  lower case without a trailing dot, and a host listed twice is rejected. */
  private fun parse(json: String): Map<String, HostPins> {
    // Strict mode rejects comments, unquoted names and other relaxed syntax, and the END_DOCUMENT
    // check rejects trailing content such as a second object.
    return try {
      JsonReader(StringReader(json)).use { reader ->
        reader.isLenient = false
        if (reader.peek() != JsonToken.BEGIN_OBJECT) invalid("expected a JSON object keyed by hostname")
        val result = mutableMapOf<String, HostPins>()
        reader.beginObject()
        while (reader.hasNext()) {
          val host = reader.nextName()
          val name = host.lowercase(Locale.US).removeSuffix(".")
          if (!hostnameRegex.matches(name) || numericHostRegex.matches(name)) {
            invalid("\"$host\" is not a hostname (no scheme, port, path, wildcard or IP; use punycode for IDNs)")
          }
          // Duplicates are detected after normalization, so "Example.com" and "example.com."
          // collide.
          if (name in result) {
            invalid("\"$host\" lists a host that is already in the file")
          }
          result[name] = readEntry(reader, host, name)
        }
        reader.endObject()
        if (reader.peek() != JsonToken.END_DOCUMENT) invalid("unexpected content after the JSON object")
        result
      }
    } catch (e: InvalidConfig) {
      throw e
    } catch (e: Exception) {
      // Syntax errors, wrong token types and IO errors from JsonReader all become InvalidConfig
      // carrying the reader's message.
      invalid("not valid JSON (${e.message})")
    }
  }

  /** Reads one host entry. Unknown keys inside an entry are skipped. */
  private fun readEntry(reader: JsonReader, host: String, name: String): HostPins {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) invalid("\"$host\" must be an object")
    // With no publicKeyHashes key the set stays empty and is rejected after the loop.
    var includeSubdomains = false
    var hashes: Set<ByteArray> = emptySet()
    var expiration: Date = NO_EXPIRATION
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.nextName()) {
        "includeSubdomains" -> {
          if (reader.peek() != JsonToken.BOOLEAN) invalid("\"$host\".includeSubdomains must be true or false")
          includeSubdomains = reader.nextBoolean()
        }
        "expirationDate" -> expiration = ((if (reader.peek() == JsonToken.STRING) reader.nextString() else null)?.let { parseDate(it) }
          ?: invalid("\"$host\".expirationDate must be yyyy-MM-dd"))
        "publicKeyHashes" -> {
          if (reader.peek() != JsonToken.BEGIN_ARRAY) invalid("\"$host\" needs at least one entry in publicKeyHashes")
          // A repeated publicKeyHashes key replaces the earlier set rather than adding to it.
          hashes = mutableSetOf()
          reader.beginArray()
          while (reader.hasNext()) {
            val hash = if (reader.peek() == JsonToken.STRING) reader.nextString() else null
            // Example: 43 base64 characters plus one "=" decode to exactly 32 bytes, the length of
            // a SHA-256 digest; hex strings or other lengths fail here.
            if (hash == null || !hashRegex.matches(hash)) {
              invalid("\"$host\" has a publicKeyHashes entry that isn't a base64 SHA-256 hash: ${hash ?: reader.peek()}")
            }
            (hashes as MutableSet).add(Base64.decode(hash, Base64.DEFAULT))
          }
          reader.endArray()
        }
        else -> reader.skipValue()
      }
    }
    reader.endObject()
    // An empty array also lands here, because its loop body never runs.
    if (hashes.isEmpty()) invalid("\"$host\" needs at least one entry in publicKeyHashes")
    return HostPins(name, hashes, includeSubdomains, expiration)
  }

  private fun parseDate(value: String): Date? {
    // The regex fixes four, two and two digits; non-lenient parsing then rejects impossible values
    // such as month 13 or February 30.
    if (!dateRegex.matches(value)) return null
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
      // Parsing in UTC makes the expiry instant the same on every device, whatever its local time
      // zone.
      timeZone = TimeZone.getTimeZone("UTC")
      isLenient = false
    }
    // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe.
    return runCatching { format.parse(value) }.getOrNull()
  }

  private fun invalid(reason: String): Nothing = throw InvalidConfig(reason)

  private val NO_EXPIRATION = Date(4102444800000L) // 2100-01-01
  private val hostnameRegex by lazy { "^(?=.{1,253}$)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*$".toRegex() }
  private val numericHostRegex by lazy { "^[0-9.]+$".toRegex() }
  private val dateRegex by lazy { "^\\d{4}-\\d{2}-\\d{2}$".toRegex() }
  private val hashRegex by lazy { "^[A-Za-z0-9+/]{43}=$".toRegex() }

  /**
   * Built from the default algorithm with the system key store; the first X509TrustManager found
   * serves both platform validation and getAcceptedIssuers.
   */
  private val systemTrustManager: X509TrustManager by lazy {
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(null as KeyStore?) }
      .trustManagers
      .filterIsInstance<X509TrustManager>()
      .first()
  }

  /**
   * Wraps the same system trust manager, so the chain returned in check has passed the same
   * validation as platformCheck.
   */
  private val trustExtensions by lazy { X509TrustManagerExtensions(systemTrustManager) }
}
