/*
 * Tracks camera state: the open cameras by id, the cameras still releasing during a shutdown, and
 * the future and completer for that shutdown. It also defines records for a failed capture and a
 * pending capture, both keyed by request id.
 */
package camera

import androidx.camera.core.impl.CameraInternal
import futures.AdapterFuture
import futures.FutureCompleter

/** Open cameras by id, and those still releasing during a shutdown. */
class CameraRegistry {
    /**
     * Held while a released camera is removed from releasingCameras and while both deinit fields
     * are cleared.
     */
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, CameraInternal>()
    @JvmField val releasingCameras = HashSet<CameraInternal>()
    @JvmField var deinitFuture: AdapterFuture? = null
    @JvmField var deinitCompleter: FutureCompleter? = null
}

class CaptureFailure(@JvmField val requestId: Int, @JvmField val cause: Throwable)

class PendingCapture(@JvmField val requestId: Int)
