/*
 * A callback that a lambda can implement: it takes a nullable value and may return one.
 */
package callbacks

fun interface ValueCallback {
    fun handle(o: Any?): Any?
}
