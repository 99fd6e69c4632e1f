/*
 * Builds a fixed catalog of five provider definitions, each mixing literal settings with tuning
 * values that ProviderDefaults looks up by the same id string the definition carries. Callers read
 * the whole list, look up one definition by id, or map an id to a backend name. The catalog is
 * built once, when the object is first accessed, and is never changed afterwards.
 */
package unnamed

object ProviderCatalog:
  /**
   * This is the only entry that ships both chat and embedding model lists, and its two default
   * model names each appear in those lists.
   */
  private val ollama = ProviderDefinition(
    "ollama", "Ollama", "ollama", true, "http://localhost:11434", false, true, true,
    List(
      ModelInfo("gemma4:e4b", "9.6GB", "128K", List("Text", "Image")),
      ModelInfo("nemotron-3-nano:4b", "2.8GB", "256K", List("Text"))
    ),
    List(
      ModelInfo("nomic-embed-text", "274MB", "8K", List("Embedding")),
      ModelInfo("mxbai-embed-large", "670MB", "512", List("Embedding")),
      ModelInfo("all-minilm", "46MB", "2K", List("Embedding"))
    ),
    "gemma4:e4b",
    "nomic-embed-text",
    15,
    ProviderDefaults.ollamaStreamMaxTokens,
    ProviderDefaults.ollamaContextTokenLimit,
    ProviderDefaults.temperatureFor("ollama"),
    ProviderDefaults.topPFor("ollama"),
    ProviderDefaults.maxConcurrentRequestsFor("ollama")
  )

  /**
   * The chat model list and the default chat model are empty, yet a default embedding name is
   * still given.
   */
  private val openAiCompatible = ProviderDefinition(
    "openai-compatible", "OpenAI compatible", "openai", false, "https://openrouter.ai/api", true, true, true,
    List.empty, List.empty, "", "nomic-embed-text", 15,
    ProviderDefaults.openAiStreamMaxTokens,
    ProviderDefaults.openAiContextTokenLimit,
    ProviderDefaults.temperatureFor("openai-compatible"),
    ProviderDefaults.topPFor("openai-compatible"),
    ProviderDefaults.maxConcurrentRequestsFor("openai-compatible")
  )

  /**
   * This entry passes 30 where every other entry passes 15, and it names defaults without listing
   * any models.
   */
  private val hefty = ProviderDefinition(
    "hefty", "Acme Cloud", "openai", false, "https://gate1.acme.example", true, true, true,
    List.empty, List.empty, "qwen38-nvfp4", "qwen3-vl-embedding-2b-awq", 30,
    ProviderDefaults.heftyStreamMaxTokens,
    ProviderDefaults.heftyContextTokenLimit,
    ProviderDefaults.temperatureFor("hefty"),
    ProviderDefaults.topPFor("hefty"),
    ProviderDefaults.maxConcurrentRequestsFor("hefty")
  )

  /**
   * The embedding list and the default embedding name are both empty, while its default chat model
   * appears in its chat list.
   */
  private val anthropic = ProviderDefinition(
    "anthropic", "Anthropic", "anthropic", false, "https://api.anthropic.com", true, false, false,
    List(
      ModelInfo("claude-sonnet-4-5", "API", "200K", List("Text", "Image")),
      ModelInfo("claude-opus-4-5", "API", "200K", List("Text", "Image")),
      ModelInfo("claude-haiku-4-5", "API", "200K", List("Text", "Image"))
    ),
    List.empty, "claude-sonnet-4-5", "", 15,
    ProviderDefaults.anthropicStreamMaxTokens,
    ProviderDefaults.anthropicContextTokenLimit,
    ProviderDefaults.temperatureFor("anthropic"),
    ProviderDefaults.topPFor("anthropic"),
    ProviderDefaults.maxConcurrentRequestsFor("anthropic")
  )

  /**
   * Both model lists and both default names are empty here.
   */
  private val tensorfold = ProviderDefinition(
    "tensorfold", "TensorFold", "tensorfold", true, "http://localhost:8000", true, true, false,
    List.empty, List.empty, "", "", 15,
    ProviderDefaults.tensorfoldStreamMaxTokens,
    ProviderDefaults.tensorfoldContextTokenLimit,
    ProviderDefaults.temperatureFor("tensorfold"),
    ProviderDefaults.topPFor("tensorfold"),
    ProviderDefaults.maxConcurrentRequestsFor("tensorfold")
  )

  /**
   * The list order is the order getAll returns, and findById returns the first match, so each id
   * must stay unique.
   */
  private val all: List[ProviderDefinition] = List(ollama, openAiCompatible, hefty, anthropic, tensorfold)

  private val legacyProviderIds: Set[String] = Set(
    "openai", "lmstudio", "nvidia", "huggingface", "sglang", "custom", "vllm", "gemini"
  )

  def getAll: List[ProviderDefinition] = all

  def findById(providerId: String): Option[ProviderDefinition] =
    // Matching is exact and case-sensitive: "openai" returns None because the matching
    // definition's id is "openai-compatible".
    all.find(_.id == providerId)

  /** Maps a provider id to its backend; unknown ids fall back to the OpenAI-compatible backend. */
  def backendFor(providerId: String): String =
    // Example: "Ollama" or "openai" falls to the default branch and yields "openai-compatible", as
    // does "openai-compatible" itself.
    providerId match
      case "anthropic"  => "anthropic"
      case "ollama"     => "ollama"
      case "hefty"      => "hefty"
      case "tensorfold" => "tensorfold"
      case _             => "openai-compatible"
