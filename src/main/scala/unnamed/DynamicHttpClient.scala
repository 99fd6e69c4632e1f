package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.{HttpRequest, HttpResponse}

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}

/** Sends requests to hosts known only at call time (the configured LLM and embedding hosts). */
final class DynamicHttpClient(using system: ActorSystem[?]):
  private val http = Http(system.classicSystem)
  private given ExecutionContext = system.executionContext

  /** Fails with a TimeoutException when no response arrives within `timeout`; a late response is discarded. */
  def send(request: HttpRequest, timeout: FiniteDuration): Future[HttpResponse] =
    val result = Promise[HttpResponse]()
    val timer = system.scheduler.scheduleOnce(timeout, () => {
      result.tryFailure(new TimeoutException(s"No response from ${request.uri} within $timeout"))
      ()
    })
    http.singleRequest(request).onComplete { outcome =>
      timer.cancel()
      if !result.tryComplete(outcome) then outcome.foreach(_.discardEntityBytes())
    }
    result.future
