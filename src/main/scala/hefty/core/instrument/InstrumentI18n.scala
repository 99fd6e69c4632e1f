/*
 * Builds translation keys such as instrument.<segment>.name from free text, and extracts the
 * segment back out of platform-service name or description keys.
 */
package hefty.core.instrument

object InstrumentI18n {
  private val NonKeyChars = "[^a-z0-9_]+".r
  private val PlatformServiceKeyPattern = "^instrument\\.(platform_service_[a-z0-9_]+)\\.(?:name|description)$".r

  def sanitizeInstrumentKey(value: String): String =
    // Example: "Web Assist!" becomes "web_assist_" after lowercasing and replacement, then
    // trimming gives "web_assist".
    NonKeyChars.replaceAllIn(value.toLowerCase, "_").dropWhile(_ == '_').reverse.dropWhile(_ == '_').reverse

  def nameKey(value: String): String =
    s"instrument.${sanitizeInstrumentKey(value)}.name"

  def descriptionKey(value: String): String =
    s"instrument.${sanitizeInstrumentKey(value)}.description"

  def keywordsKey(value: String): String =
    s"instrument.${sanitizeInstrumentKey(value)}.keywords"

  def categoryKey(category: InstrumentCategory): String =
    s"instrument.category.${InstrumentCategory.asString(category)}"

  def platformServiceKeySegment(key: String): Option[String] =
    // Keywords keys and segments not starting with platform_service_ give None.
    PlatformServiceKeyPattern.findFirstMatchIn(key).map(_.group(1))
}
