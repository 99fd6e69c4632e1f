package unnamed

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

/** The licence level in force, kept current by the recheck actor over <data dir>/license/\*.crt. */
trait LicenseModule:
  self: AppComponents =>

  lazy val certificateLevelRef: AtomicReference[Option[LicenseLevel]] = new AtomicReference(None)

  /** The platform client reads its API key from the secret store when the config holds none. */
  private def platformClientFor(config: ServerConfig.PlatformConfig): PlatformClient =
    PlatformClient(config.copy(apiKey = config.apiKey.orElse(secretStore.get(LicenseModule.PlatformApiKeySecret))))

  lazy val licenseRecheck: org.apache.pekko.actor.typed.ActorRef[LicenseRecheck.RecheckEvent] =
    system.systemActorOf(
      LicenseRecheck.recheckBehavior(
        certificateLevelRef,
        () => Instant.now,
        platformConfigRef,
        platformClientFor,
        LicenseRecheck.DefaultInitialCheckDelay,
        LicenseRecheck.DefaultRecheckInterval,
        LicenseRecheck.loadLicensesAt(dataDir, licenseTrustAnchor)),
      "license-recheck")

  def startLicenseRecheck(): Unit = locally(licenseRecheck)

object LicenseModule:
  /** The secret that holds the platform's API key. */
  val PlatformApiKeySecret = "platform.api-key"
