/*
 * A handle with a single close method, so a lambda can implement it.
 */
package resources

fun interface CloseableHandle {
    fun close()
}
