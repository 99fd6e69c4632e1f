package unnamed

/** Candidate Antipattern - available before entity ID assignment
  * @param name
  *   Antipattern name
  * @param description
  *   What the antipattern is
  * @param category
  *   Category (e.g., "Process", "Organizational")
  * @param indicators
  *   Warning signs (from textual evidence)
  * @param keywords
  *   Keywords for similarity detection
  * @param consequence
  *   Negative outcomes
  * @param mitigation
  *   Suggested mitigation strategy
  * @param severity
  *   Severity level (Low/Medium/High/Critical)
  * @param sourceLanguage
  *   Detected evidence language (ISO 639-1 code, e.g., "en", "es")
  */
final case class CandidateAntipattern(
    name: String,
    description: String,
    category: String,
    indicators: List[String],
    keywords: List[String],
    consequence: String,
    mitigation: String,
    severity: Severity,
    sourceLanguage: Option[String] = None
)
