package support

import messaging.ReplyCallback

/** The reply of an incoming message; `fetch` gives what the default attachCompleter kind waits for. */
interface MessageReply : ReplyCallback {
    fun fetch(): Any?
}
