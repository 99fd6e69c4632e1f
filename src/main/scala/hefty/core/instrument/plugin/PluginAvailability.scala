package hefty.core.instrument.plugin

import io.circe.Json

import hefty.core.instrument.InstrumentHealth

// A plugin is offered only when its `required` configuration keys are
// supplied and its service answered the availability probe.
enum PluginAvailability:
  case Offered
  case Withheld(reason: String)

object PluginAvailability:

  /**
   * Degraded counts as responding, so only Unavailable yields false.
   */
  def isResponding(health: InstrumentHealth): Boolean = health match
    case InstrumentHealth.Healthy      => true
    case InstrumentHealth.Degraded(_)  => true // a degraded service still answers
    case InstrumentHealth.Unavailable(_) => false

  // Keys listed in the schema's `required` array that are absent or blank in
  // the supplied values.
  def missingRequiredKeys(schema: Json, values: Map[String, String]): List[String] =
    // Whitespace-only values count as missing.
    def supplied(key: String): Boolean = values.get(key).exists(v => !v.isBlank)
    // A missing or non-array `required` yields no missing keys; non-string entries are dropped.
    schema.hcursor.get[List[Json]]("required").getOrElse(Nil)
      .flatMap(_.asString).filterNot(supplied)

  def notConfiguredReason(pluginName: String, missingKeys: List[String]): String =
    val keys   = missingKeys.mkString(", ")
    // Keys a and b for plugin x give "hefty.plugins.x.a, hefty.plugins.x.b".
    val props  = missingKeys.map(k => s"hefty.plugins.$pluginName.$k").mkString(", ")
    s"Plugin '$pluginName' is not configured — required setting(s) missing or blank: " +
      s"$keys. Set them at $props."

  // Reasons reported for liveness failures.
  def probePendingReason(pluginName: String): String =
    s"Plugin '$pluginName' is not confirmed available yet — its service has not answered the availability probe."

  def notRespondingReason(pluginName: String, detail: Option[String]): String =
    // Some("timeout") appends " (timeout)"; None appends nothing.
    val suffix = detail.fold("")(d => s" ($d)")
    s"Plugin '$pluginName' is not responding — its service did not answer the availability probe$suffix."
