package hefty.core.instrument.security

import com.typesafe.config.{Config, ConfigException}

/**
 * Configuration for role-based instrument access control.
 *
 * Filters instrument discovery (listInstruments) and invocation based on the
 * caller's role. USER and GUEST roles see only instruments they are allowed to
 * use, with risk level ceilings. OWNER and ADMIN roles have no restrictions.
 *
 * @param enabled Whether role-based instrument filtering is enabled
 * @param userAllowedInstruments Instruments allowed for USER role (allowlist).
 *   Empty = allow all instruments (subject to risk ceiling).
 * @param guestAllowedInstruments Instruments allowed for GUEST role (allowlist).
 *   Empty together with empty `guestAllowedCategories` = no instruments visible to guests.
 * @param userAllowedCategories Categories allowed for USER role. Empty = all categories.
 * @param guestAllowedCategories Categories allowed for GUEST role. Empty = all categories.
 * @param userMaxRiskLevel Maximum risk level for USER role instruments.
 *   Default: NetworkWrite.
 * @param guestMaxRiskLevel Maximum risk level for GUEST role instruments.
 *   Default: ReadOnly.
 * @param userAllowedOrigins Origins allowed for USER role (`"internal"`, `"plugin"`,
 *   `"dynamic"`, `"platform_service"`). `"builtin"` / `"platform"` are normalized
 *   to their canonical labels. Empty = no origin restriction.
 * @param guestAllowedOrigins Origins allowed for GUEST role. Same vocabulary as
 *   `userAllowedOrigins`. Empty = no origin restriction.
 */
final case class RoleBasedAccessConfig(
  enabled: Boolean = true,
  userAllowedInstruments: Set[String] = Set.empty,
  guestAllowedInstruments: Set[String] = Set.empty,
  userAllowedCategories: Set[String] = Set.empty,
  guestAllowedCategories: Set[String] = Set.empty,
  userMaxRiskLevel: String = "NetworkWrite",
  guestMaxRiskLevel: String = "ReadOnly",
  userAllowedOrigins: Set[String] = Set.empty,
  guestAllowedOrigins: Set[String] = Set.empty
)

object RoleBasedAccessConfig {

  /**
   * With all defaults, filtering is on and users are unrestricted up to NetworkWrite. Guests are
   * refused because their lists are empty.
   */
  val default: RoleBasedAccessConfig = RoleBasedAccessConfig()

  def from(config: Config): RoleBasedAccessConfig = {
    // A missing key and a value that is not a string list both throw ConfigException and read as
    // empty. For the USER lists, empty means no restriction.
    def getStringListOpt(config: Config, key: String): Set[String] =
      try {
        import scala.jdk.CollectionConverters._
        config.getStringList(key).asScala.toSet
      } catch {
        case _: ConfigException => Set.empty
      }

    // The keys enabled, user-max-risk-level and guest-max-risk-level are required. If any is
    // missing or mistyped, or the section is absent, the whole section is discarded and default is
    // used, lists included.
    try {
      val accessConf = config.getConfig("hefty.instruments.access")
      RoleBasedAccessConfig(
        enabled = accessConf.getBoolean("enabled"),
        userAllowedInstruments = getStringListOpt(accessConf, "user-allowed-instruments"),
        guestAllowedInstruments = getStringListOpt(accessConf, "guest-allowed-instruments"),
        userAllowedCategories = getStringListOpt(accessConf, "user-allowed-categories"),
        guestAllowedCategories = getStringListOpt(accessConf, "guest-allowed-categories"),
        userMaxRiskLevel = accessConf.getString("user-max-risk-level"),
        guestMaxRiskLevel = accessConf.getString("guest-max-risk-level"),
        userAllowedOrigins = getStringListOpt(accessConf, "user-allowed-origins"),
        guestAllowedOrigins = getStringListOpt(accessConf, "guest-allowed-origins")
      )
    } catch {
      case _: ConfigException => default
    }
  }
}
