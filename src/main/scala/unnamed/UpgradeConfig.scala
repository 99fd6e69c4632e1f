package unnamed

import io.circe.Decoder

/** Settings read from upgrade.json; none is named, so any JSON object decodes. */
final case class UpgradeConfig()

object UpgradeConfig:
  val defaults: UpgradeConfig = UpgradeConfig()
  given Decoder[UpgradeConfig] = Decoder.decodeJsonObject.map(_ => UpgradeConfig())
