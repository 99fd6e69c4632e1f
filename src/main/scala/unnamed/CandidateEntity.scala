package unnamed

/** Candidate Entity - available before entity ID assignment
  * @param name
  *   Entity name
  * @param description
  *   What the entity represents
  * @param entityType
  *   Type (e.g., "Person", "Organization", "Artifact")
  * @param aliases
  *   Alternative names
  * @param relatedActionIndices
  *   Indices of related actions
  * @param sourceLanguage
  *   Detected entity language (ISO 639-1 code, e.g., "en", "es")
  * @param nerEntityType
  *   NER model's entity type (e.g., "Person", "Organization", "Artifact")
  */
final case class CandidateEntity(
    name: String,
    description: String,
    entityType: String,
    aliases: List[String],
    relatedActionIndices: List[Int],
    sourceLanguage: Option[String] = None,
    nerEntityType: Option[String] = None
)
