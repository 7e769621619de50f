// Stand-in for CameraX internals that the code names by their shrunk names, which no registry here serves.
package androidx.camera.core.impl

import concurrent.ObservableFuture

/** Holds the pending MethodResult of a settings check. */
class D(@JvmField val S: Any?)

/** An open camera. */
fun interface K_2 {
    fun release(): ObservableFuture
}

/** Image-available listener. */
interface m0_2 {
    fun c(reader: n0_2)
}

/** An image reader; it may return null or throw IllegalStateException. */
fun interface n0_2 {
    fun acquireLatestImage(): Any?
}
