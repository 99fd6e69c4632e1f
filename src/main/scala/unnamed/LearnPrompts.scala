/*
 * Builds the two prompts of the learn command as plain strings: one asks the model for entities
 * with facts, the other for reusable skills. Each prompt joins a fixed instruction, whichever
 * optional hints were given, and the fenced source text, separated by blank lines.
 */
package unnamed

/**
 * Prompts of the learn command. The source text stands between the lines `<<<TEXT` and `TEXT>>>`;
 * the answer is JSON in the schema passed beside the prompt.
 */
object LearnPrompts:

  def entityExtractionPrompt(text: String, focus: Option[String], language: Option[String]): String =
    // Absent options drop out through flatten, so with no focus and no language the prompt is just
    // the instruction and the fenced text, joined by one blank line.
    List(
      Some("Extract the named entities (people, organizations, artifacts such as tools or services, and " +
        "concepts) the text below talks about. For each give its name, entityType (Person, Organization, " +
        "Artifact or Concept), aliases, and up to five statements of fact as predicate/value pairs taken " +
        "from the text. Answer with JSON {\"entities\": [...]} only."),
      focus.map(f => s"Focus: $f"),
      language.map(l => s"Write names and statements in the language '$l' where the text allows."),
      Some(delimited(text))
    ).flatten.mkString("\n\n")

  def skillSynthesisPrompt(text: String, name: Option[String], category: Option[String], focus: Option[String],
                           language: Option[String]): String =
    // Hints follow in a fixed order (name theme, category, focus, language), and each appears only
    // when its option is defined.
    List(
      Some("Decompose the text below into focused, reusable skills. Each skill has a short name, a " +
        "one-sentence description, a category, triggerConditions (situations where it applies), keywords, " +
        "step-by-step guidance taken from the text, and requiredInstruments. Answer with JSON " +
        "{\"skills\": [...]} only."),
      name.map(n => s"Skill name theme: $n (name the skills after it)"),
      category.map(c => s"Category for every skill: $c"),
      focus.map(f => s"Focus: $f"),
      language.map(l => s"Write the skills in the language '$l'."),
      Some(delimited(text))
    ).flatten.mkString("\n\n")

  private def delimited(text: String): String = s"<<<TEXT\n$text\nTEXT>>>"
