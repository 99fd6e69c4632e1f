/*
 * Records one provider's connectivity check result, including backend, base URL, availability,
 * check time, source and last error.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

case class ProviderConnectivityStatus(
    provider: String,
    backend: String,
    baseUrl: String,
    available: Boolean,
    lastCheckedAtMillis: Long,
    source: String,
    lastError: Option[String]
)

object ProviderConnectivityStatus {
  /**
   * The default configuration keeps each field name unchanged as its JSON key.
   */
  given Encoder[ProviderConnectivityStatus] =
    ConfiguredEncoder.derived[ProviderConnectivityStatus](using Configuration.default)
}
