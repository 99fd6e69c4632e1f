package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** A model a provider recommends: its name, download size, context window and capabilities (e.g. "Text", "Image"). */
final case class ModelInfo(name: String, size: String, context: String, capabilities: List[String])

object ModelInfo:
  given Encoder[ModelInfo] = ConfiguredEncoder.derived[ModelInfo](using Configuration.default)
