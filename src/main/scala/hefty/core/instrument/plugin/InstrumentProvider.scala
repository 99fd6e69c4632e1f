/*
 * Contract for supplying instruments: it is set up with a plugin context and stopped by shutdown,
 * and its config schema, config-update and availability-probe hooks default to None.
 */
package hefty.core.instrument.plugin

import io.circe.Json
import hefty.core.instrument.Instrument

trait InstrumentProvider:
  def instruments: List[Instrument]
  def initialize(context: PluginContext): Unit
  def shutdown(): Unit
  def configSchema: Option[Json] = None
  def onConfigUpdated(config: Map[String, String]): Option[List[Instrument]] = None
  def availabilityProbe: Option[() => scala.concurrent.Future[hefty.core.instrument.InstrumentHealth]] = None
