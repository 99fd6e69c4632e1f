/*
 * Defines knowledge entities, their type enum and their statements, with circe codecs. The
 * decoders use withDefaults, so fields left out of the JSON take the case-class defaults.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

import java.time.Instant

/** A named thing the knowledge base holds facts (statements) about; stored in `knowledge_entities`. */
final case class Entity(
  id: String,
  version: Int,
  entityType: EntityType,
  name: String,
  aliases: List[String],
  statements: List[EntityStatement],
  embedding: Option[Vector[Float]],
  embeddingModel: Option[String],
  source: SkillSource,
  scope: SkillScope = SkillScopes.Global,
  status: SkillStatus,
  supersededBy: Option[String] = None,
  createdAt: Instant,
  updatedAt: Instant,
  usageCount: Int = 0,
  lastUsed: Option[Instant] = None,
  sourceActivityId: Option[String] = None,
  sourceLanguage: Option[String] = None
)

object Entity:
  given Encoder.AsObject[Entity] = Encoder.AsObject.derived
  /**
   * withDefaults lets stored JSON omit scope, supersededBy, usageCount and the other defaulted
   * fields. Fields without a default are still required.
   */
  given Decoder[Entity] = ConfiguredDecoder.derived[Entity](using Configuration.default.withDefaults)


enum EntityType:
  case Person, Organization, Artifact, Concept

object EntityType:
  /** Case-insensitive lookup of a type label. */
  def find(label: String): Option[EntityType] = values.find(_.toString.equalsIgnoreCase(label.trim))
  def label(entityType: EntityType): String = entityType.toString
  given Encoder[EntityType] = Encoder.encodeString.contramap(label)
  /**
   * An unknown label decodes as Concept instead of failing. For example, "Place" becomes Concept.
   */
  given Decoder[EntityType] = Decoder.decodeString.map(s => find(s).getOrElse(Concept))

/**
 * Alias for the companion object, so EntityTypes.label and EntityType.label name the same method.
 */
val EntityTypes: EntityType.type = EntityType

/** One fact about an entity, e.g. predicate "runs", value "containers". */
final case class EntityStatement(
  id: String,
  predicate: String,
  value: String,
  source: StatementSource,
  confidence: Option[Double]
)

object EntityStatement:
  given Encoder.AsObject[EntityStatement] = Encoder.AsObject.derived
  /**
   * Uses the same defaults configuration as Entity. confidence may be absent or null.
   */
  given Decoder[EntityStatement] = ConfiguredDecoder.derived[EntityStatement](using Configuration.default.withDefaults)
