package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import java.time.Instant

/** Where an activity stands; Streaming is the reasoning phase. */
enum ActivityStatus:
  case Processing, Streaming, Completed, Failed

object ActivityStatus:
  given Encoder[ActivityStatus] = EnumCodecs.encoder
  given Decoder[ActivityStatus] = EnumCodecs.decoder

/** A file sent with a message: by path on this machine, or inline as base64. */
final case class ActivityAttachment(mediaType: String, sourcePath: Option[String] = None, base64Data: Option[String] = None)

object ActivityAttachment:
  given Encoder[ActivityAttachment] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[ActivityAttachment] = ConfiguredDecoder.derived(using Configuration.default.withDefaults)

/** What the user sent. */
final case class ActivityInput(rawText: Option[String], attachments: List[ActivityAttachment] = List.empty)

object ActivityInput:
  given Encoder[ActivityInput] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[ActivityInput] = ConfiguredDecoder.derived(using Configuration.default.withDefaults)

/** One skill or antipattern found for an activity. */
final case class EnrichmentItem(id: String, name: String, guidance: String, score: Double)

object EnrichmentItem:
  given Encoder[EnrichmentItem] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[EnrichmentItem] = ConfiguredDecoder.derived(using Configuration.default)

/** Skills and antipatterns matched to an activity's request. */
final case class Enrichment(matchedSkills: List[EnrichmentItem], matchedAntipatterns: List[EnrichmentItem])

object Enrichment:
  val empty: Enrichment = Enrichment(List.empty, List.empty)
  given Encoder[Enrichment] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[Enrichment] = ConfiguredDecoder.derived(using Configuration.default)

/** One request of a conversation and everything its run produced. */
final case class Activity(
  id: String,
  conversationId: String,
  input: ActivityInput,
  enrichment: Option[Enrichment],
  conversationContext: Option[String],
  reasoningLoops: List[LoopRecord],
  response: Option[String],
  status: ActivityStatus,
  createdAt: Instant,
  completedAt: Option[Instant],
  usageStats: Option[TokenUsage],
  truncated: Boolean,
  finishReason: Option[String]
)

object Activity:
  given Encoder[Activity] = ConfiguredEncoder.derived(using Configuration.default)

/** The channel a conversation comes through when it is not the app itself (a bridge). */
final case class ConversationSource(channelType: String)

object ConversationSource:
  given Encoder[ConversationSource] = ConfiguredEncoder.derived(using Configuration.default)

final case class ConversationRecord(
  id: String,
  publicKey: String,
  sessionId: String,
  title: String,
  source: Option[ConversationSource],
  status: ConversationStatus,
  usageStats: TokenUsage,
  createdAt: Instant,
  updatedAt: Instant
)

object ConversationRecord:
  given Encoder[ConversationRecord] = ConfiguredEncoder.derived(using Configuration.default)

/** Opaque limit handed from the activity start to the reasoning context. */
final case class DraftLimit(value: String)
