/*
 * Immutable ActivityEvent pairing a response string with an external thread ID and a conversation
 * ID.
 */
package unnamed

case class ActivityCompleted(
    externalThreadId: String,
    response: String,
    conversationId: String) extends ActivityEvent
