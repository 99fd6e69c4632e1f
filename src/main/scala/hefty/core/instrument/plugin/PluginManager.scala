/*
 * Finds plugin JARs in one directory, checks their manifests, and loads each plugin in one of
 * three ways: in the host's class loader, behind a class loader of its own, or as a child JVM that
 * takes line-delimited JSON-RPC. A directory scan reads the manifests and keeps the newest JAR per
 * id, deleting the others. It then orders the plugins by dependency and passes each to loadPlugin,
 * which runs the version, ABI, platform and dependency gates, then the loader for the mode, then a
 * name-collision check. The shared concurrent maps hold loaded plugins, the last failure per id,
 * config per id and a global index from instrument name to instrument. Instrument metadata is
 * merged with the JAR's localization files, and English text fills blank descriptions, keywords
 * and parameter descriptions.
 */
package hefty.core.instrument.plugin

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.*
import hefty.core.instrument.plugin.ExternalPluginProtocol.*
import io.circe.*
import io.circe.parser.decode
import io.circe.syntax.*

import unnamed.{ ApiVersions, EmbeddingService }

import java.io.*
import java.net.URLClassLoader
import java.nio.file.{ Files, Path, StandardCopyOption }
import java.time.Instant
import java.util.jar.JarFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ ExecutionContext, Future }
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal
import scala.util.{ Failure, Success, Try, Using }

/**
 * pluginConfigsInit only seeds the mutable config map. When cognitionProvider or embeddingService
 * is None, a plugin's request for that service gets a failed Future rather than an exception.
 */
