package hefty.core.instrument.security

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.RiskLevel

object CommandRiskResolver:

  def resolve(info: InstrumentInfo, domain: String): RiskLevel =
    info.commandRiskLevels.get(domain) match
      // An unparseable per-domain level becomes ReadOnly without falling back to info.riskLevel.
      case Some(level) => RiskLevel.parseStrict(level).getOrElse(RiskLevel.ReadOnly)
      case None =>
        info.riskLevel.flatMap(RiskLevel.parseStrict).getOrElse(RiskLevel.ReadOnly)
