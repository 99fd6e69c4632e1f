package unnamed

import io.circe.Json
import io.circe.syntax.*
import compiletime.asMatchable
import unnamed.KnowledgeResolver.KnowledgeNode
import unnamed.KnowledgeResolver.KnowledgeKinds.*

/**
 * JSON conversion for [[KnowledgeNode]]. Skills, antipatterns and entities
 * are encoded through [[ItemJsonCodecs]] and the `scope` field is dropped
 * from the result; decoding delegates to [[ItemJsonCodecs]].
 */
object StateJsonCodec:

  def toJson(s: KnowledgeNode): Json = {
    val encoded = s match
      case sk: SkillItem =>
        ItemJsonCodecs.encode(sk.skill)
      case ap: AntipatternItem =>
        ItemJsonCodecs.encode(ap.antipattern)
      // The entityType label is added after the entity codec runs, so it replaces any entityType
      // key that codec already wrote.
      case c: EntityItem =>
        // Entities additionally carry their entity type label.
        ItemJsonCodecs
          .encode(c.entity)
          .mapObject(_.add("entityType", EntityTypes.label(c.entity.entityType).asJson))

    // Drop the `scope` field from the encoded object.
    encoded.mapObject(_.remove("scope"))
  }

  /**
   * JSON produced by toJson carries no scope field, so an item's original scope cannot be
   * recovered from it.
   */
  def fromJson(json: Json): Either[String, KnowledgeNode] =
    ItemJsonCodecs.decode(json)
