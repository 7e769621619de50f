package support

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object CameraExecutors {
    // Daemon threads, so pending background work does not keep the JVM alive.
    private val backgroundExecutor: Executor = Executors.newCachedThreadPool { r ->
        Thread(r, "CameraX-background").apply { isDaemon = true }
    }

    @JvmStatic
    fun direct(): Executor = MoreExecutors.directExecutor()

    @JvmStatic
    fun background(): Executor = backgroundExecutor
}
