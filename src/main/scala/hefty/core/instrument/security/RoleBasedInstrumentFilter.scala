package hefty.core.instrument.security

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.security.RoleBasedInstrumentFilter.CommandCapabilityVerdict
import hefty.core.instrument.{Instrument, InstrumentOrigin, RiskLevel}
import unnamed.{CustomRoleConfig, UserRole}

/**
 * Role-based instrument visibility filter for non-admin/non-owner users.
 *
 * This filter controls which instruments appear in listInstruments (LLM discovery)
 * results for USER and GUEST roles, and answers direct invocation and per-command checks.
 *
 * USER role: allowlist of user-accessible instruments with risk level ceiling.
 * GUEST role: the configured guest allowlist with its own risk level ceiling.
 * OWNER/ADMIN: no restrictions.
 *
 * @param accessConfig Access configuration from config file
 */
class RoleBasedInstrumentFilter(val accessConfig: RoleBasedAccessConfig)
    extends LazyLogging {

  private val config: RoleBasedAccessConfig = accessConfig

  /**
   * Parsed once at construction, so an unrecognized value logs its warning once and that role runs
   * at ReadOnly for the filter's whole lifetime.
   */
  private val userMaxRisk: RiskLevel = parseRiskLevel(config.userMaxRiskLevel)
  private val guestMaxRisk: RiskLevel = parseRiskLevel(config.guestMaxRiskLevel)

  /** An unrecognized ceiling fails closed to ReadOnly; an unrecognized instrument risk to Critical. */
  private def parseRiskLevel(value: String, failClosed: RiskLevel = RiskLevel.ReadOnly): RiskLevel =
    // Matching is case-insensitive, so the config defaults "NetworkWrite" and "ReadOnly" hit the
    // "networkwrite" and "readonly" cases.
    value.toLowerCase match {
      case "read_only" | "readonly" | "safe" => RiskLevel.ReadOnly
      case "network_read" | "networkread"    => RiskLevel.NetworkRead
      case "local_write" | "localwrite" | "low"   => RiskLevel.LocalWrite
      case "system_execute" | "systemexecute" | "medium" => RiskLevel.SystemExecute
      case "network_write" | "networkwrite" | "high"   => RiskLevel.NetworkWrite
      case "critical"                         => RiskLevel.Critical
      case other =>
        logger.warn(
          s"Unknown risk level '$other'; failing closed to $failClosed")
        failClosed
    }

  private def originLabel(origin: InstrumentOrigin): String =
    RoleBasedInstrumentFilter.originLabel(origin)

  /**
   * Only the instrument's origin is normalized, e.g. "built_in" becomes "internal" before the set
   * lookup.
   */
  private def normalizeOrigin(value: String): String = value.toLowerCase match {
    case "builtin" | "built_in" | "base" => "internal"
    case "platform"                      => "platform_service"
    case other                           => other
  }

  private def isOriginAllowed(origin: Option[String], allowedOrigins: Set[String]): Boolean =
    // An empty set admits every instrument, even one with no origin; a non-empty set rejects a
    // missing origin.
    if (allowedOrigins.isEmpty) true else origin.exists(o => allowedOrigins.contains(normalizeOrigin(o)))

  private def isRiskAllowed(risk: RiskLevel, maxRisk: RiskLevel): Boolean =
    // Inclusive: a risk equal to the ceiling is allowed.
    if (risk.rank <= maxRisk.rank) true else false

  /**
   * Normalized metadata used to evaluate per-user allow/deny lists.
   *
   * @param riskLevel Instrument-level risk, checked against the ceiling when no
   *                  explicit instrument allowlist decides access.
   */
  private case class InstrumentRef(
    name: String,
    category: String,
    origin: Option[String],
    riskLevel: Option[RiskLevel])

  private object InstrumentRef {
    /**
     * Built from a live instrument, origin and risk are always present, so the origin rule and the
     * ceiling both apply.
     */
    def fromInstrument(i: Instrument): InstrumentRef = InstrumentRef(
      name = i.name,
      category = i.metadata.category.toString.toLowerCase,
      origin = Some(originLabel(i.origin)),
      riskLevel = Some(i.riskLevel)
    )

    /**
     * Catalog info may lack origin or risk. A missing risk passes the ceiling, and a missing
     * origin fails any non-empty origin rule. The risk string goes through the alias table in
     * parseRiskLevel; an unrecognized one counts as Critical.
     */
    def fromInfo(info: InstrumentInfo): InstrumentRef = InstrumentRef(
      name = info.name,
      category = info.category.toLowerCase,
      origin = info.origin,
      riskLevel = info.riskLevel.map(parseRiskLevel(_, RiskLevel.Critical))
    )
  }

  /** Reference for a directly named instrument; a missing category becomes the empty string. */
  private def refOf(
    name: String,
    instrumentRisk: RiskLevel,
    category: Option[String],
    origin: Option[String]
  ): InstrumentRef =
    // An empty category fails any non-empty category set, so a caller that omits the category is
    // refused when categories are restricted.
    InstrumentRef(name, category.fold("")(_.toLowerCase), origin, Some(instrumentRisk))

  /**
   * Normalized rule set used by the filtering helpers, built either from the
   * global [[RoleBasedAccessConfig]] or from a per-user [[CustomRoleConfig]]
   * (see [[resolveUserRules]] / [[resolveGuestRules]]).
   *
   * `accessMode` is "allowlist" or "denylist" (case-insensitive).
   */
  private case class InstrumentRules(
    allowedInstruments: Set[String],
    allowedCategories: Set[String],
    allowedOrigins: Set[String],
    maxRiskLevel: RiskLevel,
    accessMode: String,
    deniedInstruments: Set[String]) {

    /**
     * Any mode other than "denylist", including an unrecognized one, behaves as allowlist.
     */
    private val normalizedAccessMode: String = accessMode.toLowerCase

    /** Name, origin and category checks, without the risk ceiling. */
    def allowsExceptRisk(ref: InstrumentRef): Boolean =
      // In denylist mode allowedInstruments is ignored; the origin and category rules still apply.
      if (normalizedAccessMode == "denylist")
        !deniedInstruments.contains(ref.name) && isOriginAllowed(ref.origin, allowedOrigins) &&
          (allowedCategories.isEmpty || allowedCategories.contains(ref.category))
      else if (allowedInstruments.nonEmpty) allowedInstruments.contains(ref.name)
      else isOriginAllowed(ref.origin, allowedOrigins) &&
        (allowedCategories.isEmpty || allowedCategories.contains(ref.category))

    private def fallbackRiskWithinCeiling(ref: InstrumentRef): Boolean =
      // With forall, an instrument whose risk is missing counts as within the ceiling.
      ref.riskLevel.forall(isRiskAllowed(_, maxRiskLevel))

    /** An explicit instrument allowlist is decisive; otherwise the risk ceiling applies too. */
    def allows(ref: InstrumentRef): Boolean =
      // With allowlist {"fetch"} and ceiling ReadOnly, "fetch" at NetworkWrite is allowed. With an
      // empty allowlist the same instrument is refused.
      if (normalizedAccessMode != "denylist" && allowedInstruments.nonEmpty) allowsExceptRisk(ref)
      else allowsExceptRisk(ref) && fallbackRiskWithinCeiling(ref)
  }

  private def resolveUserRules(custom: Option[CustomRoleConfig]): InstrumentRules =
    custom match {
      case Some(c) =>
        InstrumentRules(
          allowedInstruments = c.allowedInstruments,
          allowedCategories = c.allowedCategories,
          allowedOrigins = c.allowedOrigins,
          maxRiskLevel = parseRiskLevel(c.maxRiskLevel),
          accessMode = c.accessMode,
          deniedInstruments = c.deniedInstruments
        )
      case None =>
        // Default USER role: empty allowlists = allow all within ceiling
        InstrumentRules(config.userAllowedInstruments, config.userAllowedCategories, config.userAllowedOrigins, userMaxRisk, "allowlist", Set.empty)
    }

  private def resolveGuestRules(): InstrumentRules =
    // Guests always use allowlist mode with no denylist, and a per-user custom config never
    // applies to them.
    InstrumentRules(config.guestAllowedInstruments, config.guestAllowedCategories, config.guestAllowedOrigins, guestMaxRisk, "allowlist", Set.empty)

  /**
   * True only when the set contains the **explicit Guest** marker.
   *
   * Non-guest callers get the USER rules.
   */
  private def isExplicitGuest(userRoles: Set[UserRole]): Boolean =
    // Checked before any custom config, so the Guest marker overrides a CustomRoleConfig. The
    // public methods test Owner/Admin first, so a set holding both Owner and Guest still gets full
    // access.
    userRoles.contains(UserRole.Guest)

  private def hasGuestAccess: Boolean =
    // Guest origins alone grant nothing. With no guest instruments or categories, every guest is
    // refused outright.
    config.guestAllowedInstruments.nonEmpty || config.guestAllowedCategories.nonEmpty

  /**
   * Per-caller rule resolution.
   *
   *   - When a `CustomRoleConfig` is provided, it takes precedence over the
   *     global config for the USER role (allowlist, denylist, risk ceiling).
   *   - With no custom config, the user falls back to the global USER rules.
   *   - Explicit guests get the configured GUEST allowlist and are denied
   *     entirely if no guest instruments or categories are configured.
   */
  private def rulesFor(
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig]
  ): Option[InstrumentRules] =
    if (isExplicitGuest(userRoles))
      if (hasGuestAccess) Some(resolveGuestRules()) else None
    else Some(resolveUserRules(customConfig))

  /** Fail closed: an unparseable declared level is treated as `Critical`. */
  private def parseDeclaredRisk(value: String): RiskLevel =
    // Uses RiskLevel.parseStrict rather than the alias table in parseRiskLevel.
    RiskLevel.parseStrict(value).getOrElse(RiskLevel.Critical)

  /** Risk of a dispatch value on an [[InstrumentInfo]] (catalog/dynamic instruments). */
  private def commandRisk(info: InstrumentInfo, value: String): RiskLevel =
    commandRisk(info.commandRiskLevels, CommandRiskResolver.resolve(info, value), value)

  /**
   * Risk of a dispatch value:
   *
   *   - an **explicitly declared** command (matched case-insensitively) resolves to its own
   *     `commandRiskLevels` entry;
   *   - an **undeclared** command resolves to `default`.
   */
  private def commandRisk(map: Map[String, String], default: RiskLevel, value: String): RiskLevel =
    // Case-insensitive. If two declared keys differ only in case, whichever the map yields first
    // wins.
    map.find(_._1.equalsIgnoreCase(value)) match {
      case Some((_, declared)) => parseDeclaredRisk(declared)
      case None                => default
    }

  /**
   * The declared per-command risk map in string form, for the discovery listing's
   * "reachable at your ceiling" check. May be empty.
   */
  private def declaredRiskLevels(instrument: Instrument): Map[String, String] =
    instrument.metadata.commandRiskLevels.map { case (k, v) => k -> v.toString }

  /**
   * Decides whether an instrument is discoverable (shown in `listInstruments`).
   * An instrument the rules allow outright is listed. Otherwise it is listed only when
   * it passes every check except the risk ceiling and has a declared command whose risk
   * fits the ceiling.
   */
  private def listingAllowed(
    rules: InstrumentRules,
    ref: InstrumentRef,
    declaredRisks: Map[String, String]
  ): Boolean = {
    if (rules.allows(ref)) true
    else if (rules.allowsExceptRisk(ref))
      // Ceiling ReadOnly, instrument NetworkWrite, declared {"read" -> "ReadOnly", "push" ->
      // "NetworkWrite"}: listed, because "read" fits. An empty declared map never lists an
      // instrument that is over the ceiling.
      declaredRisks.values.exists(risk => isRiskAllowed(parseDeclaredRisk(risk), rules.maxRiskLevel))
    else false
  }

  /**
   * Names of the declared commands whose risk fits `ceiling`. Sorted for a stable
   * result.
   */
  private def allowedCommandsUnder(map: Map[String, String], ceiling: RiskLevel): List[String] =
    map.toList.collect { case (n, r) if isRiskAllowed(parseDeclaredRisk(r), ceiling) => n }.sorted

  /**
   * Filters a discovery list of instruments to those the caller's roles are
   * allowed to see.
   *
   * - Disabled: returns the list unchanged.
   * - Owner/Admin: returns the list unchanged (full access).
   * - Explicit Guest with no guest allowlist configured: returns an empty list.
   * - Otherwise: applies per-user rules (from `customConfig` if present) or
   *   the global guest rules to an explicit Guest.
   */
  def filterInstruments(
    instruments: List[Instrument],
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None
  ): List[Instrument] = {
    // When filtering is disabled, the input list is returned unfiltered.
    if (!config.enabled) return instruments
    // Owner/admin bypass every layer.
    if (userRoles.contains(UserRole.Owner) || userRoles.contains(UserRole.Admin)) {
      instruments
    } else {
      rulesFor(userRoles, customConfig) match {
        case Some(rules) =>
          instruments.filter { i =>
            listingAllowed(rules, InstrumentRef.fromInstrument(i), declaredRiskLevels(i))
          }
        case None => List.empty // explicit guest without guest allowlist
      }
    }
  }

  /**
   * Restricts an instrument's `inputSchema` so its dispatch parameter's `enum` lists only the
   * commands whose risk fits `maxRisk`.
   *
   * The dispatch parameter is the first of [[RoleBasedInstrumentFilter.dispatchParamNames]]
   * present in `properties` with a non-empty string `enum`. A `default` pointing at a removed
   * command is dropped. Returns the info unchanged when there is no dispatch enum to mask or
   * nothing is removed.
   */
  private def maskDispatchEnum(info: InstrumentInfo, maxRisk: RiskLevel): InstrumentInfo =
    info.inputSchema match {
      case None => info
      case Some(schema) =>
        // Properties that are missing or not a JSON object decode to an empty map, so the info is
        // left unmasked.
        val props = schema.hcursor.downField("properties")
          .as[Map[String, io.circe.Json]].getOrElse(Map.empty)
        dispatchParam(props) match {
          case None => info
          case Some((paramName, paramSchema)) =>
            val allCmds = paramSchema.hcursor.downField("enum").as[List[String]].getOrElse(List.empty)
            // Each enum value is looked up case-insensitively in commandRiskLevels. Values with no
            // entry take the risk CommandRiskResolver resolves for this info.
            val allowed = allCmds.filter(c => isRiskAllowed(commandRisk(info, c), maxRisk))
            if (allowed.length == allCmds.length) info
            else {
              val allowedSet = allowed.toSet
              val removed = allCmds.filterNot(allowedSet.contains)
              logger.debug(s"Masked commands [${removed.mkString(", ")}] from instrument ${info.name} dispatch enum at ceiling ${maxRisk.toString}")
              // If the cursor path cannot be rebuilt, top is None and the info is returned
              // unmasked.
              schema.hcursor.downField("properties").downField(paramName)
                .set(maskedProperty(paramSchema, allowed))
                .top.fold(info)(j => info.copy(inputSchema = Some(j)))
            }
        }
    }

  /** First property that is a command-dispatch param with a non-empty string `enum`. */
  private def dispatchParam(props: Map[String, io.circe.Json]): Option[(String, io.circe.Json)] =
    // Order matters. When both "command" and "action" carry an enum, only "command" is masked.
    RoleBasedInstrumentFilter.dispatchParamNames
      .flatMap(name => props.get(name).map(name -> _))
      .find { case (_, p) => p.hcursor.downField("enum").as[List[String]].toOption.exists(_.nonEmpty) }

  /** Rewrite a dispatch property to only offer `allowed`, dropping a now-dangling default. */
  private def maskedProperty(paramSchema: io.circe.Json, allowed: List[String]): io.circe.Json = {
    import io.circe.Json
    val original = paramSchema.asObject.getOrElse(io.circe.JsonObject.empty)
    val allowedSet = allowed.toSet
    // An absent default counts as intact. A default that is not a string, or that names a removed
    // command, is dropped.
    val defaultIntact = original("default").forall(_.asString.exists(allowedSet.contains))
    val cleaned = if (defaultIntact) original else original.remove("default")
    val updated =
      // With enum [read, write], default "write" and only read under the ceiling, the result is
      // enum [read] with no default. When no command fits, the enum key is removed rather than
      // left empty; the property's other keys are kept.
      if (allowed.isEmpty) cleaned.remove("enum")
      else cleaned.add("enum", Json.fromValues(allowed.map(Json.fromString)))
    Json.fromJsonObject(updated)
  }

  /**
   * Same filtering as [[filterInstruments]] but for the LLM-facing
   * [[InstrumentInfo]] listing.
   *
   * Also masks each survivor's dispatch-parameter `enum` so only the commands within the
   * caller's ceiling are offered.
   */
  def filterInstrumentInfo(
    instruments: List[InstrumentInfo],
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None
  ): List[InstrumentInfo] = {
    if (!config.enabled) return instruments
    if (userRoles.contains(UserRole.Owner) || userRoles.contains(UserRole.Admin)) {
      instruments
    } else {
      rulesFor(userRoles, customConfig) match {
        case Some(rules) =>
          instruments.collect {
            // Listing uses the full rules, but masking always uses the ceiling. An allowlisted
            // instrument above the ceiling therefore still loses its over-ceiling commands from
            // the enum.
            case info if listingAllowed(rules, InstrumentRef.fromInfo(info), info.commandRiskLevels) =>
              maskDispatchEnum(info, rules.maxRiskLevel)
          }
        case None => List.empty
      }
    }
  }

  /**
   * Wraps a raw listing function so that, each time it is invoked, it yields only the
   * instruments visible to the supplied roles (see [[filterInstrumentInfo]]).
   */
  def maskedPromptInstruments(
    rawListing: () => List[InstrumentInfo],
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None
  ): () => List[InstrumentInfo] =
    () => filterInstrumentInfo(rawListing(), userRoles, customConfig)

  /**
   * Backend-side guard for direct invocations that bypass the discovery filter.
   * Returns `true` iff the applicable rules permit the instrument.
   *
   * The instrument's `category` and `origin` are passed in by the caller so the
   * category and origin rules can be applied.
   */
  def isInstrumentAllowed(
    name: String,
    instrumentRisk: RiskLevel,
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None,
    category: Option[String] = None,
    origin: Option[String] = None
  ): Boolean = {
    if (!config.enabled) return true
    if (userRoles.contains(UserRole.Owner) || userRoles.contains(UserRole.Admin)) {
      true
    } else {
      // Uses allows, not listingAllowed. Without a decisive instrument allowlist, an instrument
      // above the ceiling is refused even if one of its commands would fit. An explicit guest
      // without guest access gets false.
      rulesFor(userRoles, customConfig).exists { rules =>
        rules.allows(refOf(name, instrumentRisk, category, origin))
      }
    }
  }

  /**
   * Access verdict for a single command token of an instrument. The command is resolved
   * to its declared risk via `commandRiskLevels` (falling back to `instrumentRisk` for
   * undeclared commands) before the ceiling check. The verdict carries the caller's
   * ceiling, the resolved command risk, the `instrument:command` token and the declared
   * commands allowed under the ceiling.
   *
   * @param instrumentRisk Instrument-level risk (fallback for undeclared commands)
   * @param commandRiskLevels The instrument's declared per-command risk map
   */
  def commandCapabilityVerdict(
    instrumentName: String,
    command: Option[String],
    instrumentRisk: RiskLevel,
    commandRiskLevels: Map[String, String],
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None,
    category: Option[String] = None,
    origin: Option[String] = None
  ): CommandCapabilityVerdict = {
    // Pass-through only forces allowed to true. Rules are still resolved so the verdict can report
    // a ceiling, and a set holding Owner and Guest reports the guest ceiling.
    val passThrough =
      !config.enabled ||
        (userRoles.contains(UserRole.Owner) || userRoles.contains(UserRole.Admin))

    // A blank or whitespace-only command counts as absent, and the check uses the instrument risk.
    val trimmed = command.map(_.trim).filter(_.nonEmpty)
    val declaredCommand = trimmed.flatMap(c =>
      commandRiskLevels.find { case (declared, _) => declared.equalsIgnoreCase(c) })
    val resolvedLevel = trimmed.map(cmd => commandRisk(commandRiskLevels, instrumentRisk, cmd))
      .getOrElse(instrumentRisk)
    val token = (trimmed, declaredCommand) match {
      // The token carries the declared spelling: command " READ " against declared key "read" on
      // instrument "files" gives "files:read".
      case (Some(cmd), Some((canonical, _))) => s"$instrumentName:$canonical"
      case (Some(cmd), None)                 => s"$instrumentName:$cmd"
      case (None, _)                         => instrumentName
    }

    rulesFor(userRoles, customConfig) match {
      case Some(rules) =>
        val ref = refOf(instrumentName, instrumentRisk, category, origin)
        val reachable = isRiskAllowed(resolvedLevel, rules.maxRiskLevel)
        // Unlike allows, an explicit instrument allowlist does not bypass the ceiling here. The
        // resolved command risk must always fit.
        val allowed = passThrough || (rules.allowsExceptRisk(ref) && reachable)
        CommandCapabilityVerdict(
          allowed = allowed,
          ceiling = rules.maxRiskLevel,
          resolvedLevel = resolvedLevel,
          token = token,
          allowedCommands = allowedCommandsUnder(commandRiskLevels, rules.maxRiskLevel)
        )
      case None =>
        // Explicit guest with no allowlist configured: nothing is reachable; report the
        // guest baseline.
        CommandCapabilityVerdict(passThrough, guestMaxRisk, resolvedLevel, token, List.empty)
    }
  }

  /**
   * Discovery-listing verdict: `allowed` answers "may I see this instrument at all"
   * ([[listingAllowed]]); `resolvedLevel` is the instrument-level risk; `allowedCommands`
   * are the declared commands allowed under the ceiling.
   */
  def instrumentVisibilityVerdict(
    instrumentName: String,
    instrumentRisk: RiskLevel,
    commandRiskLevels: Map[String, String],
    userRoles: Set[UserRole],
    customConfig: Option[CustomRoleConfig] = None,
    category: Option[String] = None,
    origin: Option[String] = None
  ): CommandCapabilityVerdict = {
    val passThrough =
      !config.enabled ||
        (userRoles.contains(UserRole.Owner) || userRoles.contains(UserRole.Admin))

    rulesFor(userRoles, customConfig) match {
      case Some(rules) =>
        val ref = refOf(instrumentName, instrumentRisk, category, origin)
        CommandCapabilityVerdict(
          allowed = passThrough || listingAllowed(rules, ref, commandRiskLevels),
          ceiling = rules.maxRiskLevel,
          resolvedLevel = instrumentRisk,
          token = instrumentName,
          allowedCommands = allowedCommandsUnder(commandRiskLevels, rules.maxRiskLevel)
        )
      case None =>
        // An explicit guest without guest access reports the guest ceiling and no commands, as
        // commandCapabilityVerdict does.
        CommandCapabilityVerdict(passThrough, guestMaxRisk, instrumentRisk, instrumentName, List.empty)
    }
  }

}

