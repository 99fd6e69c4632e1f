package unnamed

import com.typesafe.scalalogging.LazyLogging
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.collection.mutable.ArrayBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong

/**
 * Priority queue for LLM requests with effective priority calculation.
 * Effective priority always considers base priority plus aging boost.
 *
 * @param config Queue configuration
 */
class LlmPriorityQueue(config: LlmPriorityQueueConfig)(implicit ec: ExecutionContext) extends LazyLogging {

  private val requestIdCounter = new AtomicLong(0)
  /**
   * Each permit covers one request from dispatch until its future completes, so at most
   * maxConcurrent run at once.
   */
  private val concurrencyPermits = new Semaphore(config.maxConcurrent)
  private val monitor = new Object()
  private val waiters = ArrayBuffer[QueuedRequest[_]]() // Use ArrayBuffer for explicit synchronization
  @volatile private var running = true
  @volatile private var processingThread: Option[Thread] = None

  // Start background processing thread
  {
    val thread = new Thread(() => {
      while (running) {
        try {
          dequeueNext() match {
            case None => // Queue is no longer running
            case Some(request) =>
              val startedAt = System.currentTimeMillis()
              val queuedMs = startedAt - request.enqueuedAt

              // Acquire concurrency permit (this may block)
              concurrencyPermits.acquire()
              val concurrencyMs = System.currentTimeMillis() - startedAt
              val waitedMs = queuedMs + concurrencyMs

              // Slow requests get this warning instead of the debug dispatch line.
              if (waitedMs > 5000) {
                logger.warn(
                  s"LLM request ${request.id} waited ${waitedMs}ms before processing " +
                  s"(queue: ${queuedMs}ms, concurrency: ${concurrencyMs}ms, " +
                  s"priority: ${request.priority}, activity: ${request.activityId})"
                )
              } else {
                val effective = PriorityAging.effectivePriority(
                  request.priority,
                  waitedMs,
                  config.agingIntervalMs,
                  config.agingStep
                )
                logger.debug(
                  s"Dispatching LLM request ${request.id} (base priority ${request.priority}, " +
                  s"effective priority ${effective}, waited ${waitedMs}ms, activity ${request.activityId})"
                )
              }

              // Execute the request
              try {
                val executionStart = System.currentTimeMillis()
                // onComplete runs on ec, so the thread goes on to dequeue without waiting for the
                // work to finish.
                request.work().onComplete { result =>
                  concurrencyPermits.release()
                  result match {
                    case scala.util.Success(value) =>
                      request.promise.success(value)
                    case scala.util.Failure(ex) =>
                      // Log timeout errors with detailed timing
                      if (ex.getMessage != null && ex.getMessage.contains("timeout")) {
                        val totalMs = System.currentTimeMillis() - request.enqueuedAt
                        val executedMs = System.currentTimeMillis() - executionStart
                        logger.warn(
                          s"LLM request ${request.id} timed out " +
                          s"(waited ${waitedMs}ms + executed ${executedMs}ms = ${totalMs}ms total, " +
                          s"priority: ${request.priority}, activity: ${request.activityId})"
                        )
                      }
                      request.promise.failure(ex)
                  }
                }
              } catch {
                // This catches work() throwing before it returns a future; the permit is released
                // here, since onComplete never runs.
                case ex: Exception =>
                  concurrencyPermits.release()
                  request.promise.failure(ex)
              }
          }
        } catch {
          case _: InterruptedException =>
            if (running) {
              logger.debug("Queue processor interrupted")
            }
          // The error is logged and the loop keeps going, so one bad request does not stop
          // processing.
          case ex: Exception =>
            logger.error(s"Queue processor error: ${ex.getMessage}", ex)
        }
      }
    }, "llm-priority-queue-processor")

    // As a daemon, this thread does not keep the JVM alive.
    thread.setDaemon(true)
    thread.start()
    processingThread = Some(thread)
  }

  /**
   * Enqueue an LLM request with a given priority.
   *
   * @param priority User-specified priority (higher = more important, default = 1)
   * @param activityId Activity ID this request belongs to
   * @param work The work to execute (the actual LLM call)
   * @return Future with the result
   */
  def enqueue[T](priority: Int, activityId: String)(work: () => Future[T]): Future[T] = {
    // When disabled, the depth limit and concurrency permits are skipped entirely.
    if (!config.enabled) {
      // No queuing - execute immediately
      return work()
    }

    val promise = Promise[T]()
    // Ids rise with enqueue order, so the smaller id breaks priority ties in favour of the earlier
    // request.
    val id = requestIdCounter.incrementAndGet()

    val request = QueuedRequestFactory.create(
      id = id,
      priority = priority,
      activityId = activityId,
      work = work,
      promise = promise,
      enqueuedAt = QueuedRequestFactory.now()
    )

    // Add to queue atomically; yields the queue size, or None when the queue is full
    val queued = monitor.synchronized {
      // A full queue never stores the request; the caller gets a failed future instead.
      if (waiters.size >= config.maxQueueDepth) {
        None
      } else {
        waiters += request
        monitor.notifyAll() // Signal the processing thread
        Some(waiters.size)
      }
    }

    queued match {
      case Some(queueSize) =>
        logger.debug(s"Queued LLM request ${request.id} with priority ${request.priority} for activity $activityId (queue size: $queueSize)")
        promise.future
      case None =>
        Future.failed(new RuntimeException(
          s"LLM queue full (${config.maxQueueDepth} requests pending). Please try again later."
        ))
    }
  }

  /**
   * Remove and return the request with the highest effective priority.
   * Blocks until a request is available.
   */
  private def dequeueNext(): Option[QueuedRequest[_]] = monitor.synchronized {
    // Wait for a request to be available
    while (running && waiters.isEmpty) {
      // Waiting inside a while loop rechecks the condition after spurious wakeups.
      monitor.wait()
    }

    if (running && waiters.nonEmpty) {
      val now = System.currentTimeMillis()

      // Find request with highest effective priority
      val best = waiters.zipWithIndex.minBy { case (req, idx) =>
        val effective = PriorityAging.effectivePriority(
          req.priority,
          now - req.enqueuedAt,
          config.agingIntervalMs,
          config.agingStep
        )
        (-effective.toLong, req.id) // Negate for max behavior, use ID as tiebreaker
      }

      val (request, index) = best
      waiters.remove(index)
      Some(request)
    } else {
      None
    }
  }
}
