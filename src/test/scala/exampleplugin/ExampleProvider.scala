// Example plugin for tests and tries: one provider with one instrument. Tests pack these classes
// into a jar (hefty.core.instrument.plugin.ExamplePluginJar) whose META-INF/hefty-plugin.json names
// the isolation mode. The instrument upper-cases "text" and says which process and class loader
// run it; the plugin config key "instrument" renames it, and "second" names a second one.
package exampleplugin

import hefty.core.instrument.*
import hefty.core.instrument.plugin.{ InstrumentProvider, PluginContext }
import io.circe.Json

import scala.concurrent.{ ExecutionContext, Future }

class ExampleProvider extends InstrumentProvider:
  @volatile private var instrument: List[ShoutInstrument] = Nil

  def instruments: List[Instrument] = instrument

  def initialize(context: PluginContext): Unit =
    instrument = (context.config.getOrElse("instrument", "example_shout") :: context.config.get("second").toList)
      .map(ShoutInstrument(_, context.pluginId))

  def shutdown(): Unit = instrument = Nil

class ShoutInstrument(val name: String, pluginId: String) extends Instrument:
  val origin: InstrumentOrigin = InstrumentOrigin.Plugin(pluginId)
  val riskLevel: RiskLevel = RiskLevel.ReadOnly
  val metadata: InstrumentMetadata = InstrumentMetadata(name, InstrumentCategory.Application,
    "Upper-cases text", AccessMode.Shared, Platform.All,
    InstrumentHelpers.makeSchemaWithRequired(List("text"), "text" -> InstrumentHelpers.prop("string", "Text to shout")),
    Json.obj(), Nil, 5_000L, 10_000L)

  def invoke(input: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
    val text = input.hcursor.get[String]("text").getOrElse("")
    val hostLoader = getClass.getClassLoader eq ClassLoader.getSystemClassLoader
    Future.successful(InstrumentResult.stdio(
      s"${text.toUpperCase} pid=${ProcessHandle.current().pid()} hostLoader=$hostLoader"))

  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)
