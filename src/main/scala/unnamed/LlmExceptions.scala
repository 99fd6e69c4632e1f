package unnamed

/** The LLM host answered 429: too many requests; it asked to wait `retryAfterMs` (0 when it named no time). */
class RateLimitException(message: String, val retryAfterMs: Long = 0) extends RuntimeException(message)

/** No answer from the LLM host in time. */
class LlmTimeoutException(message: String) extends RuntimeException(message)

/** The LLM host answered with an error status other than 429. */
class LlmHttpException(val statusCode: Int, message: String) extends RuntimeException(message)

/** A streamed reply ended before its terminal event, after `deliveredChunks` text deltas. */
class StreamTruncatedException(val deliveredChunks: Long, cause: Throwable = null)
  extends RuntimeException(s"LLM stream ended before completion after $deliveredChunks chunks", cause)

/** No configured LLM provider could be reached. */
class ProvidersExhaustedException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/** The model's reply could not be read as the asked JSON; carries the usage the call cost. */
class JsonExtractionException(message: String, val usage: Option[TokenUsage], cause: Throwable = null)
  extends RuntimeException(message, cause)

/** Embeddings could not be produced, retries included. */
class EmbeddingGenerationException(message: String, cause: Throwable) extends RuntimeException(message, cause)
