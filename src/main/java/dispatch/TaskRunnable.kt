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
                // Camera `arg` has released; the last one ends the registry's deinit.
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    registry.releasingCameras.remove(arg)
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter?.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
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
