/*
 * Sinks for an error message and for a success value, and a request that holds its error sink.
 */
package results

fun interface ErrorSink {
    fun fail(message: String)
}

fun interface SuccessSink {
    fun deliver(value: Any?)
}

class PendingRequest(@JvmField val errorSink: ErrorSink)
