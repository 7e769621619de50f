package support

import futures.AdapterFuture
import futures.CompleterResolver

object FutureFactory {
    /** A new future whose completer goes to the resolver; the resolver's tag is kept on it. */
    @JvmStatic
    fun create(resolver: CompleterResolver): AdapterFuture {
        val future = AdapterFuture()
        future.tag = resolver.attachCompleter(future)
        return future
    }
}
