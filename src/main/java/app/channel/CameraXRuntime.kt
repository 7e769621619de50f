/*
 * Pairs a camera registry with the executor it runs on, and defines the exception raised when an
 * image can't be acquired.
 */
package app.channel

import camera.CameraRegistry
import java.util.concurrent.Executor

class CameraXRuntime(@JvmField val cameraRegistry: CameraRegistry, @JvmField val executor: Executor)

class ImageAcquireException(message: String, cause: Throwable?) : Exception(message, cause)
