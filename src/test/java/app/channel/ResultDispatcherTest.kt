/*
 * Robolectric tests fix how ResultDispatcher behaves for each kind number and target type. The
 * cases cover completing futures made through FutureFactory, forwarding task and listener
 * outcomes, answering message replies, and posting results to the main looper. Recorder captures
 * results, replies and errors as list entries. task builds PendingTasks with fixed outcomes, and
 * cameraX builds dynamic proxies of CameraX interfaces. Log output is checked through ShadowLog.
 * Posts to the main looper run only when a test idles the shadow looper.
 */
package app.channel

import android.location.Location
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ImageReaderProxy
import audio.AudioInput
import callbacks.ValueCallback
import camera.CameraRegistry
import camera.CaptureFailure
import camera.PendingCapture
import camerax.ProxyApiDelegate
import camerax.ProxyApiRegistrar
import camerax.ProxyCallback
import camerax.StrongReferenceRequest
import capture.ImageCaptureHandler
import com.google.common.util.concurrent.Futures
import dispatch.PaymentBridge
import futures.AdapterFuture
import futureutils.ImmediateFuture
import geo.PositionCallback
import geoerrors.ErrorCode
import geolocation.LocationClient
import keyevents.KeyEventResponder
import locationsettings.LocationStates
import locationsettings.PendingSettingsCheck
import locationsettings.SettingsResponse
import locationsettings.SettingsResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import plugin.MethodResult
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
import video.VideoEncoderSettings
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ResultDispatcherTest {
    /**
     * Implements both MethodResult and MessageReply, so one object records every answer in order.
     * An error is stored as a [code, message, details] list, which sets it apart from a plain
     * value.
     */
    private class Recorder : MethodResult, MessageReply {
        val calls = mutableListOf<Any?>()
        override fun success(result: Any?) { calls += result }
        override fun error(code: String, message: String?, details: Any?) { calls.add(listOf(code, message, details)) }
        override fun reply(result: Any?) { calls += result }
        /**
         * Returning the calling thread lets a test check which thread ran fetch.
         */
        override fun fetch(): Any? = Thread.currentThread()
    }

    /**
     * A PendingTask whose success flag and result are fixed when it is built.
     */
    private fun task(successful: Boolean, result: Any?) = object : PendingTask {
        override fun isSuccessful() = successful
        override fun getResult() = result
    }

    /** A CameraX interface whose one called method, release or acquireLatestImage, answers [answer]. */
    private inline fun <reified T> cameraX(crossinline answer: () -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) { "equals" -> proxy === args[0]; "hashCode" -> System.identityHashCode(proxy); else -> answer() }
        } as T

    /**
     * Returns the messages logged under the tag, in order; Robolectric's ShadowLog records the Log
     * calls made during the test.
     */
    private fun tagLogs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Two cameras return release futures that the test completes by hand, so the test decides when
     * each release ends.
     */
    @Test fun shutdownWaitsForEveryCameraRelease() {
        val registry = CameraRegistry()
        val releases = List(2) { AdapterFuture() }
        // Every call to the proxy other than equals or hashCode returns this camera's release
        // future; the ids are "0" and "1".
        releases.forEachIndexed { i, release -> registry.cameras["$i"] = cameraX<CameraInternal> { release } }
        val runtime = CameraXRuntime(registry, CameraExecutors.direct())
        // A shutdown is expected to empty cameras at once, before any release has finished.
        val shutdown = FutureFactory.create(ResultDispatcher(0, runtime))
        assertTrue(registry.cameras.isEmpty())
        // One camera is still releasing, so the first shutdown stays pending.
        releases[0].set(null)
        // Nothing is open now, but the first shutdown is still releasing: the second one waits for it.
        val second = FutureFactory.create(ResultDispatcher(0, runtime))
        assertFalse(shutdown.isDone || second.isDone)
        releases[1].set(null)
        assertTrue(shutdown.isDone && second.isDone)
        // Both deinit fields are reset after the last release, so a later shutdown starts fresh
        // and does not reuse a finished future.
        assertTrue(registry.deinitFuture == null && registry.deinitCompleter == null)
        // With no camera open and none releasing, a new shutdown is already complete.
        assertTrue(FutureFactory.create(ResultDispatcher(0, runtime)).isDone)
    }

    @Test fun settableAndSurfaceCompletersCompleteTheirFutures() {
        val settable = SettableResult()
        // Kinds 9 and 10 place the new completer in the target's field; completing that field
        // completes the returned future.
        val value = FutureFactory.create(ResultDispatcher(9, settable))
        settable.completer!!.set("v")
        assertEquals("v", value.get())
        val surface = SurfaceOutputHandle()
        val closed = FutureFactory.create(ResultDispatcher(10, surface))
        assertFalse(closed.isDone)
        surface.closeCompleter!!.set(null)
        assertTrue(closed.isDone)
    }

    @Test fun audioReleaseRunsOnTheInputsExecutor() {
        val queued = mutableListOf<Runnable>()
        var released = false
        val input = object : AudioInput {
            // The executor only queues work, so the test can show that nothing happens until the
            // input's executor runs the task.
            override val executor = Executor { queued += it }
            override fun release() { released = true }
        }
        val future = FutureFactory.create(ResultDispatcher(15, input))
        assertFalse(released || future.isDone)
        // single() also asserts that exactly one task was queued.
        queued.single().run()
        assertTrue(released && future.isDone)
    }

    @Test fun fetchRunsInTheBackground() {
        val future = FutureFactory.create(ResultDispatcher(2, Recorder()))
        // fetch returns the thread it ran on; a thread other than the test's shows that the fetch
        // ran elsewhere.
        assertNotSame(Thread.currentThread(), future.get(5, SECONDS))
        // The future's toString includes the tag from the resolver, which here starts with
        // "fetch@".
        assertTrue(future.toString().contains("[fetch@"))
        val failing = object : MessageReply {
            override fun reply(result: Any?) {}
            override fun fetch(): Any? = throw IOException("down")
        }
        // A fetch that throws fails the future, and get wraps the IOException in an
        // ExecutionException.
        val e = assertThrows(ExecutionException::class.java) { FutureFactory.create(ResultDispatcher(2, failing)).get(5, SECONDS) }
        assertEquals("down", e.cause!!.message)
    }

    @Test fun failureMessageReachesTheErrorSink() {
        val messages = mutableListOf<String>()
        val sink = ErrorSink { messages += it }
        ResultDispatcher(5, PendingRequest(sink)).onFailure(Exception("lost"))
        val bare = IllegalStateException()
        // An exception without a message is expected to pass its toString instead, which here is
        // just the class name.
        ResultDispatcher(8, sink).onFailure(bare)
        assertEquals(listOf("lost", bare.toString()), messages)
    }

    @Test fun lastKnownPositionGoesToTheCallback() {
        val got = mutableListOf<Any>()
        val callback = object : PositionCallback {
            override fun onPosition(location: Location) { got += location }
            override fun onError(code: ErrorCode) { got += code }
        }
        val location = Location("gps")
        ResultDispatcher(2, callback).onSuccess(location)
        // A failure becomes errorWhileAcquiringPosition and writes one line under the Geolocator
        // tag.
        ResultDispatcher(2, callback).onFailure(Exception())
        assertEquals(listOf(location, ErrorCode.errorWhileAcquiringPosition), got)
        assertEquals(1, tagLogs("Geolocator").size)
    }

    @Test fun settingsCheckReportsWhetherLocationIsUsable() {
        val result = Recorder()
        // Each check uses a new dispatcher but the same Recorder, so result.calls holds the
        // outcomes in order.
        fun check(task: PendingTask) = ResultDispatcher(2, PendingSettingsCheck(result)).onComplete(task)
        fun states(states: LocationStates?) = task(true, SettingsResponse(SettingsResult(states)))
        // Location is usable if either GPS or network is usable: true, true, and then false when
        // neither is.
        check(states(LocationStates(true, false)))
        check(states(LocationStates(false, true)))
        check(states(LocationStates(false, false)))
        // Null states count as unusable (false). A null response or a failed task reports the
        // disabled error instead.
        check(states(null))
        check(task(true, null))
        check(task(false, null))
        // Recorder stores an error as [code, message, details]; the code is the constant's name.
        val disabled = listOf("locationServicesDisabled", ErrorCode.locationServicesDisabled.toDescription(), null)
        assertEquals(listOf(true, true, false, false, disabled, disabled), result.calls)
    }

    @Test fun completionClosesSessionAndHandle() {
        val closed = mutableListOf<String>()
        ResultDispatcher(6, CloseableSession { closed += "session" }).onComplete(task(true, null))
        // The handle is closed even though the task failed.
        ResultDispatcher(3, CloseableHandle { closed += "handle" }).onComplete(task(false, null))
        assertEquals(listOf("session", "handle"), closed)
    }

    @Test fun successIsForwarded() {
        val got = mutableListOf<Any?>()
        // Kinds 7 and 4 forward the success value unchanged.
        ResultDispatcher(7, ValueCallback { got += it }).onSuccess("callback")
        ResultDispatcher(4, SuccessSink { got += it }).onSuccess("sink")
        assertEquals(listOf("callback", "sink"), got)
    }

    @Test fun transformAsyncChainsTheCallbacksFuture() {
        // The future returned by the callback becomes the chained result, so 2 becomes 6.
        val tripled = ResultDispatcher(7, ValueCallback { ImmediateFuture(it as Int * 3) })
        // With the direct executor the transform runs inline, so get does not wait.
        assertEquals(6, Futures.transformAsync(ImmediateFuture(2), tripled, CameraExecutors.direct()).get())
    }

    @Test fun startsUpdatesWithTheClientsOptions() {
        val client = object : LocationClient {
            override val locationOptions = "options"
            var started: Any? = null
            override fun startUpdates(options: Any?) { started = options }
        }
        // The success value is ignored; updates start with the client's own locationOptions.
        ResultDispatcher(22, client).onSuccess(null)
        assertEquals("options", client.started)
    }

    @Test fun imageReaderCountIsRaisedBeforeTheCallback() {
        var seen = -1
        val reader = object : PendingImageReader() { override fun onImageReady(reader: ImageReaderProxy) { seen = imageCount } }
        // seen is 1, which shows that imageCount was raised from 0 before onImageReady ran.
        ResultDispatcher(1, reader).onImageAvailable(cameraX { null })
        assertEquals(1, seen)
    }

    @Test fun acquiredImageOrCaptureFailure() {
        val events = mutableListOf<Any>()
        var pending: PendingCapture? = PendingCapture(7)
        val handler = object : ImageCaptureHandler {
            override val pendingRequest get() = pending
            override fun onImageAcquired(image: ImageProxy) { events += image }
            override fun onCaptureFailed(failure: CaptureFailure) { events += failure }
        }
        val dispatcher = ResultDispatcher(2, handler)
        val broken = IllegalStateException()
        val image = cameraX<ImageProxy> { null }
        // The image returned by the reader goes to onImageAcquired.
        dispatcher.onImageAvailable(cameraX { image })
        // A null image while request 7 is pending becomes a failure for request 7, with an
        // ImageAcquireException that has no cause.
        dispatcher.onImageAvailable(cameraX { null })
        // An acquire that throws gives the same kind of failure, with the thrown exception as the
        // ImageAcquireException's cause.
        dispatcher.onImageAvailable(cameraX { throw broken })
        pending = null
        // With no request pending, neither a null image nor a throw records an event, so only
        // three events exist.
        dispatcher.onImageAvailable(cameraX { null })
        dispatcher.onImageAvailable(cameraX { throw broken })
        assertSame(image, events.first())
        val failures = events.drop(1).map { it as CaptureFailure }
        assertEquals(listOf(7, 7), failures.map { it.requestId })
        assertTrue(failures.all { it.cause is ImageAcquireException })
        assertEquals(listOf(null, broken), failures.map { it.cause.cause })
    }

    @Test fun paymentResultIsPostedOnce() {
        val result = Recorder()
        val dispatcher = ResultDispatcher(0, PaymentBridge(result))
        // The result is posted to the main handler, so nothing arrives until the looper is idled.
        dispatcher.sendPaymentResult("ok", "r1", "10.00", "643", true)
        assertTrue(result.calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // A second send is expected to be dropped, which leaves a single map in result.calls.
        dispatcher.sendPaymentResult("again", null, null, null, false)
        shadowOf(Looper.getMainLooper()).idle()
        // The five arguments fill the map's keys, and the boolean becomes the "success" entry.
        val sent = mapOf("success" to true, "message" to "ok", "rrn" to "r1", "amount" to "10.00", "currencyCode" to "643")
        assertEquals(listOf(sent), result.calls)
    }

    @Test fun dartCreatedInstancesAreAddedOnce() {
        val api = ProxyApiDelegate(ProxyApiRegistrar())
        val reply = Recorder()
        // Kinds 27, 28 and 2 create a callback, a Range and a Size under identifiers 1, 2 and 3.
        // The bound 4294967297L is 2^32 + 1, and the expected Range(1, 5) shows it narrowed to the
        // Int 1.
        val messages = listOf(27 to listOf(1L), 28 to listOf(2L, 4294967297L, 5L), 2 to listOf(3L, 640L, 480L))
        // Every message is sent twice, so the second round collides with identifiers that already
        // exist.
        repeat(2) { for ((kind, message) in messages) ResultDispatcher(kind, api).onMessage(message, reply) }
        val instances = api.registrar.instanceManager.instances
        assertSame(api, (instances[1L] as ProxyCallback).api)
        assertEquals(Range(1, 5), instances[2L])
        assertEquals(Size(640, 480), instances[3L])
        // In the first round, each reply is a one-element list that holds null.
        assertEquals(List(3) { listOf(null) }, reply.calls.take(3))
        // In the second round, addInstance's require throws. Each reply is then the exception's
        // simple name, its toString, and a string with the cause and stack trace.
        for (error in reply.calls.drop(3).map { it as List<*> }) {
            assertEquals("IllegalArgumentException", error[0])
            assertTrue((error[1] as String).startsWith("java.lang.IllegalArgumentException: "))
            assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
        }
        // Three successes plus three errors.
        assertEquals(6, reply.calls.size)
    }

    @Test fun keyEventReplyTellsWhetherHandled() {
        val handled = mutableListOf<Boolean>()
        // The outer kind 18 reads "handled" from the reply JSON; the inner dispatcher wraps the
        // responder.
        val dispatcher = ResultDispatcher(18, ResultDispatcher(0, KeyEventResponder { handled += it }))
        dispatcher.reply(JSONObject("{\"handled\":true}"))
        // A null reply and an object without "handled" both give false; only one of the three
        // replies logs under KeyEventChannel.
        dispatcher.reply(null)
        dispatcher.reply(JSONObject("{}"))
        assertEquals(listOf(true, false, false), handled)
        assertEquals(1, tagLogs("KeyEventChannel").size)
    }

    @Test fun failedStrongReferenceRemovalIsLogged() {
        val dispatcher = ResultDispatcher(2, StrongReferenceRequest(9))
        // A one-element list means success and logs nothing. An error list or a reply that is not
        // a list each log the removal failure for identifier 9.
        dispatcher.reply(listOf(null))
        assertTrue(tagLogs("PigeonProxyApiRegistrar").isEmpty())
        dispatcher.reply(listOf("code", "message", null))
        dispatcher.reply("not a list")
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 9" }, tagLogs("PigeonProxyApiRegistrar"))
    }

    @Test fun encoderValueIsScaledByTheRatio() {
        fun scale(ratio: Rational?) = ResultDispatcher(0, VideoEncoderSettings(ratio)).map(1000L)
        // 1000 times 1/2 is 500, and 1000 times 2/3 is 666.67, which rounds to 667; a ratio of 1,
        // or null, leaves 1000.
        assertEquals(listOf(500L, 667L, 1000L, 1000L), listOf(Rational(1, 2), Rational(2, 3), Rational(1, 1), null).map(::scale))
    }
}
