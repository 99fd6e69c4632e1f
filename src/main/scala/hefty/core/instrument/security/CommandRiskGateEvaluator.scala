package hefty.core.instrument.security

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.RiskLevel
import io.circe.Json

/** Pure static max-risk gate evaluation for one command input.
  *
  * Command normalisation: the input's string value, trimmed; blank counts as absent.
  * Entry lookup: case-insensitive match of the command against the instrument's
  *               command risk levels.
  * Effective risk: matched entry if present, otherwise the instrument default.
  * An offender is reported when the effective risk is unknown or exceeds `maxAllowed`.
  */
object CommandRiskGateEvaluator {

  case class GateOffender(
    token: String,
    allowedCommands: List[String],
    effectiveRisk: Option[RiskLevel] = None
  )

  /**
   * Returns None when the command passes the gate, and the offender otherwise.
   */
  def evaluate(
    info: InstrumentInfo,
    input: Option[Json],
    maxAllowed: RiskLevel
  ): Option[GateOffender] = {
    val normalizedCommand = input
      .flatMap(_.asString)
      .map(_.trim)
      .filter(_.nonEmpty)

    val explicitEntry =
      normalizedCommand
        .flatMap { commandName =>
          // If several keys differ only in case, the first one found in iteration order wins.
          info.commandRiskLevels.find(_._1.equalsIgnoreCase(commandName))
        }

    // Right only when an entry matched. It carries the stored key's casing, not the input's.
    val source: Either[String, (String, String)] = (normalizedCommand, explicitEntry) match {
      case (Some(_), Some((command, raw))) => Right((command, raw))
      case _                               => Left("default")
    }
    val effectiveRisk: Option[RiskLevel] = source match {
      // An unparseable explicit entry gives None, so it is reported without falling back to the
      // instrument default.
      case Right((_, raw))=> RiskLevel.parseStrict(raw)
      case Left(_)        => info.riskLevel.flatMap(RiskLevel.parseStrict)
    }
    val maxRank = RiskLevel.rank(maxAllowed)
    // An unknown effective risk is treated as exceeding the ceiling
    val exceeds = effectiveRisk.fold(true)(effective => RiskLevel.rank(effective) > maxRank)
    if (!exceeds) {
      return None
    }

    val token = source match {
      case Right((command, _)) => s"${info.name}:$command"
      // The command was given but matched no entry. Input " Foo " on instrument "x" gives "x:Foo".
      case Left(_) if normalizedCommand.isDefined => s"${info.name}:${normalizedCommand.get}"
      case _                                => info.name
    }

    // Entries whose level fails to parse are left out. The list is sorted case-sensitively.
    val allowedCommands = normalizedCommand match {
      case None =>
        List.empty
      case Some(_) =>
        info.commandRiskLevels.toList.collect {
          case (command, raw) if RiskLevel.parseStrict(raw).exists(RiskLevel.rank(_) <= maxRank) => command
        }.sorted
    }

    Some(GateOffender(token = token, allowedCommands = allowedCommands, effectiveRisk = effectiveRisk))
  }
}
