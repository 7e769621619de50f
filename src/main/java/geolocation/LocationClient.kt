/*
 * A location client that exposes its options and starts updates with the options it is given.
 */
package geolocation

interface LocationClient {
    val locationOptions: Any?

    fun startUpdates(options: Any?)
}
