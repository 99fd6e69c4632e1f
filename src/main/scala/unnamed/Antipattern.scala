/*
 * Defines a searchable antipattern record, its four-level severity scale, and the JSON codecs for
 * both. Decoding fills in omitted defaulted fields and reads severity without regard to case,
 * while encoding writes severity by its case name.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

import java.time.Instant

/** A practice to avoid, surfaced next to skills by search. */
final case class Antipattern(
  id: String,
  name: String,
  description: String,
  category: String,
  indicators: List[String],
  keywords: List[String],
  consequence: String,
  mitigation: String,
  severity: Severity,
  embedding: Option[Vector[Float]] = None,
  embeddingModel: Option[String] = None,
  scope: SkillScope = SkillScopes.Global,
  status: SkillStatus = SkillStatus.Active,
  createdAt: Instant,
  updatedAt: Instant,
  sourceLanguage: Option[String] = None
)

object Antipattern:
  given Encoder.AsObject[Antipattern] = Encoder.AsObject.derived
  /**
   * With Configuration.default.withDefaults, a JSON object may leave out embedding,
   * embeddingModel, scope, status or sourceLanguage and still decode, taking the defaults declared
   * above.
   */
  given Decoder[Antipattern] = ConfiguredDecoder.derived[Antipattern](using Configuration.default.withDefaults)

enum Severity:
  case Low, Medium, High, Critical

object Severity:
  given Encoder[Severity] = Encoder.encodeString.contramap(_.toString)
  /**
   * Matching ignores case, so "high" and "HIGH" both decode to High; any other string fails with
   * "Unknown severity '...'".
   */
  given Decoder[Severity] = Decoder.decodeString.emap(s => values.find(_.toString.equalsIgnoreCase(s)).toRight(s"Unknown severity '$s'"))
