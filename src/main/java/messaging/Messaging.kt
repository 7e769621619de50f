/*
 * A handler for an incoming message together with its reply, and the reply callback itself.
 */
package messaging

import support.MessageReply

interface IncomingMessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}

interface ReplyCallback {
    fun reply(result: Any?)
}
