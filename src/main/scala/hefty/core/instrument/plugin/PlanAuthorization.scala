/*
 * Decides whether a plugin may be used: it accepts a matching or higher-ranked current plan or an
 * individual purchase, and otherwise returns an UNAUTHORIZED_PLAN error.
 */
package hefty.core.instrument.plugin

import hefty.core.instrument.InstrumentError
import unnamed.LicenseLevels

object PlanAuthorization:

  def check(
      currentPlan:  Option[String],
      purchased:    List[String],
      requiredPlans: Option[List[String]],
      pluginName:   String,
  ): Either[InstrumentError, Unit] =
    // A None plan list means no restriction, and because the checks run in order, the
    // requiredPlans.get calls below run only once it is a Some.
    if requiredPlans.isEmpty then Right(())
    else if currentPlan.exists(plan => requiredPlans.get.contains(plan)) then Right(())
    // A plan that ranks above one of the required plans is accepted as well.
    else if currentPlan.exists(plan => LicenseLevels.fromSlug(plan)
      .exists(level => requiredPlans.get.exists(required => LicenseLevels.isHigherThan(level, required)))) then
      Right(())
    else if purchased.contains(pluginName) then Right(())
    else
      // This is reached only when no plan qualifies and pluginName is absent from purchased; a
      // missing current plan is reported as none.
      Left(
      InstrumentError(
        "UNAUTHORIZED_PLAN",
        s"Plugin '$pluginName' requires one of the following plans: ${requiredPlans.get.mkString(", ")}. Current plan: ${currentPlan.getOrElse("none")}. You can also purchase this plugin individually.",
        None,
      ),
    )
