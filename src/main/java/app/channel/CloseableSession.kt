/*
 * A close contract with a single method, so a lambda can implement it.
 */
package app.channel

fun interface CloseableSession {
    fun close()
}
