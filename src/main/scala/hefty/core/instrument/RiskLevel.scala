package hefty.core.instrument

import io.circe.*
import unnamed.EnumCodecs

/** Risk classification for instruments.
  *
  * Levels are ordered from lowest to highest risk.
  */
enum RiskLevel:
  /** No side effects - pure read operations.
    */
  case ReadOnly

  /** Network reads - external data access.
    */
  case NetworkRead

  /** Local filesystem writes.
    */
  case LocalWrite

  /** Local system commands.
    */
  case SystemExecute

  /** Network mutations - external state changes.
    */
  case NetworkWrite

  /** Irreversible or security-critical operations.
    */
  case Critical

object RiskLevel:
  given Encoder[RiskLevel] = EnumCodecs.encoder[RiskLevel]

  given Decoder[RiskLevel] = EnumCodecs.decoder[RiskLevel](RiskLevel.values, "risk level")

  extension (level: RiskLevel)
    /** Numeric rank for comparison operations. Higher values = higher risk.
      */
    def rank: Int = level match
      case ReadOnly => 0
      case NetworkRead => 1
      case LocalWrite => 2
      case SystemExecute => 3
      case NetworkWrite => 4
      case Critical => 5

  /** Parse a risk level from a string (case-insensitive).
    *
    * Returns None for unrecognized strings.
    *
    * @example
    * ```scala
    * RiskLevel.parseStrict("systemexecute") // Some(SystemExecute)
    * RiskLevel.parseStrict("unknown") // None
    * ```
    */
  def parseStrict(s: String): Option[RiskLevel] = s.toLowerCase match
    case "readonly" => Some(ReadOnly)
    case "networkread" => Some(NetworkRead)
    case "localwrite" => Some(LocalWrite)
    case "systemexecute" => Some(SystemExecute)
    case "networkwrite" => Some(NetworkWrite)
    case "critical" => Some(Critical)
    case _ => None

  /** Infer risk level from side effect keywords.
    *
    * Used to derive risk classification from instrument metadata. The precedence order (highest to lowest) is:
    *
    * 1. Security keywords ("wallet", "secrets") -> Critical
    * 2. Network keywords ("network") or Network category -> NetworkWrite
    * 3. Execution keywords ("process", "shell") or Shell category -> SystemExecute
    * 4. Empty keywords (no side effects) -> ReadOnly
    * 5. Default (has side effects, not network/execution) -> LocalWrite
    *
    * @param sideEffects List of side effect keywords
    * @param category Instrument category for additional context
    * @return Inferred risk level
    *
    * @example
    * ```scala
    * RiskLevel.fromSideEffects(List("network", "filesystem"), InstrumentCategory.Network) // NetworkWrite
    * RiskLevel.fromSideEffects(List.empty, InstrumentCategory.Filesystem) // ReadOnly
    * RiskLevel.fromSideEffects(List("wallet"), InstrumentCategory.Network) // Critical
    * ```
    */
  def fromSideEffects(sideEffects: List[String], category: InstrumentCategory): RiskLevel =
    // Check for highest risk keywords first
    if sideEffects.contains("wallet") || sideEffects.contains("secrets") then
      // Security keywords win over every later test, so List("wallet", "network") gives Critical,
      // not NetworkWrite.
      RiskLevel.Critical
    else if sideEffects.contains("network") || category == InstrumentCategory.Network then
      // The Network category alone is enough, so an empty side-effect list with that category
      // gives NetworkWrite.
      RiskLevel.NetworkWrite
    else if sideEffects.contains("process") || sideEffects.contains("shell") ||
      category == InstrumentCategory.Shell
    then
      RiskLevel.SystemExecute
    else if sideEffects.contains("filesystem") || category == InstrumentCategory.Filesystem then
      // The Filesystem category with no side effects stays ReadOnly. Any side effect, e.g.
      // List("filesystem"), makes it LocalWrite.
      if sideEffects.isEmpty then RiskLevel.ReadOnly else RiskLevel.LocalWrite
    else if sideEffects.isEmpty then
      RiskLevel.ReadOnly
    else
      // Side effects that match no known keyword or category, e.g. List("cache"), still give
      // LocalWrite.
      RiskLevel.LocalWrite
