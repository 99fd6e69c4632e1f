/*
 * Boots the server under one actor system: AppBootstrap starts the services and then serves them,
 * and the main thread waits up to 60 seconds for that.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt

/** Starts the server: config, actor system, services, then the HTTP API on localhost:41890. */
object Main extends LazyLogging:
  def main(args: Array[String]): Unit =
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "hefty")
    given ExecutionContext = system.executionContext
    try Await.result(AppBootstrap.serve(AppBootstrap.start()), 60.seconds)
    catch
      // Any exception during start, including the TimeoutException from Await after 60 seconds,
      // logs only its message, terminates the actor system and exits with status 1.
      case e: Exception =>
        logger.error(s"Hefty did not start: ${e.getMessage}")
        system.terminate()
        sys.exit(1)
