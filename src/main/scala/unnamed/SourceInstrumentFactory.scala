/*
 * Builds the instruments that read the conversation store. The list holds one, which lists the
 * caller's conversations as id and title pairs.
 */
package unnamed

import hefty.core.instrument.*
import io.circe.Json
import io.circe.syntax.*

/** Instruments over the conversation store. */
object SourceInstrumentFactory:
  def instruments(store: ConversationStore, embeddingService: Option[EmbeddingService]): List[Instrument] =
    List(new ActivitiesInstrument(store))

/** Lists the caller's conversations from the conversation store. */
class ActivitiesInstrument(store: ConversationStore) extends BasicInstrument(InstrumentNames.Activities,
    "Lists the caller's conversations with their ids and titles.", category = InstrumentCategory.Application):
  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    // Conversations are looked up by the caller's public key, so a call with no key gets a
    // NO_CALLER error rather than an empty list.
    context.publicKey match
      case None => InstrumentHelpers.error("NO_CALLER", "The call has no caller to list conversations for")
      case Some(key) =>
        InstrumentHelpers.success(store.listConversations(key).map(c =>
          Json.obj("id" -> c.id.asJson, "title" -> c.title.asJson)).asJson)
