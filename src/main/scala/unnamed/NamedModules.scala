package unnamed

import org.apache.pekko.actor.typed.ActorRef

import java.util.concurrent.atomic.AtomicReference

/** Channel bridges. */
trait BridgeModule:
  self: AppComponents =>
  lazy val bridgeManager: ActorRef[BridgeManager.Command] = system.systemActorOf(BridgeManager(), "bridge-manager")

/** Initiatives. */
trait InitiativeModule:
  self: AppComponents =>
  lazy val initiativeManager: ActorRef[OrchestratorSignals.Command] =
    system.systemActorOf(OrchestratorSignals(), "initiative-manager")

/** The platform link: its settings (the API key from the secret store when the config holds none), the account it reports and the sync actor. */
trait PlatformModule:
  self: AppComponents =>
  lazy val platformConfigRef: AtomicReference[ServerConfig.PlatformConfig] = new AtomicReference(
    cfg.platform.copy(apiKey = cfg.platform.apiKey.orElse(secretStore.get(LicenseModule.PlatformApiKeySecret))))
  lazy val accountInfoRef: AtomicReference[Option[AccountInfo]] = new AtomicReference(None)
  lazy val platformSyncActor: ActorRef[PlatformSyncActor.PlatformEvent] =
    system.systemActorOf(PlatformSyncActor(), "platform-sync")

/** Languages and prompts. */
trait I18nModule:
  self: AppComponents =>
  lazy val i18nService: I18nService =
    new I18nService(I18nConfig(mergedTypesafeConfig.getString("hefty.i18n.default-language")))
  lazy val promptCatalog: PromptCatalog = new PromptCatalog

/** Language services for attachments and embedding text. */
trait NlpModule:
  self: AppComponents =>
  lazy val nlpService: NlpService = new NlpService
