package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** A configured model (text or embedding) and whether the model host has it. */
final case class ModelConfig(name: String, available: Boolean)

object ModelConfig:
  given Encoder[ModelConfig] = ConfiguredEncoder.derived[ModelConfig](using Configuration.default)