class PluginManager(
  pluginDir: Path,
  cognitionProvider: Option[CognitionProvider],
  embeddingService: Option[EmbeddingService] = None,
  pluginConfigsInit: Map[String, Map[String, String]] = Map.empty
)(using ec: ExecutionContext) extends LazyLogging:

  /**
   * Keyed by manifest id. An entry is added only after the plugin's instruments pass the collision
   * check, and unload, uninstall and update remove it before the provider is shut down.
   */
  private val loadedPlugins = TrieMap.empty[String, LoadedPlugin]
  /**
   * Holds the most recent failed load per id. A later successful load of the same id clears it,
   * and a directory scan drops entries whose JAR file has gone from disk.
   */
  private val failedPlugins = TrieMap.empty[String, FailedPluginEntry]
  /**
   * Outlives unload and uninstall. updatePluginConfig writes here even for ids that are not
   * loaded, so the value is used at the next load.
   */
  private val pluginConfigs = TrieMap.from(pluginConfigsInit)
  /**
   * Maps a name to an instrument across all plugins. The collision check keeps each name owned by
   * a single plugin, which lets unload remove entries by name alone.
   */
  private val instrumentIndex = TrieMap.empty[String, Instrument]
  private val manifestPath = "META-INF/hefty-plugin.json"
  private val i18nDir = "META-INF/hefty-i18n"
  /**
   * Matched against the whole file stem: "en" and "pt-BR" pass, while "EN", "en-us" and "sub/en"
   * fail and their files are skipped.
   */
  private val languagePattern = "[a-z]{2}(-[A-Z]{2})?".r

  // Oldest plugin ABI stamp this core still loads
  private val minimumCoreAbiVersion: String = "0.34.1"

  /**
   * Volatile so that a listener set on one thread is seen by the threads that load plugins or
   * rebuild config. It receives only the plugin id, after that plugin's instruments are already in
   * the index.
   */
  @volatile private var instrumentsRebuiltListener: String => Unit = _ => ()

  /**
   * Creates the directory if needed, then runs a full scan. The per-plugin results of the scan are
   * dropped; failures can still be read through listFailedPlugins.
   */
  def initialize(): Unit =
    if !Files.exists(pluginDir) then
      Files.createDirectories(pluginDir)
      logger.debug(s"Created plugin directory: $pluginDir")

    loadPluginsFromDirectory()

  /**
   * Returns one result per plugin in load order. JARs whose manifest cannot be read are only
   * logged and do not appear in the list at all. A plugin that is already loaded comes back as
   * Right without being loaded again.
   */
  def loadPluginsFromDirectory(): List[Either[PluginLoadError, PluginManifest]] =
    if !Files.isDirectory(pluginDir) then
      logger.warn(s"Plugin directory does not exist: $pluginDir")
      return List.empty

    // Using.resource closes the directory stream. Only direct children whose name ends in the
    // lower-case ".jar" are taken, so "X.JAR" is ignored.
    val jarFiles = Using.resource(Files.list(pluginDir)) { files =>
      files.iterator()
        .asScala
        .filter(p => p.toString.endsWith(".jar"))
        .toList
    }

    logger.debug(s"Found ${jarFiles.size} plugin JAR files in $pluginDir")

    val manifests = jarFiles.flatMap { jarPath =>
      readManifest(jarPath) match
        case Right(manifest) => Some((jarPath, manifest))
        case Left(error) =>
          logger.warn(s"Skipping ${jarPath.getFileName}: ${error.message}")
          None
    }

    // Deduplication runs before sorting because topologicalSort builds a map keyed by id, which
    // would silently keep only one of two manifests with the same id. Deduplication also deletes
    // the losing JARs from disk.
    val deduplicated = deduplicateByVersion(manifests)
    val sorted = topologicalSort(deduplicated)

    // The list is copied before the loop, so removing entries inside it is allowed. Pruning runs
    // before the loads, so a plugin that fails again in this scan gets a fresh entry.
    failedPlugins.toList.foreach { (id, entry) =>
      if !Files.exists(entry.jarPath) then
        failedPlugins.remove(id)
        logger.debug(s"Dropped failed-plugin registry entry for $id — ${entry.jarPath} no longer on disk")
    }

    // Loading follows the sorted order, so a dependency that loads puts itself in loadedPlugins
    // before its dependents reach the dependency gate. A dependency that fails makes each of its
    // dependents fail with DependencyMissing.
    sorted.map { case (jarPath, manifest) =>
      loadPlugin(jarPath, manifest) match
        case Right(m) => Right(m)
        case Left(err) =>
          logger.warn(s"Failed to load plugin ${manifest.id} v${manifest.version}: ${err.message}")
          Left(err)
    }

  /**
   * Kahn's algorithm. The in-degree counts only dependencies found in this scan, and absent ones
   * are left for the dependency gate to reject. Example: A has no deps, B needs A, C needs B,
   * giving degrees 0, 1 and 1. A is dequeued, which drops B to 0, then B drops C to 0, so the
   * order is A, B, C.
   */
  private def topologicalSort(
    plugins: List[(Path, PluginManifest)]
  ): List[(Path, PluginManifest)] =
    val manifestMap = plugins.map { (p, m) => m.id -> (p, m) }.toMap
    val inDegree = scala.collection.mutable.Map.empty[String, Int]

    plugins.foreach { (_, m) =>
      inDegree(m.id) = m.dependencies.count(d => manifestMap.contains(d))
    }

    val queue = scala.collection.mutable.Queue.empty[String]
    inDegree.foreach { (id, deg) => if deg == 0 then queue.enqueue(id) }

    val result = scala.collection.mutable.ListBuffer.empty[(Path, PluginManifest)]
    while queue.nonEmpty do
      val id = queue.dequeue()
      // Every queued id comes from plugins, so this lookup always finds an entry.
      manifestMap.get(id).foreach(result += _)
      plugins.foreach { (_, m) =>
        if m.dependencies.contains(id) then
          inDegree(m.id) -= 1
          if inDegree(m.id) == 0 then queue.enqueue(m.id)
      }

    val sortedIds = result.toList.map { case (_, m) => m.id }.toSet
    // Plugins in a dependency cycle never reach degree zero. They are appended in input order, and
    // the dependency gate then rejects them unless the dependency they need is already loaded.
    result.toList ++ plugins.filterNot((_, m) => sortedIds.contains(m.id))

  /**
   * Replaces any earlier listener. It is not called again for plugins that loaded before it was
   * set.
   */
  def setInstrumentsRebuiltListener(listener: String => Unit): Unit =
    instrumentsRebuiltListener = listener

  /**
   * Any NonFatal exception or LinkageError thrown by the listener is logged and swallowed. This is
   * needed because the load or config update has already been committed to both maps when the
   * listener runs.
   */
  private def notifyInstrumentsRebuilt(pluginId: String, instrumentCount: Int): Unit =
    logger.debug(s"Plugin $pluginId instruments rebuilt — notifying the listener ($instrumentCount instruments)")
    try instrumentsRebuiltListener(pluginId)
    catch
      case e if NonFatal(e) || e.isInstanceOf[LinkageError] =>
        logger.warn(s"Instruments-rebuilt listener failed for plugin $pluginId: ${Option(e.getMessage).getOrElse(e.getClass.getName)}")

  /**
   * Loads straight from the given path without copying into the plugin directory, unlike
   * installPlugin. A manifest that cannot be read returns Left without touching failedPlugins.
   */
  def loadPlugin(jarPath: Path): Either[PluginLoadError, PluginManifest] =
    readManifest(jarPath).flatMap(manifest => loadPlugin(jarPath, manifest))

  /**
   * Records the outcome: success removes any failedPlugins entry for the id, and failure replaces
   * it with the new error and the current time.
   */
  private def loadPlugin(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, PluginManifest] =
    loadPluginChecked(jarPath, manifest) match
      case Right(m) =>
        if failedPlugins.remove(manifest.id).isDefined then
          logger.debug(s"Plugin ${manifest.id} loaded after a previous failure — removed its failed-plugin registry entry")
        Right(m)
      case Left(error) =>
        failedPlugins.put(manifest.id, FailedPluginEntry(manifest, jarPath, error, Instant.now()))
        logger.debug(s"Retained failed load of plugin ${manifest.id} (${error.getClass.getSimpleName})")
        Left(error)

  /**
   * Gates run in order and the first Left stops the rest: minimum core version, ABI stamp,
   * platform, dependencies, then the already-loaded shortcut. ABI example with core 0.40.0: a
   * stamp of 0.33.9 is below the floor and gives CoreAbiBelowMinimum. A stamp of 0.35.0 passes. A
   * stamp of 0.41.0 gives VersionIncompatible because the core is older. A missing stamp only logs
   * a warning. The platform gate passes when the list is empty, includes All, or includes the
   * current platform.
   */
  private def loadPluginChecked(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, PluginManifest] =
    (for
      _ <- manifest.minHeftyVersion match
             case Some(minVer) if !isVersionCompatible(minVer, ApiVersions.coreVersion) =>
               Left(VersionIncompatible(manifest.id, minVer, ApiVersions.coreVersion))
             case _ => Right(())

      _ <- manifest.coreAbiVersion match
             case Some(abiStamp) if SemVer.compare(abiStamp, minimumCoreAbiVersion) < 0 =>
               logger.warn(
                 s"Plugin ${manifest.id} v${manifest.version} ABI stamp $abiStamp is below the minimum supported ABI $minimumCoreAbiVersion — the core line it was built for is no longer binary-compatible; refusing to load (upgrade the plugin)")
               logger.debug(
                 s"Plugin ${manifest.id} rejected at the ABI floor: stamp $abiStamp, floor $minimumCoreAbiVersion, running core ${ApiVersions.coreVersion}")
               Left(CoreAbiBelowMinimum(manifest.id, abiStamp, minimumCoreAbiVersion, ApiVersions.coreVersion))
             case Some(abiStamp) if !isCoreAbiCompatible(abiStamp, ApiVersions.coreVersion) =>
               logger.warn(
                 s"Plugin ${manifest.id} v${manifest.version} ABI stamp $abiStamp is incompatible with core ${ApiVersions.coreVersion} — refusing to load")
               Left(VersionIncompatible(manifest.id, abiStamp, ApiVersions.coreVersion))
             case Some(abiStamp) =>
               logger.debug(s"Plugin ${manifest.id} ABI stamp $abiStamp compatible with core ${ApiVersions.coreVersion}")
               Right(())
             case None =>
               logger.warn(
                 s"Plugin ${manifest.id} v${manifest.version} declares no coreAbiVersion — it predates ABI stamping; loading anyway against core ${ApiVersions.coreVersion} (binary compatibility not guaranteed)")
               Right(())

      _ <- if manifest.platforms.nonEmpty
               && !manifest.platforms.contains(Platform.All)
               && !manifest.platforms.contains(Platform.current) then
             Left(PlatformMismatch(manifest.id, manifest.platforms, Platform.current))
             else Right(())

      _ <- manifest.dependencies.find(dep => !loadedPlugins.contains(dep)) match
             case Some(missing) => Left(DependencyMissing(manifest.id, missing))
             case None => Right(())

      loaded <- if loadedPlugins.contains(manifest.id) then
             logger.debug(s"Plugin ${manifest.id} already loaded, skipping")
             Right(manifest)
             else
             logger.info(s"Loading plugin: ${manifest.id} v${manifest.version} from $jarPath")

             val loadResult = manifest.isolationMode match
               case IsolationMode.InProcess =>
                 loadInProcess(jarPath, manifest)
               case IsolationMode.ClassLoaderIsolated =>
                 loadClassLoaderIsolated(jarPath, manifest)
               case IsolationMode.External =>
                 loadExternal(jarPath, manifest)

             loadResult.flatMap { case (loadedPlugin, _) =>
               // The collision check runs after the provider is initialized but before anything is
               // registered. On a collision the earlier owner keeps its index entry, and this
               // plugin is not put in loadedPlugins: its provider is shut down and its class loader
               // or child process released.
               checkNameCollisions(loadedPlugin, manifest).left.map { collision =>
                 // Try ensures that a provider which throws from shutdown still lets its loader
                 // close and its process end. Only a URLClassLoader is closed; any other loader is
                 // just dropped.
                 Try(loadedPlugin.provider.shutdown())
                 loadedPlugin.classLoader.collect { case cl: URLClassLoader => Try(cl.close()) }
                 loadedPlugin.process.foreach(_.destroyForcibly())
                 collision
               }.map { _ =>
                 // The plugin goes into loadedPlugins before its instruments reach the index, and
                 // the listener is called last. Any index reader therefore finds an instrument
                 // whose owner is already registered.
                 loadedPlugins.put(manifest.id, loadedPlugin)
                 loadedPlugin.instruments.foreach(i => instrumentIndex.put(i.name, i))
                 logger.info(
                   s"Plugin ${manifest.id} loaded with ${loadedPlugin.instruments.size} instruments: ${loadedPlugin.instruments.map(_.name).mkString(", ")}")
                 notifyInstrumentsRebuilt(manifest.id, loadedPlugin.instruments.size)
                 manifest
               }
             }
    yield loaded)

  /**
   * Stops at the first colliding name. The error names the existing owner as "plugin 'id'" for
   * plugin origins, or by the origin's toString otherwise. Only the global index is checked, so
   * during a config rebuild the caller must first remove the plugin's old names.
   */
  private def checkNameCollisions(plugin: LoadedPlugin, manifest: PluginManifest): Either[PluginLoadError, Unit] =
    plugin.instruments.foldLeft[Either[PluginLoadError, Unit]](Right(())):
      case (acc, instrument) =>
        acc.flatMap: _ =>
          instrumentIndex.get(instrument.name) match
            case Some(existing) =>
              Left(InstrumentNameCollision(
                manifest.id, instrument.name, existing.origin match
                  case InstrumentOrigin.Plugin(id) => s"plugin '$id'"
                  case other => other.toString
              ))
            case None => Right(())

  /**
   * Warns about localization entries for instruments the provider does not offer, and about
   * Network or Shell instruments that declare no side effects. It then merges the JAR strings over
   * the provider's own strings per language, with the JAR winning field by field, and grafts in
   * the English text.
   */
  private def wrapAndValidate(
    manifest: PluginManifest,
    provider: InstrumentProvider,
    localizations: JarLocalizations
  ): List[Instrument] =
    warnUnknownLocalizationEntries(manifest.id, localizations.instruments.keySet, provider.instruments.map(_.name).toSet)
    provider.instruments.map: instrument =>
      val pluginOrigin = InstrumentOrigin.Plugin(manifest.id)
      if instrument.metadata.sideEffects.isEmpty &&
        (instrument.metadata.category == InstrumentCategory.Network || instrument.metadata.category == InstrumentCategory.Shell)
      then
        logger.warn(s"Plugin ${manifest.id} instrument '${instrument.name}' declares category ${instrument.metadata.category} but no sideEffects — risk level may be understated")
      val merged = localizations.instruments.get(instrument.name) match
        case Some(jarEntries) =>
          instrument.metadata.copy(localizations = mergeLocalizations(instrument.metadata.localizations, jarEntries))
        case None => instrument.metadata
      val finalMetadata = graftEnglishResourceText(manifest.id, merged)
      // The instance is returned unchanged only when its origin is already this plugin and both
      // merging and grafting gave back the same metadata object; eq is used because they return
      // the original object when nothing changes. Any JAR entry at all produces a copy and so
      // leads to a wrapper.
      if instrument.origin == pluginOrigin && (finalMetadata eq instrument.metadata) then instrument
      else new Instrument:
        override val name = instrument.name
        override val origin = pluginOrigin
        override val riskLevel = instrument.riskLevel
        override val metadata = finalMetadata
        override def securityRules = instrument.securityRules
        override def invoke(input: Json, ctx: InvocationContext)(using ec: ExecutionContext) = instrument.invoke(input, ctx)
        override def healthCheck()(using ec: ExecutionContext) = instrument.healthCheck()

  /**
   * Receives LinkageErrors other than NoClassDefFoundError, which the callers catch first. The
   * Left carries the error's class name and message, or "<no message>" when the message is null.
   */
  private def abiLinkageLoadFailure(manifest: PluginManifest, e: LinkageError): Either[PluginLoadError, (LoadedPlugin, PluginManifest)] =
    val detail = s"${e.getClass.getName}: ${Option(e.getMessage).getOrElse("<no message>")}"
    logger.warn(s"Plugin ${manifest.id} v${manifest.version} failed to link against core ${ApiVersions.coreVersion} during load: $detail — skipping plugin")
    Left(InitializationFailed(manifest.id, s"ABI linkage failure: $detail"))

  /**
   * The loader's parent is the host loader, so by standard parent-first delegation the host's copy
   * of any class wins over one bundled in the JAR. The provider class needs a public no-argument
   * constructor. initialize runs before the localization files are read.
   */
  private def loadInProcess(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, (LoadedPlugin, PluginManifest)] =
    try
      val url = jarPath.toUri.toURL
      val classLoader = new URLClassLoader(Array(url), getClass.getClassLoader)
      // A load that fails from here on closes the loader, so the JAR is not left open.
      try
        val providerClass = classLoader.loadClass(manifest.providerClass)
        val provider = providerClass.getDeclaredConstructor().newInstance().asInstanceOf[InstrumentProvider]
        val pluginConfig = pluginConfigs.getOrElse(manifest.id, Map.empty)
        val context = createPluginContext(manifest, pluginConfig)
        provider.initialize(context)
        val localizations = readJarLocalizations(jarPath)
        val instruments = wrapAndValidate(manifest, provider, localizations)
        val loadedPlugin = LoadedPlugin(
          manifest = manifest,
          provider = provider,
          classLoader = Some(classLoader),
          process = None,
          jarPath = jarPath,
          instruments = instruments,
          loadedAt = Instant.now(),
          builtWithConfig = pluginConfig,
          manifestLocalizations = localizations.plugin
        )
        Right((loadedPlugin, manifest))
      catch case e: Throwable =>
        // Closing here releases the JAR. The rethrow hands the error to the outer handler, which
        // classifies it. Errors outside the outer cases, such as OutOfMemoryError, pass out of
        // loadPlugin.
        classLoader.close()
        throw e
    catch
      // Order matters: NoClassDefFoundError is itself a LinkageError, so it must be matched before
      // the general LinkageError case to keep the "Class not found" message.
      case _: ClassNotFoundException =>
        Left(ProviderClassNotFound(manifest.providerClass))
      case e: NoClassDefFoundError =>
        Left(InitializationFailed(manifest.id, s"Class not found: ${e.getMessage}"))
      case e: LinkageError =>
        abiLinkageLoadFailure(manifest, e)
      case e: Exception =>
        Left(InitializationFailed(manifest.id, Option(e.getMessage).getOrElse(e.getClass.getName)))

  // Parentless loader that takes only the shared API and runtime packages from the host
  protected def isolatedPluginClassLoader(urls: Array[java.net.URL]): URLClassLoader =
    // A null parent leaves only the bootstrap loader above this one. getClass here is the
    // anonymous subclass, which the host's loader defines, so names with the listed prefixes
    // resolve to the host's copies. All other names go to the bootstrap loader and then to the
    // JAR. Being protected, it can be overridden.
    new URLClassLoader(urls, null):
      override def loadClass(name: String, resolve: Boolean): Class[?] =
        if name.startsWith("hefty.core.instrument") ||
          name.startsWith("io.circe") ||
          name.startsWith("scala.") ||
          name.startsWith("java.") ||
          name.startsWith("org.slf4j.") ||
          name.startsWith("com.typesafe.scalalogging")
        then getClass.getClassLoader.loadClass(name)
        else super.loadClass(name, resolve)

  /**
   * Same steps and cleanup as loadInProcess, using the isolated loader. The cast to
   * InstrumentProvider works only because the hefty.core.instrument prefix is shared. A
   * plugin-local copy of the interface would be a different class, and the cast would fail as
   * InitializationFailed.
   */
  private def loadClassLoaderIsolated(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, (LoadedPlugin, PluginManifest)] =
    try
      val url = jarPath.toUri.toURL
      val classLoader = isolatedPluginClassLoader(Array(url))
      // A load that fails from here on closes the loader, so the JAR is not left open.
      try
        val providerClass = classLoader.loadClass(manifest.providerClass)
        val provider = providerClass.getDeclaredConstructor().newInstance().asInstanceOf[InstrumentProvider]
        val pluginConfig = pluginConfigs.getOrElse(manifest.id, Map.empty)
        val context = createPluginContext(manifest, pluginConfig)
        provider.initialize(context)
        val localizations = readJarLocalizations(jarPath)
        val instruments = wrapAndValidate(manifest, provider, localizations)
        val loadedPlugin = LoadedPlugin(
          manifest = manifest,
          provider = provider,
          classLoader = Some(classLoader),
          process = None,
          jarPath = jarPath,
          instruments = instruments,
          loadedAt = Instant.now(),
          builtWithConfig = pluginConfig,
          manifestLocalizations = localizations.plugin
        )
        Right((loadedPlugin, manifest))
      catch case e: Throwable =>
        classLoader.close()
        throw e
    catch
      case e: NoClassDefFoundError =>
        Left(InitializationFailed(manifest.id, s"Class not found: ${e.getMessage}"))
      case _: ClassNotFoundException =>
        Left(ProviderClassNotFound(manifest.providerClass))
      case e: LinkageError =>
        abiLinkageLoadFailure(manifest, e)
      case e: Exception =>
        Left(InitializationFailed(manifest.id, Option(e.getMessage).getOrElse(e.getClass.getName)))

  /**
   * Starts a child JVM from the host's own java binary and class path plus the JAR, running
   * ExternalPluginHost with the JAR path and provider class. Requests go to the child's stdin and
   * responses come back one JSON line each from its stdout, while stderr is passed through to the
   * host. Ids 1 and 2 are used for initialize and list.
   */
  private def loadExternal(jarPath: Path, manifest: PluginManifest): Either[PluginLoadError, (LoadedPlugin, PluginManifest)] =
    try
      val javaHome = System.getProperty("java.home")
      val javaBin = Path.of(javaHome, "bin", "java").toString
      val classPath = System.getProperty("java.class.path") + java.io.File.pathSeparator + jarPath.toAbsolutePath
      val pb = ProcessBuilder(
        javaBin,
        "-cp", classPath,
        "hefty.core.instrument.plugin.ExternalPluginHost",
        jarPath.toAbsolutePath.toString,
        manifest.providerClass
      )
      pb.redirectErrorStream(false)
      pb.redirectError(ProcessBuilder.Redirect.INHERIT)

      // A plugin id that resolves outside the plugin directory throws here, before any process
      // starts, and the Exception case reports it as a launch failure.
      val dataDir = resolveInPluginDir(manifest.id)
      Files.createDirectories(dataDir)
      val process = pb.start()
      val writer = new PrintWriter(process.getOutputStream, true)
      val reader = new BufferedReader(new InputStreamReader(process.getInputStream))

      val pluginConfig = pluginConfigs.getOrElse(manifest.id, Map.empty)
      val initParams = InitializeParams(manifest.id, dataDir.toAbsolutePath.toString, pluginConfig,
        ApiVersions.coreVersion, manifest.availableForPlans)
      val initReq = JsonRpcRequest(method = MethodInitialize, params = Some(initParams.asJson), id = 1)
      writer.println(initReq.asJson.noSpaces)

      val initResp = readResponse(reader)
      // An initialize error kills the child at once. A missing response from a process that has
      // exited arrives here as the synthetic "Process terminated" error.
      if initResp.error.isDefined then
        process.destroyForcibly()
        return Left(InitializationFailed(manifest.id, initResp.error.get.message))

      val listReq = JsonRpcRequest(method = MethodListInstruments, id = 2)
      writer.println(listReq.asJson.noSpaces)
      val instrumentsResp = readResponse(reader)

      // A list response that is an error, has no result, or does not decode yields no descriptors.
      // The plugin then loads with zero instruments rather than failing.
      val instrumentDescriptors = instrumentsResp.result
        .flatMap(_.as[ListInstrumentsResult].toOption)
        .map(_.instruments)
        .getOrElse(List.empty)

      val localizations = readJarLocalizations(jarPath)
      warnUnknownLocalizationEntries(manifest.id, localizations.instruments.keySet, instrumentDescriptors.map(_.name).toSet)

      val instruments = instrumentDescriptors.map { desc =>
        createExternalInstrument(manifest.id, desc, localizations.instruments.getOrElse(desc.name, Map.empty), writer, reader)
      }

      // Its instruments list is empty; the real instruments live in LoadedPlugin.instruments.
      // shutdown sends request id 99, waits up to five seconds, and kills the child if it is still
      // alive, whether or not the write succeeded.
      val externalProvider = new InstrumentProvider:
        override def instruments: List[Instrument] = List.empty
        override def initialize(context: PluginContext): Unit = ()
        override def shutdown(): Unit =
          try
            val shutdownReq = JsonRpcRequest(method = MethodShutdown, id = 99)
            writer.println(shutdownReq.asJson.noSpaces)
            process.waitFor(5, TimeUnit.SECONDS)
          finally
            if process.isAlive then process.destroyForcibly()

      val loadedPlugin = LoadedPlugin(
        manifest = manifest,
        provider = externalProvider,
        classLoader = None,
        process = Some(process),
        jarPath = jarPath,
        instruments = instruments,
        loadedAt = Instant.now(),
        builtWithConfig = pluginConfig,
        manifestLocalizations = localizations.plugin
      )
      Right((loadedPlugin, manifest))
    catch
      case e: NoClassDefFoundError =>
        Left(InitializationFailed(manifest.id, s"Class not found: ${e.getMessage}"))
      case e: LinkageError =>
        abiLinkageLoadFailure(manifest, e)
      case e: Exception =>
        Left(InitializationFailed(manifest.id, s"External process launch failed: ${Option(e.getMessage).getOrElse(e.getClass.getName)}"))

  /**
   * Only the exact strings "Error" and "Timeout" are recognized. Any other value, including
   * "error", an empty string or an unknown status, counts as Success.
   */
  private def mapInvokeStatus(s: String): InstrumentResultStatus = s match
    case "Error" => InstrumentResultStatus.Error
    case "Timeout" => InstrumentResultStatus.Timeout
    case _ => InstrumentResultStatus.Success

  /**
   * The data is printed back to a string and decoded as an envelope. When that fails, stdout is
   * taken from the raw JSON by the helper and stderr and attachments are left unset. Status and
   * duration carry over either way.
   */
  private def normalizePluginResult(r: InvokeResult): InstrumentResult =
    val status = mapInvokeStatus(r.status)
    decode[ActionOutputEnvelope](r.data.noSpaces) match
      case Right(envelope) =>
        InstrumentResult.stdio(
          stdout = envelope.stdout,
          stderr = envelope.stderr,
          attachments = envelope.attachments,
          status = status,
          durationMs = r.durationMs
        )
      case Left(_) =>
        InstrumentResult.stdio(
          stdout = InstrumentHelpers.extractStdioFromJson(r.data),
          status = status,
          durationMs = r.durationMs
        )

  /**
   * readLine waits for one full line. A null return means the child's stdout has ended. Both
   * synthetic responses carry id 0, and no response id is ever compared with its request id, so
   * pairing depends entirely on one request and one response at a time under the writer lock.
   */
  private def readResponse(reader: BufferedReader): JsonRpcResponse =
    val line = reader.readLine()
    if line == null then JsonRpcResponse(error = Some(JsonRpcError(-32000, "Process terminated")), id = 0)
    else decode[JsonRpcResponse](line).getOrElse(JsonRpcResponse(error = Some(JsonRpcError(-32700, "Invalid JSON response")), id = 0))

  /**
   * Builds the host-side instrument from a child's descriptor. Access mode is always Shared and
   * platform is always All. The descriptor's own localizations are merged with the JAR files, and
   * the JAR wins field by field.
   */
  private def createExternalInstrument(pluginId: String, desc: InstrumentDescriptorMsg, jarLocalizations: Map[String, LocalizedStrings], writer: PrintWriter, reader: BufferedReader): Instrument =
    // valueOf looks up the exact enum case name and throws for anything else, so an unknown or
    // empty risk string falls back to NetworkWrite.
    val risk = Try(RiskLevel.valueOf(desc.riskLevel)).getOrElse(RiskLevel.NetworkWrite)
    // External instruments never rank below NetworkWrite
    val effectiveRisk = if risk.ordinal >= RiskLevel.NetworkWrite.ordinal then risk else RiskLevel.NetworkWrite
    // An unknown category name falls back to Application.
    val category = Try(InstrumentCategory.valueOf(desc.category)).getOrElse(InstrumentCategory.Application)
    val graftedMetadata = graftEnglishResourceText(pluginId, InstrumentMetadata(
      desc.name,
      category,
      desc.description,
      AccessMode.Shared,
      Platform.All,
      desc.inputSchema,
      desc.outputSchema,
      desc.sideEffects,
      desc.defaultTimeoutMs,
      desc.maxTimeoutMs,
      desc.keywords,
      localizations = mergeLocalizations(desc.localizations, jarLocalizations)
    ))

    new Instrument:
      override val name = desc.name
      override val origin: InstrumentOrigin = InstrumentOrigin.Plugin(pluginId)
      override val riskLevel: RiskLevel = effectiveRisk
      override val metadata: InstrumentMetadata = graftedMetadata

      override def invoke(input: Json, ctx: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
        Future {
          // Holds the lock of the plugin's shared writer across the write and the matching read, so
          // requests sent through any instrument of this plugin are not interleaved with their
          // responses.
          writer.synchronized {
            // The counter is shared by all external plugins of this manager. Starting at 100 keeps
            // invoke ids apart from ids 1, 2 and 99, which the lifecycle requests use.
            val id = externalIdCounter.getAndIncrement()
            val params = InvokeParams(name, input, Some(ctx.activityId), Some(ctx.sessionId),
              ctx.dataDirPath, ctx.billingPlan, ctx.purchasedPlugins)
            val req = JsonRpcRequest(method = MethodInvoke, params = Some(params.asJson), id = id)
            writer.println(req.asJson.noSpaces)

            val resp = readResponse(reader)
            // Also covers a child that has exited (the -32000 response) and an unparsable line
            // (-32700). Both become an Error result with code EXTERNAL_ERROR.
            if resp.error.isDefined then
              InstrumentResult.stdio(
                stdout = "",
                stderr = resp.error.get.message,
                status = InstrumentResultStatus.Error,
                error = Some(InstrumentError("EXTERNAL_ERROR", resp.error.get.message, None))
              )
            else
              // A success response whose result is missing or does not decode as InvokeResult
              // becomes a PROTOCOL_ERROR result rather than a failed Future.
              resp.result.flatMap(_.as[InvokeResult].toOption) match
                case Some(r) =>
                  normalizePluginResult(r)
                case None =>
                  InstrumentResult.stdio(
                    stdout = "",
                    stderr = "Invalid response from external plugin",
                    status = InstrumentResultStatus.Error,
                    error = Some(InstrumentError("PROTOCOL_ERROR", "Invalid invoke response", None))
                  )
          }
        }

      // Reports Healthy without contacting the child process.
      override def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] =
        Future.successful(InstrumentHealth.Healthy)

  /**
   * Declared after the method that uses it, but read only inside invoke, which runs after
   * construction has finished.
   */
  private val externalIdCounter = AtomicLong(100)

  /**
   * Both sides are normalized before the prefix check. With plugin directory /p: "../x" becomes /x
   * and throws, "" and "." equal /p and throw, "a/../b" becomes /p/b and passes. The path returned
   * is pluginDir.resolve(name), not the normalized form.
   */
  private def resolveInPluginDir(name: String): Path =
    val base = pluginDir.toAbsolutePath.normalize
    val target = base.resolve(name).normalize
    if !target.startsWith(base) || target == base then
      throw IllegalArgumentException(s"Plugin path '$name' does not resolve to an entry inside plugin directory $pluginDir")
    pluginDir.resolve(name)

  /**
   * Creates the plugin's data directory under pluginDir, named by its id, and a logger named
   * "hefty.plugin.<id>". The cognition request keeps only the first element of the provider's
   * result. parasitic runs that small map on the thread that completes the Future.
   */
  private def createPluginContext(manifest: PluginManifest, pluginConfig: Map[String, String]): PluginContext =
    val pluginDataDir = resolveInPluginDir(manifest.id)
    Files.createDirectories(pluginDataDir)
    val pluginLogger = org.slf4j.LoggerFactory.getLogger(s"hefty.plugin.${manifest.id}")

    new PluginContext:
      override val pluginId = manifest.id
      override val dataDir = pluginDataDir
      override val config = pluginConfig
      override val heftyVersion = ApiVersions.coreVersion
      override val logger = pluginLogger
      override val availableForPlans = manifest.availableForPlans
      override def requestCognition(prompt: String, maxTokens: Int): Future[String] =
        cognitionProvider match
          case Some(provider) => provider.complete(prompt, maxTokens).map(_._1)(using ExecutionContext.parasitic)
          case None => Future.failed(RuntimeException("Cognition not available"))
      override def requestEmbedding(text: String): Future[Array[Float]] =
        embeddingService match
          case Some(svc) => svc.embed(text).map(_.toArray)(using ExecutionContext.parasitic)
          case None => Future.failed(RuntimeException("Embedding service not available"))

  /**
   * The running core must be at least the required version, so a minimum of 0.30.0 rejects core
   * 0.29.5.
   */
  private def isVersionCompatible(required: String, actual: String): Boolean =
    SemVer.compare(actual, required) >= 0

  /**
   * Needs both a core no older than the stamp and the same major version. For a stamp of 1.2.0,
   * core 1.5.0 passes, core 2.0.0 fails despite being newer, and core 1.1.0 fails.
   */
  private def isCoreAbiCompatible(min: String, current: String): Boolean =
    SemVer.compare(current, min) >= 0 && SemVer.parse(current).major == SemVer.parse(min).major

  /**
   * Groups by id and sorts each group newest first. sortWith is stable, so among equal versions
   * the one listed first is kept. Every other JAR in the group is deleted from disk, older or not.
   * Example: foo 1.0.0 in a.jar and foo 1.2.0 in b.jar keeps b.jar and deletes a.jar.
   */
  private def deduplicateByVersion(plugins: List[(Path, PluginManifest)]): List[(Path, PluginManifest)] =
    plugins.groupBy(_._2.id).values.flatMap { group =>
      if group.size == 1 then group
      else
        val sorted = group.sortWith((a, b) => SemVer.compare(a._2.version, b._2.version) > 0)
        val (keepPath, keepManifest) = sorted.head
        sorted.tail.foreach { case (path, manifest) =>
          if SemVer.compare(keepManifest.version, manifest.version) > 0 then
            logger.warn(s"Plugin '${manifest.id}' v${manifest.version} from ${path.getFileName} skipped — newer v${keepManifest.version} found in ${keepPath.getFileName}")
          else
            logger.warn(s"Plugin '${manifest.id}' has duplicate JARs at same version v${manifest.version}: using ${keepPath.getFileName}, ignoring ${path.getFileName}")

          Try(Files.deleteIfExists(path)) match
            case Success(true) =>
              logger.info(s"Deleted stale plugin JAR: ${path.getFileName}")
            case Success(false) =>
              logger.debug(s"Stale plugin JAR already removed: ${path.getFileName}")
            case Failure(e) =>
              logger.warn(s"Failed to delete stale plugin JAR ${path.getFileName}: ${e.getMessage}")
        }
        List(sorted.head)
    }.toList

  /**
   * Opens and reads the manifest of every JAR in the directory. JARs whose manifest cannot be read
   * never match, so the delete helpers leave them in place.
   */
  private def findAllPluginJars(pluginId: String): List[Path] =
    if !Files.isDirectory(pluginDir) then return List.empty
    Using.resource(Files.list(pluginDir)) { files =>
      files.iterator().asScala
        .filter(_.toString.endsWith(".jar"))
        .filter { jarPath =>
          readManifest(jarPath) match
            case Right(m) => m.id == pluginId
            case Left(_) => false
        }
        .toList
    }

  /**
   * Path equality is textual. It matches here because both the listed paths and the target come
   * from pluginDir.resolve(file name). Delete failures are logged and never thrown.
   */
  private def deleteAllPluginJarsExcept(pluginId: String, keepJar: Path): Unit =
    findAllPluginJars(pluginId).foreach { jar =>
      if jar != keepJar then
        Try(Files.deleteIfExists(jar)) match
          case Success(true) => logger.info(s"Deleted old plugin JAR: ${jar.getFileName}")
          case Success(false) => logger.debug(s"Old plugin JAR already removed: ${jar.getFileName}")
          case Failure(e) => logger.warn(s"Failed to delete old plugin JAR ${jar.getFileName}: ${e.getMessage}")
    }

  /**
   * Removes every JAR whose manifest declares this id, including ones that were never loaded.
   */
  private def deleteAllPluginJars(pluginId: String): Unit =
    findAllPluginJars(pluginId).foreach { jar =>
      Try(Files.deleteIfExists(jar)) match
        case Success(true) => logger.info(s"Deleted plugin JAR: ${jar.getFileName}")
        case Success(false) => logger.debug(s"Plugin JAR already removed: ${jar.getFileName}")
        case Failure(e) => logger.warn(s"Failed to delete plugin JAR ${jar.getFileName}: ${e.getMessage}")
    }

  /**
   * A missing manifest entry gives ManifestNotFound. Bad JSON and I/O errors, such as a file that
   * is not a ZIP archive, both give ManifestParseError. flatten joins the Try around the inner
   * Either into a single Either.
   */
  private def readManifest(jarPath: Path): Either[PluginLoadError, PluginManifest] =
    Using(new JarFile(jarPath.toFile)) { jar =>
      val entry = jar.getEntry(manifestPath)
      if entry == null then Left[PluginLoadError, PluginManifest](ManifestNotFound(jarPath))
      else
        val content = Using.resource(jar.getInputStream(entry)) { is =>
          scala.io.Source.fromInputStream(is).mkString
        }
        decode[PluginManifest](content).left.map(e => ManifestParseError(jarPath, e.getMessage))
    }.toEither
      .left.map(e => ManifestParseError(jarPath, e.getMessage))
      .flatten

  // Reserved localization key carrying the plugin's own name and description
  private val PluginManifestEntryKey = "_plugin"

  /**
   * Each file META-INF/hefty-i18n/<lang>.json maps keys to strings. The "_plugin" key goes to the
   * plugin's own map and every other key is an instrument name, producing instrument -> language
   * -> strings. Files in subdirectories fail the language pattern. Any failure to open the JAR
   * returns empty maps and never throws.
   */
  private def readJarLocalizations(jarPath: Path): JarLocalizations =
    Using(new JarFile(jarPath.toFile)) { jar =>
      val entriesByLanguage = jar.entries().asScala.toList.flatMap { entry =>
        val name = entry.getName
        if name.startsWith(s"$i18nDir/") && name.endsWith(".json") then
          val language = name.stripPrefix(s"$i18nDir/").stripSuffix(".json")
          if !languagePattern.matches(language) then
            logger.warn(s"Skipping localization file '$name' in plugin JAR ${jarPath.getFileName}: file name is not a language code (expected 'll' or 'll-RR')")
            None
          else
            val content = Using.resource(jar.getInputStream(entry)) { is =>
              scala.io.Source.fromInputStream(is).mkString
            }
            decode[Map[String, LocalizedStrings]](content) match
              case Right(entries) => Some(language -> entries)
              case Left(error) =>
                logger.warn(s"Skipping unparsable localization file '$name' in plugin JAR ${jarPath.getFileName}: ${error.getMessage}")
                None
        else None
      }.toMap

      val instruments = scala.collection.mutable.Map.empty[String, Map[String, LocalizedStrings]]
      val plugin = scala.collection.mutable.Map.empty[String, LocalizedStrings]
      entriesByLanguage.foreach { (language, entries) =>
        entries.foreach { (key, strings) =>
          val normalized = normalizeLocalizedStrings(strings)
          if key == PluginManifestEntryKey then
            // Comparing with an all-default LocalizedStrings detects entries that normalization
            // left with every field unset; those entries are dropped.
            if normalized != LocalizedStrings() then plugin.update(language, normalized)
            else
              logger.debug(s"Reserved '$PluginManifestEntryKey' entry in language '$language' of plugin JAR ${jarPath.getFileName} has only blank fields — ignoring")
          else if normalized != LocalizedStrings() then
            // Builds each instrument's language map one file at a time. A language appears at most
            // once per instrument because files are keyed by language.
            instruments.updateWith(key)(existing => Some(existing.getOrElse(Map.empty) + (language -> normalized)))
            normalized.parameters.foreach { params =>
              logger.debug(s"Localization entry for '$key' in language '$language' of plugin JAR ${jarPath.getFileName} carries ${params.size} parameter descriptions")
            }
          else
            logger.debug(s"Localization entry for '$key' in language '$language' of plugin JAR ${jarPath.getFileName} has only blank fields — ignoring")
        }
      }
      if instruments.nonEmpty then
        logger.debug(s"Loaded localization entries for ${instruments.size} instruments from plugin JAR ${jarPath.getFileName}")
      JarLocalizations(instruments.toMap, plugin.toMap)
    } match
      case Success(result) => result
      case Failure(e) =>
        logger.warn(s"Failed to read localization entries from plugin JAR ${jarPath.getFileName}: ${e.getMessage}")
        JarLocalizations(Map.empty, Map.empty)

  /**
   * Blank strings become None but non-blank text keeps its spacing. In keywords, List(" ",
   * "search") becomes Some(List("search")) and List("") becomes None. Each parameter is rebuilt
   * with only a non-blank description, and an empty parameter map becomes None.
   */
  private def normalizeLocalizedStrings(ls: LocalizedStrings): LocalizedStrings =
    LocalizedStrings(
      name = ls.name.filter(_.trim.nonEmpty),
      description = ls.description.filter(_.trim.nonEmpty),
      keywords = ls.keywords.map(_.filter(_.trim.nonEmpty)).filter(_.nonEmpty),
      parameters = ls.parameters
        .map(_.flatMap { (k, v) => v.description.filter(_.trim.nonEmpty).map(d => k -> ParamStrings(Some(d))) })
        .filter(_.nonEmpty)
    )

  /**
   * Covers the union of both language sets, normalizing each side first. The secondary side wins
   * field by field. Example: primary en name "Fetch" plus secondary en description "Gets pages"
   * gives both fields. Languages that end up with no fields are dropped.
   */
  private def mergeLocalizations(
    primary: Map[String, LocalizedStrings],
    secondary: Map[String, LocalizedStrings]
  ): Map[String, LocalizedStrings] =
    (primary.keySet ++ secondary.keySet).flatMap: lang =>
      val a = normalizeLocalizedStrings(primary.getOrElse(lang, LocalizedStrings()))
      val b = normalizeLocalizedStrings(secondary.getOrElse(lang, LocalizedStrings()))
      val merged = LocalizedStrings(
        name = b.name.orElse(a.name),
        description = b.description.orElse(a.description),
        keywords = b.keywords.orElse(a.keywords),
        parameters = mergeParameters(a.parameters, b.parameters)
      )
      if merged == LocalizedStrings() then None
      else Some(lang -> merged)
    .toMap

  /**
   * Combines per parameter name, with the secondary entry replacing the primary one whole. If
   * neither side has any entries, the result is None.
   */
  private def mergeParameters(
    primary: Option[Map[String, ParamStrings]],
    secondary: Option[Map[String, ParamStrings]]
  ): Option[Map[String, ParamStrings]] =
    val b = secondary.getOrElse(Map.empty)
    val merged = b ++ primary.getOrElse(Map.empty).filterNot((k, _) => b.contains(k))
    if merged.isEmpty then None else Some(merged)

  /**
   * Reads only the "en" entry. The description is filled only when blank, and keywords only when
   * empty. Parameter descriptions are written into each matching object property of
   * inputSchema.properties, replacing any description already there. The same instance is returned
   * when nothing changes, which wrapAndValidate relies on.
   */
  private def graftEnglishResourceText(pluginId: String, metadata: InstrumentMetadata): InstrumentMetadata =
    val en = metadata.localizations.get("en")
    val englishDescription = en.flatMap(_.description).filter(_.trim.nonEmpty)
    val graftDescription = englishDescription.filter(_ => metadata.description.trim.isEmpty)
    if graftDescription.isDefined then
      logger.debug(s"Backfilling empty description of plugin $pluginId instrument '${metadata.name}' from the English resource file")

    // The English list must contain at least one non-blank keyword. When it does, the whole list
    // is taken, blanks included.
    val englishKeywords = en.flatMap(_.keywords).filter(_.exists(_.trim.nonEmpty))
    val graftKeywords = englishKeywords.filter(_ => metadata.keywords.isEmpty)
    if graftKeywords.isDefined then
      logger.debug(s"Backfilling empty keywords of plugin $pluginId instrument '${metadata.name}' " +
        s"from the English resource file (${graftKeywords.get.size} keywords)")

    val paramDescs = en.flatMap(_.parameters).getOrElse(Map.empty)
    val graftedInputSchema =
      if paramDescs.isEmpty then metadata.inputSchema
      else
        // Applies only when the schema is an object whose "properties" is also an object; any
        // other shape is kept as it is.
        metadata.inputSchema.asObject.flatMap(_("properties").flatMap(_.asObject)) match
          case None => metadata.inputSchema
          case Some(properties) =>
            // JsonObject keeps insertion order, so rebuilding the properties in toList order keeps
            // the original property order.
            val (rewritten, patched) = properties.toList.foldLeft((JsonObject.empty, 0)):
              case ((obj, patchedCount), (name, propJson)) =>
                val desc = paramDescs.get(name).flatMap(_.description).filter(_.trim.nonEmpty)
                desc.flatMap(d => propJson.asObject.map(o => (d, o))) match
                  case Some((descText, propObj)) =>
                    (obj.add(name, propObj.add("description", Json.fromString(descText)).asJson), patchedCount + 1)
                  // Properties without a matching English description, and properties that are not
                  // objects (such as a bare true), are copied unchanged.
                  case None => (obj.add(name, propJson), patchedCount)
            val orphaned = paramDescs.keySet.count(name => !properties.contains(name))
            if orphaned > 0 then
              logger.debug(s"Ignoring $orphaned English parameter descriptions of plugin " +
                s"$pluginId instrument '${metadata.name}' matching no inputSchema property")
            // Returning the original schema when nothing was patched keeps the reference equality
            // checked at the end.
            if patched == 0 then metadata.inputSchema
            else
              logger.debug(s"Rewrote $patched inputSchema parameter descriptions " +
                s"of plugin $pluginId instrument '${metadata.name}' from the English resource file")
              // add replaces only the "properties" key; other schema keys such as "required" stay
              // as they were.
              metadata.inputSchema.mapObject(_.add("properties", rewritten.asJson))

    if graftDescription.isEmpty && graftKeywords.isEmpty && (graftedInputSchema eq metadata.inputSchema) then metadata
    else metadata.copy(
      description = graftDescription.getOrElse(metadata.description),
      keywords = graftKeywords.getOrElse(metadata.keywords),
      inputSchema = graftedInputSchema
    )

  /**
   * This only logs. Keys with no matching instrument still stay in the localization map passed on.
   */
  private def warnUnknownLocalizationEntries(pluginId: String, jarEntries: Set[String], providedInstruments: Set[String]): Unit =
    jarEntries.foreach: instrumentName =>
      if !providedInstruments.contains(instrumentName) then
        logger.warn(s"Plugin $pluginId ships localizations for instrument '$instrumentName' which it does not provide — ignoring entry")

  /**
   * Removes the plugin from the maps before shutdown, so lookups stop finding it even if shutdown
   * blocks or throws. A shutdown that throws still closes the loader and kills the process. Errors
   * from shutdown, close and kill are swallowed, and true is returned whenever the id was loaded.
   * pluginConfigs is left untouched.
   */
  def unloadPlugin(pluginId: String): Boolean =
    loadedPlugins.remove(pluginId) match
      case Some(plugin) =>
        // Instruments leave the index right after the plugin leaves loadedPlugins, before any
        // shutdown code runs.
        plugin.instruments.foreach(i => instrumentIndex.remove(i.name))
        Try {
          try plugin.provider.shutdown()
          finally
            plugin.classLoader match
              case Some(cl: URLClassLoader) => cl.close()
              case _ =>
            // For external plugins the provider's own shutdown has already waited and killed the
            // child. This is a second kill, made only if the child is still alive.
            plugin.process.foreach(p => if p.isAlive then p.destroyForcibly())
        }
        logger.info(s"Plugin $pluginId unloaded")
        true
      case None =>
        false

  /**
   * Tears the plugin down the same way as unloadPlugin, then deletes every JAR in the directory
   * whose manifest has this id, not only the loaded one. Returns the loaded JAR's path. An id that
   * is not loaded returns None and deletes nothing. The stored config is kept.
   */
  def uninstallPlugin(pluginId: String): Option[Path] =
    loadedPlugins.remove(pluginId) match
      case Some(plugin) =>
        val jarPath = plugin.jarPath
        plugin.instruments.foreach(i => instrumentIndex.remove(i.name))
        Try {
          try plugin.provider.shutdown()
          finally
            plugin.classLoader match
              case Some(cl: URLClassLoader) => cl.close()
              case _ =>
            plugin.process.foreach(p => if p.isAlive then p.destroyForcibly())
        }
        deleteAllPluginJars(pluginId)
        logger.info(s"Plugin $pluginId uninstalled")
        Some(jarPath)
      case None =>
        None

  /**
   * TrieMap iterates over a snapshot, so unloadPlugin may remove entries during the loop. The
   * unload order is unspecified, so dependents may be shut down after their dependencies.
   */
  def shutdown(): Unit =
    loadedPlugins.keys.foreach(unloadPlugin)
    logger.info("PluginManager shutdown complete")

  /**
   * A loaded id is routed to updatePlugin. Otherwise the JAR is copied to
   * hefty-plugin-<id>-<version>.jar, replacing a file of that name, and loaded from the copy; id
   * "foo" at 1.2.0 gives hefty-plugin-foo-1.2.0.jar. Copy failures are returned without a
   * failedPlugins entry, and older JARs of the id stay on disk.
   */
  def installPlugin(jarPath: Path): Either[PluginLoadError, PluginManifest] =
    readManifest(jarPath).flatMap { manifest =>
      if loadedPlugins.contains(manifest.id) then
        updatePlugin(manifest.id, jarPath)
      else
        Try(resolveInPluginDir(s"hefty-plugin-${manifest.id}-${manifest.version}.jar")).toEither
          .left.map(e => InitializationFailed(manifest.id, e.getMessage))
          .flatMap { targetPath =>
            Try(Files.copy(jarPath, targetPath, StandardCopyOption.REPLACE_EXISTING)).toEither
              .left.map(e => InitializationFailed(manifest.id, s"Failed to copy JAR: ${e.getMessage}"))
              .flatMap(_ => loadPlugin(targetPath, manifest))
          }
    }

  /**
   * Rejects a JAR whose id does not match. Unloading first closes the old class loader, which
   * holds its JAR open, before the copy may overwrite a file of the same name. If the copy or load
   * fails, the old plugin stays unloaded and its JARs stay on disk. On success, every other JAR of
   * the id is deleted.
   */
  def updatePlugin(pluginId: String, jarPath: Path): Either[PluginLoadError, PluginManifest] =
    readManifest(jarPath).flatMap { newManifest =>
      if newManifest.id != pluginId then
        Left(InitializationFailed(pluginId, s"JAR manifest declares id '${newManifest.id}', expected '$pluginId'"))
      else
        Try(resolveInPluginDir(s"hefty-plugin-${newManifest.id}-${newManifest.version}.jar")).toEither
          .left.map(e => InitializationFailed(newManifest.id, e.getMessage))
          .flatMap { targetPath =>
            // Unloading leaves pluginConfigs untouched, so this is the config the new load is
            // built with. After the load, the config is passed to updatePluginConfig, and its
            // result is only logged.
            val savedConfig = pluginConfigs.getOrElse(pluginId, Map.empty)
            unloadPlugin(pluginId)
            Try(Files.copy(jarPath, targetPath, StandardCopyOption.REPLACE_EXISTING)).toEither
              .left.map(e => InitializationFailed(newManifest.id, s"Failed to copy JAR: ${e.getMessage}"))
              .flatMap(_ => loadPlugin(targetPath, newManifest))
              .map { manifest =>
                deleteAllPluginJarsExcept(pluginId, targetPath)
                if savedConfig.nonEmpty then
                  val liveUpdate = updatePluginConfig(pluginId, savedConfig)
                  logger.info(s"Plugin $pluginId config restored after update (liveUpdate=$liveUpdate, ${savedConfig.size} keys)")
                manifest
              }
          }
    }

  def pluginDirectory: Path = pluginDir

  def isPluginLoaded(pluginId: String): Boolean = loadedPlugins.contains(pluginId)

  /**
   * Every loaded plugin is reported as Initialized; the order follows the map's iteration and is
   * unspecified.
   */
  def listPlugins(): List[PluginInfo] =
    loadedPlugins.values.map { plugin =>
      PluginInfo(
        manifest = plugin.manifest,
        state = PluginState.Initialized,
        jarPath = plugin.jarPath,
        instrumentCount = plugin.instruments.size,
        instrumentNames = plugin.instruments.map(_.name),
        hasConfigSchema = plugin.provider.configSchema.isDefined,
        loadedAt = plugin.loadedAt
      )
    }.toList

  def getPlugin(pluginId: String): Option[PluginInfo] =
    loadedPlugins.get(pluginId).map { plugin =>
      PluginInfo(
        manifest = plugin.manifest,
        state = PluginState.Initialized,
        jarPath = plugin.jarPath,
        instrumentCount = plugin.instruments.size,
        instrumentNames = plugin.instruments.map(_.name),
        hasConfigSchema = plugin.provider.configSchema.isDefined,
        loadedAt = plugin.loadedAt
      )
    }

  /**
   * loadedAt carries the time of the failure. The failure reason is classified from the stored
   * error, the manifest and the running core version.
   */
  def listFailedPlugins(): List[PluginInfo] =
    failedPlugins.values.map: entry =>
      PluginInfo(
        manifest = entry.manifest,
        state = PluginState.Failed(entry.error.message),
        jarPath = entry.jarPath,
        instrumentCount = 0,
        instrumentNames = Nil,
        hasConfigSchema = false,
        loadedAt = entry.failedAt,
        failureReason = Some(PluginFailureReason.classify(entry.error, entry.manifest, ApiVersions.coreVersion))
      )
    .toList

  def get(name: String): Option[Instrument] = instrumentIndex.get(name)

  /**
   * Returns a copy of the current values; later loads and unloads do not change a list already
   * returned.
   */
  def allInstruments: List[Instrument] = instrumentIndex.values.toList

  def getInstruments(pluginId: String): List[Instrument] =
    loadedPlugins.get(pluginId).map(_.instruments).getOrElse(List.empty)

  def instrumentNames: Set[String] = instrumentIndex.keySet.toSet

  /**
   * Only an exact language match is used, with no fallback to English. Example: id "foo" with a
   * "de" name "Abruf" yields "plugin.foo.name" -> "Abruf".
   */
  def pluginLocalizationKeys(language: String): Map[String, String] =
    val keys = loadedPlugins.values.toList.flatMap: plugin =>
      plugin.manifestLocalizations.get(language) match
        case Some(ls) =>
          val nameKeys = ls.name.map(n => s"plugin.${plugin.manifest.id}.name" -> n).toList
          val descKeys = ls.description.map(d => s"plugin.${plugin.manifest.id}.description" -> d).toList
          nameKeys ++ descKeys
        case None => Nil
    .toMap

    if keys.nonEmpty then
      logger.debug(s"Overlaying ${keys.size} plugin manifest localization keys for language '$language'")
    keys

  /**
   * Reads the localizations in the merged metadata of each indexed instrument, matching the
   * language exactly. Non-empty keyword lists are joined with ", ", so List("web", "fetch")
   * becomes "web, fetch".
   */
  def instrumentLocalizationKeys(language: String): Map[String, String] =
    val keys = instrumentIndex.values.toList.flatMap: instrument =>
      instrument.metadata.localizations.get(language) match
        case Some(localized) =>
          val nameKeys = localized.name.map(n => InstrumentI18n.nameKey(instrument.name) -> n).toList
          val descKeys = localized.description.map(d => InstrumentI18n.descriptionKey(instrument.name) -> d).toList
          val kwKeys = localized.keywords.filter(_.nonEmpty).map(kw => InstrumentI18n.keywordsKey(instrument.name) -> kw.mkString(", ")).toList
          nameKeys ++ descKeys ++ kwKeys
        case None => Nil
    .toMap

    if keys.nonEmpty then
      logger.debug(s"Overlaying ${keys.size} plugin localization keys for language '$language'")
    keys

  /**
   * When several plugin instrument names are also core names, the one returned is whichever the
   * index yields first.
   */
  def hasConflict(coreInstruments: Set[String]): Option[String] =
    instrumentIndex.keys.find(coreInstruments.contains)

  def getConfigSchema(pluginId: String): Option[Json] =
    loadedPlugins.get(pluginId).flatMap(_.provider.configSchema)

  def availabilityProbe(pluginId: String): Option[() => Future[InstrumentHealth]] =
    loadedPlugins.get(pluginId).flatMap(_.provider.availabilityProbe)

  def getPluginConfig(pluginId: String): Map[String, String] =
    pluginConfigs.getOrElse(pluginId, Map.empty)

  /**
   * Gives the config the current instruments were built with. This can differ from getPluginConfig
   * after an update the provider could not apply live.
   */
  def pluginConfigBuiltWith(pluginId: String): Option[Map[String, String]] =
    loadedPlugins.get(pluginId).map(_.builtWithConfig)

  /**
   * The config is stored before anything else, so it applies at the next load even when false is
   * returned. None from the provider leaves the old instruments, and the builtWithConfig they were
   * made with, in place. The original provider stays in the copied LoadedPlugin; the throwaway
   * provider only passes the new list to wrapAndValidate.
   */
  def updatePluginConfig(pluginId: String, config: Map[String, String]): Boolean =
    pluginConfigs(pluginId) = config
    loadedPlugins.get(pluginId) match
      case None => false
      case Some(plugin) =>
        plugin.provider.onConfigUpdated(config) match
          case Some(newInstruments) =>
            // The old names come out of the index first so the collision check does not report the
            // plugin against its own previous instruments.
            plugin.instruments.foreach(i => instrumentIndex.remove(i.name))
            val provider = new InstrumentProvider:
              override def instruments: List[Instrument] = newInstruments
              override def initialize(context: PluginContext): Unit = ()
              override def shutdown(): Unit = ()
            val wrapped = wrapAndValidate(plugin.manifest, provider, readJarLocalizations(plugin.jarPath))
            val updated = plugin.copy(instruments = wrapped, builtWithConfig = config)
            // A rebuilt name owned by another plugin is refused as at load, and the old instruments
            // are indexed again.
            checkNameCollisions(updated, plugin.manifest) match
              case Left(collision) =>
                plugin.instruments.foreach(i => instrumentIndex.put(i.name, i))
                logger.warn(s"Plugin $pluginId configuration update refused: ${collision.message}")
                false
              case Right(_) =>
                // As at load, the plugin map is updated before the index, and the listener is told
                // last.
                loadedPlugins.update(pluginId, updated)
                wrapped.foreach(i => instrumentIndex.put(i.name, i))
                logger.info(s"Plugin $pluginId configuration updated live with ${wrapped.size} instruments")
                notifyInstrumentsRebuilt(pluginId, wrapped.size)
                true
          case None =>
            logger.info(s"Plugin $pluginId does not support live config updates — restart required")
            false

  /**
   * The manifest and path are kept so a failed plugin can still be listed, and so a scan can drop
   * the entry once the JAR is gone.
   */
  private case class FailedPluginEntry(
    manifest: PluginManifest,
    jarPath: Path,
    error: PluginLoadError,
    failedAt: Instant
  )

  /**
   * instruments maps instrument name to language to strings. plugin maps language to the strings
   * filed under the reserved key.
   */
  private case class JarLocalizations(
    instruments: Map[String, Map[String, LocalizedStrings]],
    plugin: Map[String, LocalizedStrings]
  )

  /**
   * An external plugin has no classLoader and a process; the other two modes have a classLoader
   * and no process. manifestLocalizations feeds pluginLocalizationKeys.
   */
  private case class LoadedPlugin(
    manifest: PluginManifest,
    provider: InstrumentProvider,
    classLoader: Option[ClassLoader],
    process: Option[Process],
    jarPath: Path,
    instruments: List[Instrument],
    loadedAt: Instant,
    builtWithConfig: Map[String, String],
    manifestLocalizations: Map[String, LocalizedStrings] = Map.empty
  )
