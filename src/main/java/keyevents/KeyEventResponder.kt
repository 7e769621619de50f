/*
 * A callback that a lambda can implement; it is told whether a key event was handled.
 */
package keyevents

fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
