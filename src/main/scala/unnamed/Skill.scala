package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

import java.time.Instant

/** A learned or user-stored skill, one row of the `skills` table. */
final case class Skill(
  id: String,
  version: Int,
  name: String,
  description: String,
  category: String,
  modelTags: List[ModelTag],
  source: SkillSource,
  createdAt: Instant,
  updatedAt: Instant,
  triggerConditions: List[String],
  keywords: List[String],
  requiredInstruments: List[String],
  embedding: Option[Vector[Float]],
  embeddingModel: Option[String],
  guidance: String,
  examples: List[SkillExample],
  effectivenessScore: Float,
  status: SkillStatus,
  supersededBy: Option[String],
  scope: SkillScope = SkillScopes.Global,
  usageCount: Int = 0,
  lastUsed: Option[Instant] = None,
  sourceActivityId: Option[String] = None,
  sourceLanguage: Option[String] = None
)

object Skill:
  given Encoder.AsObject[Skill] = Encoder.AsObject.derived
  // Missing fields take their defaults, so a bundle item without scope still decodes.
  given Decoder[Skill] = ConfiguredDecoder.derived[Skill](using Configuration.default.withDefaults)


/** Lifecycle status shared by skills, entities and antipatterns; stored as its name. */
enum SkillStatus:
  case Active, Superseded

object SkillStatus:
  given Encoder[SkillStatus] = Encoder.encodeString.contramap(_.toString)
  given Decoder[SkillStatus] = Decoder.decodeString.emap(s => SkillStatus.values.find(_.toString == s).toRight(s"Unknown status '$s'"))

/** Visibility scope, stored as a type column ("global") and an optional id column. */
final case class SkillScope(scopeType: String, scopeId: Option[String])

object SkillScope:
  given Encoder.AsObject[SkillScope] = Encoder.AsObject.derived
  given Decoder[SkillScope] = Decoder.derived

object SkillScopes:
  val Global: SkillScope = SkillScope("global", None)
  def split(scope: SkillScope): (String, Option[String]) = (scope.scopeType, scope.scopeId)
  def from(scopeType: String, scopeId: Option[String]): SkillScope = SkillScope(scopeType, scopeId)

enum SourceType:
  case Derived, User

val SourceTypes: SourceType.type = SourceType

/** Where a record came from: derived from an activity, or stored by the user. */
enum SkillSource:
  case Derived(ref: String)
  case User(ref: String)

  def sourceType: SourceType = this match
    case Derived(_) => SourceType.Derived
    case User(_) => SourceType.User

object SkillSource:
  given Encoder.AsObject[SkillSource] = Encoder.AsObject.derived
  given Decoder[SkillSource] = Decoder.derived

object SourceRefFactory:
  def fromSource(ref: String): SkillSource = SkillSource.Derived(ref)
  def fromUserSource(ref: String): SkillSource = SkillSource.User(ref)

final case class ModelTag(model: String)

object ModelTag:
  given Encoder.AsObject[ModelTag] = Encoder.AsObject.derived
  given Decoder[ModelTag] = Decoder.derived

final case class SkillExample(input: String, output: String)

object SkillExample:
  given Encoder.AsObject[SkillExample] = Encoder.AsObject.derived
  given Decoder[SkillExample] = Decoder.derived

/** A synthesized skill before deduplication and persistence. */
final case class SkillCandidate(
  name: String,
  description: String,
  category: String,
  triggerConditions: List[String],
  keywords: List[String],
  guidance: String,
  requiredInstruments: List[String],
  sourceLanguage: Option[String]
)

type SkillDraft = SkillCandidate
val SkillDraft: SkillCandidate.type = SkillCandidate
