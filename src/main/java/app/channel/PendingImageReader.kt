/*
 * A base class for image readers: a lock and an image count, alongside an abstract callback for a
 * ready image.
 */
package app.channel

import androidx.camera.core.impl.ImageReaderProxy

abstract class PendingImageReader {
    @JvmField val lock = Any()
    @JvmField var imageCount = 0

    abstract fun onImageReady(reader: ImageReaderProxy)
}
