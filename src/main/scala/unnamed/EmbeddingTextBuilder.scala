/*
 * Turns each knowledge record into one string for embedding by joining its descriptive fields.
 * Entities also pull in the titles of their stored documents.
 */
package unnamed

/** Builds the text embedded for each kind of knowledge record. */
object EmbeddingTextBuilder:

  /**
   * Trims each part, drops blank ones and joins the rest with ". ". For example, ("Deploy", " ",
   * "runs k8s") gives "Deploy. runs k8s", and an empty list's mkString result is dropped.
   */
  private def join(parts: String*): String = parts.map(_.trim).filter(_.nonEmpty).mkString(". ")

  def buildText(candidate: SkillCandidate, nlp: Option[NlpService]): String =
    join(candidate.name, candidate.description, candidate.triggerConditions.mkString("; "),
      candidate.keywords.mkString(" "), candidate.guidance)

  def buildText(skill: Skill, nlp: Option[NlpService]): String =
    join(skill.name, skill.description, skill.triggerConditions.mkString("; "), skill.keywords.mkString(" "), skill.guidance)

  /** Name, type, aliases, statements, and the titles of the entity's stored documents. */
  def buildText(entity: Entity, store: KnowledgeStore, nlp: Option[NlpService]): String =
    // Queries the store for the entity's documents on every call. Changing those documents changes
    // the text to embed.
    join(s"${entity.name} (${EntityTypes.label(entity.entityType)})", entity.aliases.mkString(", "),
      entity.statements.map(s => s"${s.predicate} ${s.value}").mkString("; "),
      store.entityDocs.listDocumentsForEntity(entity.id).map(_.title).mkString("; "))

  def buildText(antipattern: Antipattern): String =
    join(antipattern.name, antipattern.description, antipattern.indicators.mkString("; "),
      antipattern.keywords.mkString(" "), antipattern.mitigation)
