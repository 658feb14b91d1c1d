/*
 * The two clients a request can run on: the default one (useDefaultClient) and the Cronet client.
 * Each builds its Cronet engine lazily from the application Context that the host hands in, with
 * the pins from the assets file, and runs its callbacks on its own executor.
 */
package com.jalderix.nitro.nitrofetch

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

object HybridNitroFetch {
  /** Set by the host before the first request. */
  lateinit var applicationContext: Context

  val engine: CronetEngine by lazy { newCronetEngine(applicationContext) }

  val ioExecutor: Executor = ioThreads("NitroFetch-io")
}

object HybridNitroCronet {
  private val engine: CronetEngine by lazy { newCronetEngine(HybridNitroFetch.applicationContext) }

  val ioExecutor: Executor = ioThreads("NitroCronet-io")

  fun getOrCreateCronetEngine(): CronetEngine = engine
}

/** A broken pin file makes this throw, and so every request, until the app ships a valid one. */
private fun newCronetEngine(context: Context): CronetEngine =
  CronetEngine.Builder(context).also { CertificatePinning.apply(it, context) }.build()

private fun ioThreads(name: String): Executor =
  Executors.newCachedThreadPool { runnable -> Thread(runnable, name).apply { isDaemon = true } }
