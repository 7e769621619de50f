/*
 * Defines an async transform that returns an ObservableFuture, and a future that is already
 * complete when it is built. A shared instance holds null.
 */
package futureutils

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.AsyncFunction
import concurrent.ObservableFuture

interface AsyncTransform : AsyncFunction<Any?, Any?> {
    override fun apply(o: Any?): ObservableFuture
}

/** A future completed with its value at creation. */
class ImmediateFuture(value: Any?) : AbstractFuture<Any?>(), ObservableFuture {
    /**
     * Because set runs in init, isDone is true before the constructor returns, and get returns at
     * once.
     */
    init {
        set(value)
    }

    companion object {
        @JvmField val EMPTY = ImmediateFuture(null)
    }
}
