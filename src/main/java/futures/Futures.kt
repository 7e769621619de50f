package futures

import com.google.common.util.concurrent.AbstractFuture
import concurrent.ObservableFuture

interface CompleterResolver {
    /** Receives the completer of a new future; the returned tag describes it for debugging. */
    fun attachCompleter(completer: FutureCompleter): Any?
}

interface FutureCompleter {
    fun set(value: Any?): Boolean

    fun setException(t: Throwable): Boolean
}

/** A future that is its own completer, described by the tag its resolver returned. */
class AdapterFuture : AbstractFuture<Any?>(), ObservableFuture, FutureCompleter {
    @JvmField var tag: Any? = null

    public override fun set(value: Any?): Boolean = super.set(value)

    public override fun setException(t: Throwable): Boolean = super.setException(t)

    override fun toString(): String = "${super.toString()}[tag=$tag]"
}
