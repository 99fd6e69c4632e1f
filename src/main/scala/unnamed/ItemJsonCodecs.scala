package unnamed

import io.circe.Json
import io.circe.syntax.*
import unnamed.KnowledgeResolver.KnowledgeKinds.*

/**
 * JSON of single knowledge items as they travel in a transfer bundle: the record's fields plus a
 * "knowledgeType" (skill, antipattern, entity). Embeddings are left out; the importing side embeds
 * with its own model.
 */
object ItemJsonCodecs:

  def encode(skill: Skill): Json = tagged(skill.asJson, "skill")
  def encode(antipattern: Antipattern): Json = tagged(antipattern.asJson, "antipattern")
  def encode(entity: Entity): Json = tagged(entity.asJson, "entity")

  def decode(json: Json): Either[String, KnowledgeResolver.KnowledgeNode] =
    json.hcursor.get[String]("knowledgeType") match
      case Right("skill") => json.as[Skill].map(SkillItem(_)).left.map(_.getMessage)
      case Right("antipattern") => json.as[Antipattern].map(AntipatternItem(_)).left.map(_.getMessage)
      case Right("entity") => json.as[Entity].map(EntityItem(_)).left.map(_.getMessage)
      case Right(other) => Left(s"Unknown knowledgeType '$other'")
      case Left(_) => Left("Item has no knowledgeType")

  private def tagged(json: Json, knowledgeType: String): Json =
    json.mapObject(_.remove("embedding").add("knowledgeType", knowledgeType.asJson))
