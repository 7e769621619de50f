package capture

import camera.CaptureFailure
import camera.PendingCapture

interface ImageCaptureHandler {
    val pendingRequest: PendingCapture?

    fun onImageAcquired(image: Any)

    fun onCaptureFailed(failure: CaptureFailure)
}
