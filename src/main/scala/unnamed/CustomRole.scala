package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Instrument rules a custom role gives a USER in place of the global USER rules (see
 * RoleBasedInstrumentFilter). accessMode is "allowlist" or "denylist"; maxRiskLevel is a risk level
 * name. A field left out of the JSON takes the default of the USER role.
 */
case class CustomRoleConfig(
  allowedInstruments: Set[String] = Set.empty,
  allowedCategories: Set[String] = Set.empty,
  allowedOrigins: Set[String] = Set.empty,
  maxRiskLevel: String = "NetworkWrite",
  accessMode: String = "allowlist",
  deniedInstruments: Set[String] = Set.empty
)

object CustomRoleConfigCompanion {
  private given Configuration = Configuration.default.withDefaults

  given Encoder[CustomRoleConfig] = ConfiguredEncoder.derived

  given Decoder[CustomRoleConfig] = ConfiguredDecoder.derived
}

/** A named custom role that users point at through their customRoleId. */
case class CustomRole(id: String, name: String, description: String, config: CustomRoleConfig)
