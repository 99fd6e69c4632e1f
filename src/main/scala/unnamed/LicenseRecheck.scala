package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.receptionist.{Receptionist, ServiceKey}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.ServerConfig.PlatformConfig

import java.math.BigInteger
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The periodic re-checking of the active licenses, run as an actor.
 *
 * The actor timer fires every `recheckInterval` and on [[Recheck]]. Its handler is a short
 * state function that only starts one recheck run at a time and stores the new level in the
 * shared atomic reference. The expensive bits — the loading and verifying of all certificates
 * via the injected loading function, and the confirmation request against the Platform — are
 * offloaded via pipeToSelf onto a single dedicated thread.
 *
 * A locally valid certificate stands on its own; the Platform revokes a certificate only when
 * it explicitly reports it invalid (valid=false). Only the accepted certificates are asked.
 * On any error of the confirmation (no connection, error status, unparseable answer) the
 * revocations stay as they are. A successfully reported validity reinstates a previously
 * revoked certificate. A level change is logged with its direction. Concurrent triggers
 * collapse into at most one single pending follow-up run.
 */
object LicenseRecheck extends LazyLogging:

  /** Default interval between the periodic re-checks. */
  val DefaultRecheckInterval: FiniteDuration = 24.hours

  /** Default delay before the first re-check. */
  val DefaultInitialCheckDelay: FiniteDuration = 10.seconds

  private val RecheckTimerKey = "license-recheck"

  /** Where routes find the running recheck actor. */
  val RecheckServiceKey: ServiceKey[RecheckEvent] = ServiceKey[RecheckEvent]("license-recheck")

  private val InitialCheckTimerKey = "license-initial-check"

  /**
   * The recheck state, threaded through the actor as an immutable value (alongside the
   * shared atomic reference that readers load the level from).
   * Nothing is mutated in a handler, only ever handed over in a new state.
   *
   * @param levelRef        The published license level, updated here when it changes.
   * @param clock           Time source for the validity check.
   * @param loadLicenses    Loading and verifying the certificates, run on the recheck dispatcher.
   * @param platformConfigRef Current platform config, read anew on each run.
   * @param clientFactory   Creates the platform client for the current config.
   * @param inFlight        Whether a run is currently offloaded.
   * @param pending         Whether a trigger arrived while one was running — then exactly one
   *                        follow-up run is done afterwards.
   * @param revoked         Fingerprints whose certificate the Platform explicitly reported
   *                        invalid. Kept across runs; a successfully reported validity removes
   *                        an entry again. These are left out when the level is computed.
   */
  private final case class State(
    levelRef: AtomicReference[Option[LicenseLevel]],
    clock: () => Instant,
    loadLicenses: Instant => LicenseLoadResult,
    platformConfigRef: AtomicReference[PlatformConfig],
    clientFactory: PlatformConfig => PlatformClient,
    inFlight: Boolean = false,
    pending: Boolean = false,
    revoked: Set[String] = Set.empty,
    accepted: List[VerifiedLicense] = Nil)

  /** The fingerprints sent for confirmation and the Platform's answer. */
  private final case class PlatformConfirmation(
    sent: Set[String],
    answer: Try[LicenseValidityReport])

  /** The commands and results of the recheck actor; [[Recheck]] and [[RecheckNow]] may be
   * sent from outside, [[RecheckCompleted]] is internal. */
  sealed trait RecheckEvent

  /** Triggers a run; also sent by the timers. */
  case object Recheck extends RecheckEvent

  /** Triggers a run; handled like [[Recheck]]. */
  case object RecheckNow extends RecheckEvent

  /** Answers the summaries of the certificates the last run accepted, as a recheck sends them to the Platform. */
  final case class GetCertificates(replyTo: ActorRef[List[LicenseCertificateSummary]]) extends RecheckEvent

  /** The offloaded run is done — internal, via pipeToSelf from [[startRecheck]]. */
  private case class RecheckCompleted(
    result: Try[LicenseLoadResult],
    confirmation: Option[PlatformConfirmation]) extends RecheckEvent

  /**
   * The long-lived recheck actor. Starts the periodic timer with `recheckInterval` and a
   * single first run after `initialCheckDelay`.
   *
   * @param initialCheckDelay Delay before the first run.
   */
  def recheckBehavior(
    levelRef: AtomicReference[Option[LicenseLevel]],
    clock: () => Instant,
    platformConfigRef: AtomicReference[PlatformConfig],
    clientFactory: PlatformConfig => PlatformClient,
    initialCheckDelay: FiniteDuration,
    recheckInterval: FiniteDuration,
    loadLicenses: Instant => LicenseLoadResult): Behavior[RecheckEvent] =
    Behaviors.setup { context =>
      context.system.receptionist ! Receptionist.Register(RecheckServiceKey, context.self)
      Behaviors.withTimers { scheduler =>
        scheduler.startTimerWithFixedDelay(RecheckTimerKey, Recheck, recheckInterval)
        // Separate keys keep the one-off first run from replacing the periodic timer. If the first
        // run is still busy when the interval fires, the trigger collapses into a pending run.
        scheduler.startSingleTimer(InitialCheckTimerKey, Recheck, initialCheckDelay)
        logger.debug(
          "License recheck scheduled every {}, the first one in {}",
          recheckInterval, initialCheckDelay
        )
        // Starts idle, with no pending trigger and no revocations; revocations live only as long
        // as this actor.
        receiveMessage(State(
          levelRef = levelRef,
          clock = clock,
          loadLicenses = loadLicenses,
          platformConfigRef = platformConfigRef,
          clientFactory = clientFactory))
      }
    }

  /** The production loading function: loads via [[LicenseLoader]] from `path`, validated
   * at the given instant. */
  def loadLicensesAt(path: Path, anchor: LicenseTrustAnchor): Instant => LicenseLoadResult =
    instant => LicenseLoader.loadLicenses(path, anchor, instant)

  private def receiveMessage(state: State): Behavior[RecheckEvent] = {
    import state.*
    Behaviors.receive { (context, message) =>
      message match {
        // Triggers during a run only set a flag and never queue, so repeated triggers collapse.
        case Recheck | RecheckNow if inFlight =>
          logger.debug("License recheck already in flight — queueing the trigger as a single pending follow-up run")
          receiveMessage(state.copy(pending = true))
        case Recheck | RecheckNow =>
          startRecheck(context, state)
        case GetCertificates(replyTo) =>
          replyTo ! accepted.map(summaryOf).distinct
          Behaviors.same
        case RecheckCompleted(result, confirmation) =>
          // The confirmation is folded in before the level is computed, so a revocation from this
          // run already counts. A failed run always carries None, which leaves the set unchanged.
          val revokedNow = applyConfirmation(confirmation, revoked)
          // inFlight is cleared here so a queued follow-up can be dispatched below.
          val next = state.copy(inFlight = false, revoked = revokedNow,
            accepted = result.map(_.accepted).getOrElse(state.accepted))
          result match {
            case Failure(error) =>
              logger.warn(
                "License recheck run failed, the published level {} is kept: {}",
                describeLevel(levelRef.get), describeError(error))
            case Success(loadResult) =>
              val before = levelRef.get
              val after = LicenseLevels.highest(
                loadResult.accepted
                  .filterNot(certificate => next.revoked.contains(certificate.fingerprint))
                  .map(_.level))
              // Option equality: None before and None after counts as unchanged.
              if (after == before)
                logger.debug(
                  "License recheck completed, the level is unchanged at {} — accepted={}, rejected={}",
                  describeLevel(after), loadResult.accepted.size, loadResult.rejected.size)
              else
                // Published before logging, so readers see the new level at once.
                levelRef.set(after)
                // A drop means a level existed before and the new one is absent or of lower rank.
                // Example: before rank 2, after None or rank 1 gives a drop. Before None, after
                // any level, is logged as a rise, and so is a different level of equal rank.
                if (before.exists(level => after.forall(_.rank < level.rank)))
                  logger.warn(
                    "License level dropped from {} to {} — accepted={}, rejected={}",
                    describeLevel(before), describeLevel(after),
                    loadResult.accepted.size, loadResult.rejected.size)
                else
                  logger.info(
                    "License level rose from {} to {} — accepted={}, rejected={}",
                    describeLevel(before), describeLevel(after),
                    loadResult.accepted.size, loadResult.rejected.size)
          }
          if (next.pending)
            logger.debug("Dispatching the queued license recheck trigger as follow-up run")
            // pending is reset before dispatching, so any number of triggers during a run yields
            // exactly one follow-up. startRecheck sets inFlight again.
            startRecheck(context, next.copy(pending = false))
          else
            receiveMessage(next)
      }
    }
  }

  /** Dispatches a run: load locally, ask the Platform, and push the outcome
   * back onto the actor. Exceptions become a [[Failure]]. */
  private def startRecheck(
    context: org.apache.pekko.actor.typed.scaladsl.ActorContext[RecheckEvent],
    state: State): Behavior[RecheckEvent] =
    logger.debug("License recheck triggered — dispatching the offloaded run")
    // The run sees the state as of dispatch. An exception thrown in it loses the Platform answer
    // as well, so the revocations stay as they are.
    context.pipeToSelf(Future(runRecheck(state))(recheckDispatcher)) {
      case Success((loadResult, confirmation)) =>
        RecheckCompleted(Success(loadResult), confirmation)
      case Failure(error) =>
        RecheckCompleted(Failure(error), None)
    }
    receiveMessage(state.copy(inFlight = true))

  /**
   * The expensive half, run off the actor: local validation, then — if the platform link is
   * active and certificates were accepted — the confirmation by the Platform.
   */
  private def runRecheck(state: State)
    : (LicenseLoadResult, Option[PlatformConfirmation]) =
    // The instant is taken on the recheck thread at run time, not when triggered.
    val loadResult = state.loadLicenses(state.clock())
    // The config is read on every run, so a changed link or key takes effect from the next run.
    val platformConfig = state.platformConfigRef.get
    // Both an enabled link and an API key are needed. Otherwise local validity alone decides.
    if platformConfig.enabled && platformConfig.apiKey.isDefined then
      // With nothing accepted, no request is made and the revocations are kept for later runs.
      if loadResult.accepted.isEmpty then
        logger.debug("No locally valid license certificate: nothing to confirm with the Platform")
        loadResult -> None
      else
        // Signum 1 reads the serial bytes as an unsigned magnitude, so the hex string never
        // carries a minus sign. Example: bytes 0x01 0x0A give "10a", with no leading zeros.
        // distinct drops duplicate summaries of the same certificate.
        val certificateIds = loadResult.accepted.map(summaryOf).distinct
        logger.debug("Asking the Platform to confirm {} license certificate(s)", certificateIds.size)
        val client = state.clientFactory(platformConfig)
        loadResult -> Some(PlatformConfirmation(
          sent = certificateIds.map(_.fingerprint).toSet,
          answer = client.confirm(certificateIds)))
    else
      logger.debug(
        "Platform link is not active: {} locally valid certificate(s) are taken without confirmation",
        loadResult.accepted.size)
      loadResult -> None

  private def summaryOf(certificate: VerifiedLicense): LicenseCertificateSummary =
    LicenseCertificateSummary(
      fingerprint = certificate.fingerprint,
      serialNumber = new BigInteger(1, certificate.certificate.getSerialNumber.toByteArray).toString(16),
      level = certificate.level.slug)

  /**
   * Folds the Platform's verdict into the revocation set: a certificate sent for confirmation
   * is revoked only when the Platform explicitly reports it invalid; a reported validity
   * reinstates a revoked certificate; verdicts on certificates that were not sent are ignored.
   * A failed confirmation leaves the set unchanged.
   */
  private def applyConfirmation(
    confirmation: Option[PlatformConfirmation],
    revoked: Set[String]): Set[String] =
    confirmation match
      case None =>
        revoked
      case Some(PlatformConfirmation(sent, Failure(error))) =>
        logger.debug(
          "The Platform gave no verdict on the license certificates, they stand as they are: {}",
          describeError(error))
        revoked
      case Some(PlatformConfirmation(sent, Success(report))) =>
        // Verdicts are folded in report order, so for a fingerprint reported twice the later
        // verdict wins. Revoked fingerprints the Platform says nothing about stay revoked, even
        // when not loaded this run.
        report.certificates.foldLeft(revoked) { (accumulated, validity) =>
          if !sent.contains(validity.fingerprint) then
            logger.debug(
              "Ignoring the Platform's verdict on certificate {}, which was not sent for confirmation",
              validity.fingerprint)
            accumulated
          else if !validity.valid then
            logger.warn(
              "The Platform reports license certificate {} as no longer valid: it no longer contributes to the license level",
              validity.fingerprint)
            accumulated + validity.fingerprint
          else if accumulated.contains(validity.fingerprint) then
            logger.info(
              "The Platform reports license certificate {} as valid again: it contributes to the license level again",
              validity.fingerprint)
            accumulated - validity.fingerprint
          else
            accumulated
        }

  private def describeLevel(level: Option[LicenseLevel]): String =
    level.map(_.slug).getOrElse("none")

  private def describeError(error: Throwable): String =
    // getMessage may be null; then only the simple class name is shown, e.g. "IOException".
    s"${error.getClass.getSimpleName}${Option(error.getMessage).map(": " + _).getOrElse("")}"

  // A single daemon thread of its own for the offloaded runs; the inFlight flag already
  // keeps it to one run at a time.
  private val recheckDispatcher: ExecutionContext =
    // A daemon thread does not keep the JVM alive. One thread also keeps the runs serial.
    ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor { runnable =>
      val thread = new Thread(runnable, "license-recheck")
      thread.setDaemon(true)
      thread
    })
