package unnamed

/**
 * Cleans skill text before it reaches the LLM and the store: line endings become "\n", control
 * characters other than tab and newline are removed, and so are invisible format characters
 * (zero-width and bidirectional controls) that can hide text from a reader.
 */
object SkillSanitizer:

  final case class Report(controlCharsRemoved: Int, invisibleCharsRemoved: Int):
    def summary(): String =
      if controlCharsRemoved == 0 && invisibleCharsRemoved == 0 then "clean"
      else s"removed $controlCharsRemoved control and $invisibleCharsRemoved invisible character(s)"

  private def isControl(c: Char): Boolean = Character.isISOControl(c) && c != '\n' && c != '\t'
  private def isInvisible(c: Char): Boolean = Character.getType(c) == Character.FORMAT

  def sanitize(text: String): (String, Report) =
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    val controls = normalized.count(isControl)
    val invisibles = normalized.count(isInvisible)
    (normalized.filterNot(c => isControl(c) || isInvisible(c)), Report(controls, invisibles))
