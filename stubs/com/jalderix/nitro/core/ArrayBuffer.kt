/*
 * Stand-in for the Nitro runtime's ArrayBuffer (memory shared with JavaScript), which no registry
 * reachable here serves: direct memory that every view from getBuffer shares.
 */
package com.jalderix.nitro.core

import java.nio.ByteBuffer

class ArrayBuffer private constructor(private val memory: ByteBuffer) {
  /** A view over the same memory from position 0 to the buffer's size; nothing here needs a copy. */
  fun getBuffer(@Suppress("UNUSED_PARAMETER") copyIfNeeded: Boolean): ByteBuffer =
    memory.duplicate().apply { clear() }

  companion object {
    fun allocate(size: Int) = ArrayBuffer(ByteBuffer.allocateDirect(size))
  }
}
