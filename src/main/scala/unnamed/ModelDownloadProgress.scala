/*
 * Records one model's download state: only the name and status are required, while percentage,
 * byte counts and the error flag are optional.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * Model download progress information
 */
case class ModelDownloadProgress(
  modelName: String,
  status: String,
  percentComplete: Option[Int] = None,
  completedBytes: Option[Long] = None,
  totalBytes: Option[Long] = None,
  error: Option[Boolean] = None)

object ModelDownloadProgress:
  /**
   * Optional fields left as None are written as JSON null rather than left out.
   */
  given Encoder[ModelDownloadProgress] = ConfiguredEncoder.derived[ModelDownloadProgress](using Configuration.default)
