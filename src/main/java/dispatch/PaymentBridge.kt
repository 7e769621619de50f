/*
 * Holds a method result, a flag for sending a single answer, and a handler that posts to the main
 * looper.
 */
package dispatch

import android.os.Handler
import android.os.Looper
import plugin.MethodResult
import java.util.concurrent.atomic.AtomicBoolean

class PaymentBridge(@JvmField val result: MethodResult) {
    @JvmField val resultSent = AtomicBoolean(false)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
}
