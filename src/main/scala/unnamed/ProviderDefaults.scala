package unnamed

/** Default token budgets and sampling settings of the catalog's providers. */
object ProviderDefaults:
  /** Completion-token cap of a streamed reply when the request names none. */
  val streamMaxTokens: Int = 8192

  val ollamaStreamMaxTokens: Int = 8192
  val ollamaContextTokenLimit: Int = 32768
  val openAiStreamMaxTokens: Int = 8192
  val openAiContextTokenLimit: Int = 128000
  val heftyStreamMaxTokens: Int = 8192
  val heftyContextTokenLimit: Int = 32768
  val anthropicStreamMaxTokens: Int = 16384
  val anthropicContextTokenLimit: Int = 200000
  val tensorfoldStreamMaxTokens: Int = 8192
  val tensorfoldContextTokenLimit: Int = 32768

  /** None leaves the sampling setting to the model host. */
  def temperatureFor(providerId: String): Option[Double] = providerId match
    case "hefty" => Some(0.6)
    case _ => None

  def topPFor(providerId: String): Option[Double] = providerId match
    case "hefty" => Some(0.95)
    case _ => None

  /** Local hosts run one generation at a time; None leaves the queue's own limit in force. */
  def maxConcurrentRequestsFor(providerId: String): Option[Int] = providerId match
    case "ollama" | "tensorfold" => Some(1)
    case _ => None
