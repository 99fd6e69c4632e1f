/*
 * Instrument identifiers as string constants; each is already lowercase snake_case, so
 * sanitizeInstrumentKey leaves it unchanged when building its keys.
 */
package hefty.core.instrument

object InstrumentNames:
  val Question: String = "question"
  val Knowledge: String = "knowledge"
  val Initiatives: String = "initiatives"
  val Activities: String = "activities"
  val Secrets: String = "secrets"
  val TextAssist: String = "text_assist"
  val WebAssist: String = "web_assist"
  val ImageAssist: String = "image_assist"
  val FileAssist: String = "file_assist"
  val RunCommand: String = "run_command"
  val Instruments: String = "instruments"
