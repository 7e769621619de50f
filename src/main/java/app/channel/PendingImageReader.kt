package app.channel

import androidx.camera.core.impl.n0_2

abstract class PendingImageReader {
    @JvmField val lock = Any()
    @JvmField var imageCount = 0

    abstract fun onImageReady(reader: n0_2)
}
