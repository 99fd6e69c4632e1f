package unnamed

import scala.concurrent.{Future, Promise}
import scala.util.control.NonFatal

/**
 * Helper class for scheduling retry attempts without blocking threads.
 * Runnable wrapper that completes a promise with the result of an async operation.
 */
private final class PromiseCompletionTask[T](
  promise: Promise[T],
  f: () => Future[T]
) extends Runnable {
  def run(): Unit = {
    // The promise takes the outcome of f's future, success or failure; an exception f throws
    // while building its future fails the promise too.
    promise.completeWith(try f() catch case NonFatal(e) => Future.failed(e))
    ()
  }
}
