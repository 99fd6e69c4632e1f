package unnamed

import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*

/** The last known connectivity of each LLM provider, keyed by provider id, and its run of 429 answers. */
final class ProviderAvailabilityRegistry:
  private val statuses = new ConcurrentHashMap[String, ProviderConnectivityStatus]()
  /** Per provider: 429 answers in a row, and until when (epoch ms) the last one asked to wait. */
  private val throttles = new ConcurrentHashMap[String, (Int, Long)]()

  /** Any answer but a 429 ends the provider's run of throttles. */
  def record(status: ProviderConnectivityStatus): Unit =
    statuses.put(status.provider, status)
    throttles.remove(status.provider)
    ()

  def recordThrottle(provider: String, retryAfterMs: Long): Unit =
    val until = SuspensionPolicy.clock() + retryAfterMs
    throttles.merge(provider, (1, until), (old, _) => (old._1 + 1, until))
    ()

  /** Throttled while the provider's last answer was a 429; remainingMs is what is left of the wait it asked for. */
  def throttleStatus(provider: String): ThrottleStatus =
    Option(throttles.get(provider)).fold(ThrottleStatus(false, 0, 0)) { (count, until) =>
      ThrottleStatus(true, (until - SuspensionPolicy.clock()).max(0), count)
    }

  def get(provider: String): Option[ProviderConnectivityStatus] = Option(statuses.get(provider))

  def all: List[ProviderConnectivityStatus] = statuses.values.asScala.toList.sortBy(_.provider)
