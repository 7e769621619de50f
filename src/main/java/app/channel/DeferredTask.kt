package app.channel

import futures.FutureCompleter

class DeferredTask(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val arg: Any?) : Runnable {
    // Kind 1, the only one used: the runtime's shutdown completes once the registry's deinit has.
    override fun run() {
        (arg as FutureCompleter).set(null)
    }
}
