package unnamed

import org.apache.pekko.NotUsed
import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
import org.apache.pekko.stream.{Materializer, OverflowStrategy}
import org.apache.pekko.stream.scaladsl.{Source, SourceQueueWithComplete}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*

/** Fans server-sent events out to the connected clients of each user (keyed by public key). */
final class SseEventBus(materializer: Materializer):
  private val clients = new ConcurrentHashMap[String, java.util.Set[SourceQueueWithComplete[ServerSentEvent]]]()

  /** The stream of one client: every event published for its key, and a heartbeat every 10 seconds. */
  def sourceFor(publicKey: String): Source[ServerSentEvent, NotUsed] =
    val (queue, source) = Source.queue[ServerSentEvent](256, OverflowStrategy.dropHead).preMaterialize()(using materializer)
    val set = clients.computeIfAbsent(publicKey, _ => ConcurrentHashMap.newKeySet())
    set.add(queue)
    queue.watchCompletion().onComplete(_ => set.remove(queue))(using materializer.executionContext)
    source.keepAlive(10.seconds, () => ServerSentEvent.heartbeat)

  /** Sends an event of the given type to every client of that user; `data` is usually JSON text. */
  def publish(publicKey: String, eventType: String, data: String): Unit =
    Option(clients.get(publicKey)).foreach(_.asScala.foreach(_.offer(ServerSentEvent(data, eventType))))
