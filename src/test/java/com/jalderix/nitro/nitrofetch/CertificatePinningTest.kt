/*
 * Checks that the pin file in the app's assets governs every way a connection is made: requests on
 * either Cronet engine, plain HttpsURLConnection, and raw TLS handshakes under a chosen host name.
 * Each check first calls freshProcess, which forgets the parsed pins, rebuilds both lazy engines
 * and swaps in assets that hold only the given JSON. The HTTPS TestServer presents the "localhost"
 * key from the test trust store, so keyHash is the pin it matches. A broken file is expected to
 * fail request building or apply() with an IllegalStateException naming the reason.
 */
package com.jalderix.nitro.nitrofetch

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CertificatePinningTest {
  private val server = TestServer(tls = true).apply { handle("/") { it.sendResponseHeaders(204, -1) } }
  /**
   * Base64 SHA-256 of the server key's encoded public key, the same form a pin entry lists.
   */
  private val keyHash = Base64.getEncoder().encodeToString(
    MessageDigest.getInstance("SHA-256").digest(TestServer.keyStore.getCertificate("localhost").publicKey.encoded),
  )
  /**
   * A well-formed hash that the server's key does not match, as the refused fetches below show.
   */
  private val otherHash = Base64.getEncoder().encodeToString(ByteArray(32))

  @After
  fun tearDown() {
    server.stop()
    // Leaves the app's own assets and fresh engines behind, because HybridNitroFetch and
    // HybridNitroCronet are objects that outlive this test.
    freshProcess(null)
  }

  private fun entry(hash: String, more: String = "") = """{"publicKeyHashes": ["$hash"]$more}"""

  /**
   * As a new process would: forgets the pin file and both engines, and gives the app assets that
   * hold [json] as the pin file (the app's own assets, which hold none, when null).
   */
  private fun freshProcess(json: String?) {
    // Both are static fields, hence the null receiver; clearing them makes the next apply() read
    // the pin file again.
    for (name in listOf("cached", "pinnedSocketFactory")) field(CertificatePinning::class.java, name).set(null, null)
    val newEngine = Class.forName("com.jalderix.nitro.nitrofetch.HybridNitroFetchKt")
      .getDeclaredMethod("newCronetEngine", Context::class.java).apply { isAccessible = true }
    // The marker a lazy holds before its first access.
    val uninitialized = field(Class.forName("kotlin.UNINITIALIZED_VALUE"), "INSTANCE").get(null)
    for (owner in listOf(HybridNitroFetch::class.java, HybridNitroCronet::class.java)) {
      // A lazy drops its initializer once it has a value, so a new initializer is put back with
      // the not-yet-set marker to make the next access build a new engine.
      val lazy = field(owner, "engine\$delegate").get(null)
      val initializer = {
        try {
          newEngine.invoke(null, HybridNitroFetch.applicationContext)
        } catch (e: InvocationTargetException) {
          // Unwrapped so that assertThrows sees the IllegalStateException itself, not the
          // reflection wrapper.
          throw e.targetException
        }
      }
      field(lazy.javaClass, "initializer").set(lazy, initializer)
      field(lazy.javaClass, "_value").set(lazy, uninitialized)
    }
    val app = RuntimeEnvironment.getApplication()
    if (json == null) {
      HybridNitroFetch.applicationContext = app
      return
    }
    // The temporary APK holds only the pin file under assets/.
    val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use {
      it.putNextEntry(ZipEntry("assets/${CertificatePinning.CONFIG_FILE}"))
      it.write(json.toByteArray())
    }
    val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
    // Only getAssets is overridden; everything else still comes from the Robolectric application.
    HybridNitroFetch.applicationContext = object : ContextWrapper(app) {
      override fun getAssets() = assets
    }
  }

  private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

  private fun httpsConnection(): HttpsURLConnection =
    (URL(server.url("/")).openConnection() as HttpsURLConnection).also {
      // Applied by hand, just as the library would apply it to a connection it opens.
      CertificatePinning.apply(it, HybridNitroFetch.applicationContext)
    }

  @Test
  fun bothCronetEnginesTakeThePinsFromTheAssetsFile() {
    // The same checks run on the Cronet client and then on the default client.
    for (useDefaultClient in listOf(false, true)) {
      fun builder() = HybridUrlRequestBuilder(server.url("/")).also { if (useDefaultClient) it.useDefaultClient() }
      fun request() = builder().build()
      fun fetch() = RequestRun(builder()).start().await()

      freshProcess("""{"localhost": ${entry(keyHash)}}""")
      // A 204 carries no body, so no read event comes between these two.
      assertEquals(listOf("started 204", "succeeded"), fetch().events)
      freshProcess("""{"localhost": ${entry(otherHash)}}""")
      val refused = fetch()
      assertEquals(listOf("failed"), refused.events)
      assertTrue(refused.error!!.message, "ERR_SSL_PINNED_KEY_NOT_IN_CERT_CHAIN" in refused.error!!.message)
      freshProcess(null)
      // With no pin file nothing is pinned, so the fetch succeeds.
      assertEquals("succeeded", fetch().events.last())
      freshProcess("""{"localhost": """)
      // A truncated file fails at build(), before the request can start.
      val first = assertThrows(IllegalStateException::class.java) { request() }
      assertTrue(first.message, "invalid nitro-fetch-pinning.json" in first.message!!)
      // The second build must throw the very same exception object as the first.
      assertSame(first, assertThrows(IllegalStateException::class.java) { request() })
    }
  }

  @Test
  fun pinsHttpsUrlConnectionsAndLeavesPlainHttpAlone() {
    freshProcess("""{"localhost": ${entry(keyHash)}}""")
    assertEquals(204, httpsConnection().responseCode)
    freshProcess("""{"localhost": ${entry(otherHash)}}""")
    val refused = assertThrows(SSLException::class.java) { httpsConnection().responseCode }
    // The pin failure may be wrapped, so the whole cause chain is searched for the message.
    assertTrue(generateSequence<Throwable>(refused) { it.cause }.any { "ERR_SSL_PINNED_KEY_NOT_IN_CERT_CHAIN" in it.message.orEmpty() })
    freshProcess(null)
    assertEquals(204, httpsConnection().responseCode)
    freshProcess("""{"localhost": """)
    // A plain http connection is left alone even while the pin file is broken, so this line must
    // not throw.
    CertificatePinning.apply(URL("http://127.0.0.1/").openConnection(), HybridNitroFetch.applicationContext)
    assertThrows(IllegalStateException::class.java) { httpsConnection() }
  }

  /** Handshakes with the server under [host], through the socket factory that apply() gives HTTPS connections. */
  private fun handshakeAs(host: String, json: String): Boolean {
    freshProcess(json)
    val socket = httpsConnection().sslSocketFactory.createSocket(Socket("127.0.0.1", server.port), host, server.port, true) as SSLSocket
    return try {
      socket.startHandshake()
      true
    } catch (e: SSLException) {
      false
    } finally {
      socket.close()
    }
  }

  @Test
  fun walksFromTheHostUpThroughItsParents() {
    val wrong = entry(otherHash)
    val wrongForSubdomains = entry(otherHash, """, "includeSubdomains": true""")
    val expired = entry(otherHash, """, "expirationDate": "2000-01-01"""")
    // Case and a trailing dot are ignored when the host is matched.
    assertEquals(false, handshakeAs("API.Pinned.Test.", """{"api.pinned.test": $wrong}"""))
    // A parent entry with includeSubdomains covers its subdomains.
    assertEquals(false, handshakeAs("api.pinned.test", """{"pinned.test": $wrongForSubdomains}"""))
    // Without includeSubdomains, a parent entry does not reach its subdomains.
    assertEquals(true, handshakeAs("api.pinned.test", """{"pinned.test": $wrong}"""))
    // The nearest listed name decides: api.pinned.test does not cover x.api, and the walk does not
    // go on to pinned.test.
    assertEquals(true, handshakeAs("x.api.pinned.test", """{"api.pinned.test": $wrong, "pinned.test": $wrongForSubdomains}"""))
    // An expired entry pins nothing.
    assertEquals(true, handshakeAs("api.pinned.test", """{"api.pinned.test": $expired}"""))
    // An expired entry is passed over, so the walk goes on to the parent, whose subdomain pin then
    // refuses.
    assertEquals(false, handshakeAs("api.pinned.test", """{"api.pinned.test": $expired, "pinned.test": $wrongForSubdomains}"""))
    // A host with no listed ancestor is not pinned.
    assertEquals(true, handshakeAs("other.test", """{"api.pinned.test": $wrong}"""))
  }

  @Test
  fun rejectsABrokenPinFileWithItsReason() {
    val hash = """"publicKeyHashes": ["$keyHash"]"""
    val reasons = listOf(
      """["a.com"]""" to "expected a JSON object keyed by hostname",
      """{"https://a.com": {$hash}}""" to "\"https://a.com\" is not a hostname",
      """{"10.0.0.1": {$hash}}""" to "\"10.0.0.1\" is not a hostname",
      """{"A.com": {$hash}, "a.com.": {$hash}}""" to "\"a.com.\" lists a host that is already in the file",
      """{"a.com": ["x"]}""" to "\"a.com\" must be an object",
      """{"a.com": {"publicKeyHashes": ["abcd"]}}""" to "isn't a base64 SHA-256 hash: abcd",
      """{"a.com": {"publicKeyHashes": []}}""" to "\"a.com\" needs at least one entry in publicKeyHashes",
      """{"a.com": {$hash, "includeSubdomains": "yes"}}""" to "includeSubdomains must be true or false",
      """{"a.com": {$hash, "expirationDate": "2030-02-30"}}""" to "expirationDate must be yyyy-MM-dd",
      """{"a.com": {$hash}} {}""" to "nitro-fetch-pinning.json: ",
      """{"a.com": {$hash},}""" to "not valid JSON",
    )
    for ((json, reason) in reasons) {
      freshProcess(json)
      val error = assertThrows(IllegalStateException::class.java) { httpsConnection() }
      // Every message starts with the same prefix and then contains its own reason.
      assertTrue("$json: ${error.message}", error.message!!.startsWith("NitroFetch: invalid nitro-fetch-pinning.json: ") && reason in error.message!!)
    }
  }
}
