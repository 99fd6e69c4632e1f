package unnamed

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

/** The licence level in force, kept current by the recheck actor over <data dir>/license/\*.crt. */
trait LicenseModule:
  self: AppComponents =>

  lazy val certificateLevelRef: AtomicReference[Option[LicenseLevel]] = new AtomicReference(None)

  lazy val licenseRecheck: org.apache.pekko.actor.typed.ActorRef[LicenseRecheck.RecheckEvent] =
    system.systemActorOf(
      LicenseRecheck.recheckBehavior(
        certificateLevelRef,
        () => Instant.now,
        platformConfigRef,
        PlatformClient(_),
        LicenseRecheck.DefaultInitialCheckDelay,
        LicenseRecheck.DefaultRecheckInterval,
        LicenseRecheck.loadLicensesAt(dataDir, licenseTrustAnchor)),
      "license-recheck")

  def startLicenseRecheck(): Unit = locally(licenseRecheck)

object LicenseModule:
  /** The secret that holds the platform's API key. */
  val PlatformApiKeySecret = "platform.api-key"
