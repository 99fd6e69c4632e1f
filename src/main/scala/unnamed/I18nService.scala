package unnamed

final case class I18nConfig(defaultLanguage: String)

/** Language settings shared by the activities. */
final class I18nService(val i18nConfig: I18nConfig)

/** The prompts the agent uses. */
final class PromptCatalog

/** Language services used when reading attachments and building embedding text. */
final class NlpService