object RoleBasedInstrumentFilter {

  /**
   * Structured capability verdict for an instrument or command token: whether it is
   * allowed, the caller's effective ceiling, the resolved risk level, the token checked,
   * and the declared commands allowed at that ceiling.
   */
  final case class CommandCapabilityVerdict(
    allowed: Boolean,
    ceiling: RiskLevel,
    resolvedLevel: RiskLevel,
    token: String,
    allowedCommands: List[String])

  /** Conventional parameter names that dispatch among an instrument's commands. */
  val dispatchParamNames: List[String] = List("command", "action", "mode", "operation")

  /** Stable label for an [[InstrumentOrigin]], as used by the origin rules. */
  private[instrument] def originLabel(origin: InstrumentOrigin): String = origin match {
    // These labels are the vocabulary that origin sets are matched against, and the targets
    // normalizeOrigin maps aliases onto.
    case InstrumentOrigin.Internal        => "internal"
    case _: InstrumentOrigin.Plugin       => "plugin"
    case _: InstrumentOrigin.Dynamic      => "dynamic"
    case _: InstrumentOrigin.PlatformService => "platform_service"
  }

  def fromConfig(config: Config): RoleBasedInstrumentFilter =
    new RoleBasedInstrumentFilter(RoleBasedAccessConfig.from(config))

  def default: RoleBasedInstrumentFilter =
    new RoleBasedInstrumentFilter(RoleBasedAccessConfig.default)
}
