package unnamed

import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*

/** The last known connectivity of each LLM provider, keyed by provider id. */
final class ProviderAvailabilityRegistry:
  private val statuses = new ConcurrentHashMap[String, ProviderConnectivityStatus]()

  def record(status: ProviderConnectivityStatus): Unit =
    statuses.put(status.provider, status)
    ()

  def get(provider: String): Option[ProviderConnectivityStatus] = Option(statuses.get(provider))

  def all: List[ProviderConnectivityStatus] = statuses.values.asScala.toList.sortBy(_.provider)
