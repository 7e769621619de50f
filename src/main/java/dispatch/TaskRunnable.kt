package dispatch

import audio.AudioInput
import camera.CameraRegistry
import futures.FutureCompleter
import support.MessageReply

/** `kind` picks the work, on `target` with `arg`. */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as PaymentBridge).result.success(arg)
            10 -> { (target as AudioInput).release(); (arg as FutureCompleter).set(null) }
            12 -> {
                // Camera `arg` has released; the last one ends the registry's deinit. The deinit
                // future is completed outside the lock, so its listeners don't run under it.
                val registry = target as CameraRegistry
                val done = synchronized(registry.lock) {
                    registry.releasingCameras.remove(arg)
                    if (!registry.releasingCameras.isEmpty()) return
                    registry.deinitFuture = null
                    registry.deinitCompleter.also { registry.deinitCompleter = null }
                }
                done?.set(null)
            }
            else -> {
                val completer = arg as FutureCompleter
                try {
                    completer.set((target as MessageReply).fetch())
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
        }
    }
}
