/*
 * Routes callbacks from camera, audio, location, task, message-channel and payment code through
 * one class, choosing the behaviour by the integer `kind` and acting on `target`, whose expected
 * type depends on that kind. Every interface method is a `when` over `kind`, casts `target` to the
 * type that branch needs, and throws ClassCastException if the pair does not match. A few methods
 * ignore `kind` and always cast `target` the same way. Some branches build new dispatchers or
 * TaskRunnables with their own kinds, so behaviour chains from one instance to another, for
 * example kind 0 creating kind 16 during camera shutdown.
 */
package app.channel

import android.location.Location
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.core.impl.ImageReaderProxy
import arch.ValueMapper
import audio.AudioInput
import callbacks.ValueCallback
import camera.CameraRegistry
import camera.CaptureFailure
import camerax.CameraXError
import camerax.ProxyApiDelegate
import camerax.ProxyCallback
import camerax.StrongReferenceRequest
import capture.ImageCaptureHandler
import concurrent.ObservableFuture
import dispatch.PaymentBridge
import dispatch.TaskRunnable
import futures.CompleterResolver
import futures.FutureCompleter
import futureutils.AsyncTransform
import futureutils.ImmediateFuture
import geo.PositionCallback
import geoerrors.ErrorCode
import geolocation.LocationClient
import keyevents.KeyEventResponder
import locationsettings.PendingSettingsCheck
import locationsettings.SettingsResponse
import messaging.IncomingMessageHandler
import messaging.ReplyCallback
import org.json.JSONException
import org.json.JSONObject
import resources.CloseableHandle
import results.ErrorSink
import results.PendingRequest
import results.SuccessSink
import support.CameraExecutors
import support.FutureFactory
import support.MessageReply
import surface.SettableResult
import surface.SurfaceOutputHandle
import tasks.PendingTask
import tasks.TaskCompleteListener
import tasks.TaskFailureListener
import tasks.TaskSuccessListener
import video.VideoEncoderSettings

