/*
 * Pairs each reply shape with a decoder and a schema string: the schema is the text the model is
 * asked to follow, while the reply is read through the decoder. The two are kept apart, so a field
 * added to or removed from a case class has to be changed in its schema as well. Decoders fill any
 * field the model leaves out from the case-class default.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/** The JSON shapes the learn command asks the LLM for, as case classes and as JSON schemas. */
object ExtractionSchemas:
  /**
   * With defaults on, a field that is absent from the JSON takes its case-class default. For
   * example, {"name":"X"} decodes to CandidateEntity("X","Concept",Nil,Nil). Fields that have no
   * default (name, description, guidance) stay required.
   */
  private given Configuration = Configuration.default.withDefaults

  final case class CandidateEntity(
    name: String,
    entityType: String = "Concept",
    aliases: List[String] = List.empty,
    statements: List[StatementInput] = List.empty
  )

  final case class EntityExtraction(entities: List[CandidateEntity] = List.empty)

  final case class CandidateSkill(
    name: String,
    description: String,
    category: String = "general",
    triggerConditions: List[String] = List.empty,
    keywords: List[String] = List.empty,
    guidance: String,
    requiredInstruments: List[String] = List.empty
  )

  final case class CandidateSkillSet(skills: List[CandidateSkill] = List.empty)

  /**
   * Derived through the private Configuration given above, so these decoders use the defaults
   * rule.
   */
  given Decoder[CandidateEntity] = ConfiguredDecoder.derived
  given Decoder[EntityExtraction] = ConfiguredDecoder.derived
  given Decoder[CandidateSkill] = ConfiguredDecoder.derived
  given Decoder[CandidateSkillSet] = ConfiguredDecoder.derived

  /**
   * Spliced into both schemas for every list-of-strings field.
   */
  private val stringArray = """{"type":"array","items":{"type":"string"}}"""

  /**
   * Only the schema restricts entityType to four values; the decoder accepts any string.
   * stripMargin drops the bars, and replace joins the lines into one line of JSON.
   */
  val EntityExtractionSchema: String =
    s"""{"type":"object","required":["entities"],"properties":{"entities":{"type":"array","items":{
       |"type":"object","required":["name","entityType"],"properties":{
       |"name":{"type":"string"},
       |"entityType":{"type":"string","enum":["Person","Organization","Artifact","Concept"]},
       |"aliases":$stringArray,
       |"statements":{"type":"array","items":{"type":"object","required":["predicate","value"],
       |"properties":{"predicate":{"type":"string"},"value":{"type":"string"}}}}}}}}}""".stripMargin.replace("\n", "")

  /**
   * The required list names exactly the three CandidateSkill fields that have no default, so the
   * schema and the decoder agree on what must be present.
   */
  val CandidateSkillSetSchema: String =
    s"""{"type":"object","required":["skills"],"properties":{"skills":{"type":"array","items":{
       |"type":"object","required":["name","description","guidance"],"properties":{
       |"name":{"type":"string"},"description":{"type":"string"},"category":{"type":"string"},
       |"triggerConditions":$stringArray,"keywords":$stringArray,"guidance":{"type":"string"},
       |"requiredInstruments":$stringArray}}}}}""".stripMargin.replace("\n", "")
