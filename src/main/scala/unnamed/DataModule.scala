/*
 * Lazily builds the stores kept under the data directory, using dataDir and the merged config from
 * AppComponents.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

/** The database, the secret store and the persona store. */
trait DataModule extends LazyLogging:
  self: AppComponents =>

  lazy val secretStore: SecretStore =
    // The message is only logged. The store is file-backed either way.
    if KeyringProbe.isProbeAtStartupEnabled(mergedTypesafeConfig) then
      logger.info("No OS keyring backend is available here; secrets stay in the data directory")
    new SecretStore(dataDir.resolve("secrets.json"))

  lazy val databasePool: ConnectionPool = new ConnectionPool(dataDir.resolve("hefty.db"))

  lazy val personaStore: PersonaStore = new PersonaStore
