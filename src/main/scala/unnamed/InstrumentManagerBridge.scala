/*
 * Reads the instrument catalog afresh on each run and dispatches on command. describe shows
 * parameter descriptions in the agent's language when the instrument has them. Failures come back
 * as instrument error results, not exceptions.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.*
import io.circe.Json

/** The "instruments" instrument: lets the agent list the instruments and read one's parameters. */
class InstrumentManagerBridge(im: InstrumentManager) extends BasicInstrument(InstrumentNames.Instruments,
    "Lists the available instruments, or describes one instrument's parameters.",
    InstrumentHelpers.makeSchemaWithRequired(List("command"),
      "command" -> InstrumentHelpers.enumProp(List("list", "describe"), "list all instruments or describe one"),
      "name" -> InstrumentHelpers.prop("string", "Instrument to describe (for describe)"))):

  protected def run(input: Json, context: InvocationContext): InstrumentResult =
    val catalog = im.instrumentCatalog()
    // A missing command reads as "" and is reported as Unknown command ''.
    input.hcursor.get[String]("command").getOrElse("") match
      case "list" =>
        // Prints one line per instrument. A missing risk level leaves empty parentheses, e.g.
        // "search (): Finds text".
        InstrumentResult.stdio(catalog.map(i => s"${i.name} (${i.riskLevel.getOrElse("")}): ${i.description}").mkString("\n"))
      case "describe" =>
        // A missing name reads as "". Lookup is an exact match on the name.
        val name = input.hcursor.get[String]("name").getOrElse("")
        catalog.find(_.name == name) match
          case None => InstrumentHelpers.error("UNKNOWN_INSTRUMENT", s"No instrument named '$name'")
          case Some(info) => InstrumentResult.stdio(describe(info, context.agentLanguage))
      case other => InstrumentHelpers.error("INVALID_COMMAND", s"Unknown command '$other'. Valid commands: list, describe.")

  private def describe(info: InstrumentInfo, language: Option[String]): String =
    // With no agent language, or no descriptions for it, the map is empty. An instrument without
    // an input schema is shown with "no parameters".
    val prose = language.flatMap(info.localizedParamDescriptions.get).getOrElse(Map.empty)
    val params = info.inputSchema.flatMap(InstrumentInfoMirror.describeProperties(_, prose)).getOrElse("no parameters")
    s"${info.name}: ${info.description}\nParameters: $params"
