package audio

import java.util.concurrent.Executor

interface AudioInput {
    /** The input's own executor; release runs on it. */
    val executor: Executor

    fun release()
}