/** Единый dispatcher result-коллбэков; `kind` выбирает поведение, `target` — объект, с которым он работает. */
class ResultDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) :
    CompleterResolver,
    ImageReaderProxy.OnImageAvailableListener,
    TaskCompleteListener,
    TaskSuccessListener,
    TaskFailureListener,
    AsyncTransform,
    IncomingMessageHandler,
    ValueMapper,
    ReplyCallback {
    /**
     * Returns a label string for the future being built and stores or hands off the completer so
     * that other code can resolve it later; the branch depends on `kind`.
     */
    override fun attachCompleter(completer: FutureCompleter): Any? = when (kind) {
        0 -> {
            val runtime = target as CameraXRuntime
            val registry = runtime.cameraRegistry
            val control: ObservableFuture
            // Everything inside runs under the registry lock, so no other thread can see the
            // camera map while it is half moved. Kotlin's synchronized is reentrant, so if the
            // nested kind 16 dispatcher locks the same monitor again on this thread, it does not
            // deadlock.
            synchronized(registry.lock) {
                // If there are no cameras, the existing deinit future is reused if one exists;
                // otherwise an already-completed EMPTY future is used and nothing is released.
                control = if (registry.cameras.isEmpty()) {
                    registry.deinitFuture ?: ImmediateFuture.EMPTY
                } else {
                    val old = registry.deinitFuture
                    // Only one deinit future is created per round. The kind 16 dispatcher's
                    // attachCompleter saves its completer into registry.deinitCompleter, and later
                    // shutdown calls reuse the stored future instead of making a new one.
                    val c = old ?: FutureFactory.create(ResultDispatcher(16, registry))
                    if (old == null) registry.deinitFuture = c
                    // Each camera is copied into releasingCameras before release starts, and the
                    // live map is cleared at the end, so once the lock drops every camera counts
                    // as releasing and none as active.
                    registry.releasingCameras.addAll(registry.cameras.values)
                    for (camera in registry.cameras.values) {
                        camera.release().addListener(TaskRunnable(12, registry, camera), CameraExecutors.direct())
                    }
                    registry.cameras.clear()
                    c
                }
            }
            // This runs after the control future completes, on the runtime's executor, even when
            // control is the immediate EMPTY future.
            control.addListener(DeferredTask(1, runtime, completer), runtime.executor)
            "CameraX shutdownInternal"
        }
        16 -> storeDeinitResult(completer)
        9 -> {
            val pr = target as SettableResult
            pr.completer = completer
            "SettableFuture hashCode: ${pr.hashCode()}"
        }
        10 -> {
            val pr = target as SurfaceOutputHandle
            pr.closeCompleter = completer
            "SurfaceOutputImpl close future complete"
        }
        // The audio source's release is queued on its own executor together with the completer, so
        // the future resolves from that thread, not from the caller's.
        15 -> { val obj = target as AudioInput; obj.executor.execute(TaskRunnable(10, obj, completer)); "AudioSource-release" }
        else -> {
            val obj = target as MessageReply
            CameraExecutors.background().execute(TaskRunnable(16, obj, completer))
            "${obj} [fetch@${SystemClock.uptimeMillis()}]"
        }
    }
    /**
     * For kinds 5 and 8 the failure text is the localized message, or toString() when that is
     * null. Any other kind logs the error and reports a fixed position error code without
     * forwarding the exception.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            5 -> (target as PendingRequest).errorSink.fail(e.localizedMessage ?: e.toString())
            8 -> (target as ErrorSink).fail(e.localizedMessage ?: e.toString())
            else -> { Log.e("Geolocator", "Error trying to get last the last known GPS location"); (target as PositionCallback).onError(ErrorCode.errorWhileAcquiringPosition) }
        }
    }
    override fun onComplete(task: PendingTask) {
        when (kind) {
            6 -> (target as CloseableSession).close()
            3 -> (target as CloseableHandle).close()
            else -> {
                val pending = target as PendingSettingsCheck
                // An unsuccessful task and a null response both report the same error code, so
                // callers cannot tell them apart.
                if (!task.isSuccessful()) {
                    val locationServicesDisabled = ErrorCode.locationServicesDisabled
                    pending.result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null)
                } else {
                    val response = task.getResult() as SettingsResponse?
                    if (response != null) {
                        val states = response.result.states
                        // This counts as success if either GPS or network location is usable.
                        // Missing states give success(false), not an error.
                        val handled = states != null && (states.gpsUsable || states.networkUsable)
                        pending.result.success(handled)
                    } else {
                        val locationServicesDisabled = ErrorCode.locationServicesDisabled
                        pending.result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null)
                    }
                }
            }
        }
    }
    override fun onSuccess(o: Any?) {
        when (kind) {
            7 -> (target as ValueCallback).handle(o)
            // The delivered value is ignored, and updates restart with the options stored on the
            // client.
            22 -> { val obj = target as LocationClient; obj.startUpdates(obj.locationOptions) }
            4 -> (target as SuccessSink).deliver(o)
            else -> (target as PositionCallback).onPosition(o as Location)
        }
    }
    /**
     * This ignores `kind` and expects `target` to be a ValueCallback whose result is an
     * ObservableFuture.
     */
    override fun apply(o: Any?): ObservableFuture = (target as ValueCallback).handle(o) as ObservableFuture
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            // Only the counter update is under the lock. onImageReady runs after the lock is
            // released.
            1 -> { val obj = target as PendingImageReader; synchronized(obj.lock) { obj.imageCount++ }; obj.onImageReady(reader) }
            else -> {
                val handler = target as ImageCaptureHandler
                try {
                    // A null image and an IllegalStateException both become a capture failure for
                    // the pending request. If no request is pending, the event is dropped without
                    // a report.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        handler.onImageAcquired(image)
                    } else {
                        val pending = handler.pendingRequest
                        if (pending != null) {
                            handler.onCaptureFailed(CaptureFailure(pending.requestId, ImageAcquireException("Failed to acquire latest image", null)))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val pending = handler.pendingRequest
                    if (pending != null) {
                        handler.onCaptureFailed(CaptureFailure(pending.requestId, ImageAcquireException("Failed to acquire latest image", e)))
                    }
                }
            }
        }
    }
    /**
     * This ignores `kind`. compareAndSet lets only the first call post the result map to the main
     * handler, and later calls build a map that is never sent.
     */
    fun sendPaymentResult(message: String?, rrn: String?, amount: String?, currencyCode: String?, success: Boolean) {
        val obj = target as PaymentBridge
        val map = hashMapOf<String, Any?>("success" to success, "message" to message, "rrn" to rrn, "amount" to amount, "currencyCode" to currencyCode)
        if (obj.resultSent.compareAndSet(false, true)) obj.mainHandler.post(TaskRunnable(0, obj, map))
    }
    override fun onMessage(message: Any?, reply: MessageReply) {
        val obj = target as ProxyApiDelegate
        when (kind) {
            27 -> {
                // Incoming messages are lists whose first item is the instance identifier. Replies
                // are [null] on success or a three-item list of code, message and details on
                // failure.
                val data = message as List<Any?>
                val identifier = data[0] as Long
                val wrapped: List<Any?> = try {
                    obj.registrar.instanceManager.addInstance(identifier, ProxyCallback(obj))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is CameraXError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                reply.reply(wrapped)
            }
            28 -> {
                val data = message as List<Any?>
                val identifier = data[0] as Long
                val lower = data[1] as Long
                val upper = data[2] as Long
                val wrapped: List<Any?> = try {
                    // The Long bounds are narrowed with toInt(), which keeps only the low 32 bits.
                    // For example, 4294967297 becomes 1.
                    obj.registrar.instanceManager.addInstance(identifier, Range(lower.toInt(), upper.toInt()))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is CameraXError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val data = message as List<Any?>
                val identifier = data[0] as Long
                val width = data[1] as Long
                val height = data[2] as Long
                val wrapped: List<Any?> = try {
                    obj.registrar.instanceManager.addInstance(identifier, Size(width.toInt(), height.toInt()))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is CameraXError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
    override fun reply(result: Any?) {
        when (kind) {
            // `handled` stays false when the reply is null or the JSON cannot be read. getBoolean
            // throws JSONException if the key is missing or is not a boolean.
            18 -> {
                var handled = false
                if (result != null) {
                    try { handled = (result as JSONObject).getBoolean("handled") }
                    catch (e: JSONException) { Log.e("KeyEventChannel", "Unable to unpack JSON message: $e") }
                }
                ((target as ResultDispatcher).target as KeyEventResponder).onHandled(handled)
            }
            else -> {
                val l = (target as StrongReferenceRequest).identifier
                if (result is List<*>) {
                    // A list with more than one item is treated as an error reply. A one-item list
                    // such as [null] means success and needs no action.
                    if (result.size > 1) {
                        val error = (result[0]) as String
                        val message = (result[1]) as String
                        val stackTrace = (result[2]) as String?
                        Result.failure<Unit>(CameraXError(error, message, stackTrace))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $l")
                    }
                } else {
                    Result.failure<Unit>(CameraXError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $l")
                }
            }
        }
    }
    /**
     * This stores the completer under the registry lock, where the shutdown path in kind 0 can
     * find it.
     */
    private fun storeDeinitResult(result: FutureCompleter): Any {
        val registry = target as CameraRegistry
        synchronized(registry.lock) { registry.deinitCompleter = result }
        return "CameraRepository-deinit"
    }
    /** Scales the value by the configured ratio unless the ratio is 1. */
    override fun map(result: Any?): Any? {
        var value = result as Long
        // With a ratio of 3/2 and a value of 1000, the result is round(1.5 × 1000) = 1500. A null
        // ratio, or one whose numerator equals its denominator such as 4/4, returns the value
        // unchanged with no rounding.
        val ratio = (target as VideoEncoderSettings).scaleRatio
        if (ratio != null && ratio.denominator != ratio.numerator) {
            value = Math.round(ratio.toDouble() * value)
        }
        return value
    }
}
