/*
 * Builds CustomRole values and supplies a circe JSON encoder for them, derived from the case class
 * fields with default configuration.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

object CustomRoleCompanion {
  def create(id: String, name: String, description: String, config: CustomRoleConfig): CustomRole = {
    CustomRole(id = id, name = name, description = description, config = config)
  }

  given Encoder[CustomRole] = {
    import CustomRoleConfigCompanion.given
    given Configuration = Configuration.default

    ConfiguredEncoder.derived[CustomRole]
  }
}
