/*
 * A task that reports whether it succeeded and what its result is, with listeners for completion,
 * success or failure.
 */
package tasks

interface PendingTask {
    fun isSuccessful(): Boolean

    fun getResult(): Any?
}

interface TaskCompleteListener {
    fun onComplete(task: PendingTask)
}

interface TaskSuccessListener {
    fun onSuccess(o: Any?)
}

interface TaskFailureListener {
    fun onFailure(e: Exception)
}
