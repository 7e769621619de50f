/*
 * Holders for completers that are assigned later: one for a value and one for a close.
 */
package surface

import futures.FutureCompleter

class SettableResult {
    @JvmField var completer: FutureCompleter? = null
}

class SurfaceOutputHandle {
    @JvmField var closeCompleter: FutureCompleter? = null
}
