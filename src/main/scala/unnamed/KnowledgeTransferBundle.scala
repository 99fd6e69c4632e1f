/*
 * Package-private holder of a format string, an integer version and raw JSON items; exportedAt
 * cannot be read from outside the class.
 */
package unnamed

import io.circe.Json

private[unnamed] final case class KnowledgeTransferBundle(
    format: String,
    version: Int,
    private val exportedAt: Option[String],
    items: List[Json]
)
