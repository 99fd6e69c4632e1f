package unnamed

import scala.concurrent.{Future, Promise}

/** A request waiting in the LlmPriorityQueue; `promise` receives the outcome of `work`. */
final case class QueuedRequest[T](
  id: Long,
  priority: Int,
  activityId: String,
  work: () => Future[T],
  promise: Promise[T],
  enqueuedAt: Long
)

object QueuedRequestFactory:
  def create[T](id: Long, priority: Int, activityId: String, work: () => Future[T], promise: Promise[T], enqueuedAt: Long): QueuedRequest[T] =
    QueuedRequest(id, priority, activityId, work, promise, enqueuedAt)

  def now(): Long = System.currentTimeMillis()
