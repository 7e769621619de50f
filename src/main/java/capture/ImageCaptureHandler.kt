/*
 * Receives the outcome of an image capture: either an acquired image, or a failure for the pending
 * request.
 */
package capture

import androidx.camera.core.ImageProxy
import camera.CaptureFailure
import camera.PendingCapture

interface ImageCaptureHandler {
    val pendingRequest: PendingCapture?

    fun onImageAcquired(image: ImageProxy)

    fun onCaptureFailed(failure: CaptureFailure)
}
