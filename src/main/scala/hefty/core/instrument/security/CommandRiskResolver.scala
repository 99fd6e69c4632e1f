package hefty.core.instrument.security

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.RiskLevel

object CommandRiskResolver:

  def resolve(info: InstrumentInfo, command: String): RiskLevel =
    info.commandRiskLevels.get(command) match
      // An unparseable level fails closed to Critical; an unparseable per-command level does not
      // fall back to info.riskLevel. Only a missing instrument level gives ReadOnly.
      case Some(level) => RiskLevel.parseStrict(level).getOrElse(RiskLevel.Critical)
      case None =>
        info.riskLevel.fold(RiskLevel.ReadOnly)(RiskLevel.parseStrict(_).getOrElse(RiskLevel.Critical))
