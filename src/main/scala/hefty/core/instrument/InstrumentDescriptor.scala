package hefty.core.instrument

import io.circe.*

/** Full descriptor for an instrument.
  *
  * Combines metadata with runtime information (origin, risk level).
  */
case class InstrumentDescriptor(
    name: String,
    origin: InstrumentOrigin,
    riskLevel: RiskLevel,
    capabilities: Set[Capability],
    metadata: InstrumentMetadata,
)

object InstrumentDescriptor:
  /** Derived encoder with the default configuration.
    */
  given Encoder[InstrumentDescriptor] =
    // The default configuration keeps the case class field names as JSON keys, so renaming a field
    // changes the wire format.
    io.circe.derivation.ConfiguredEncoder.derived[InstrumentDescriptor](using io.circe.derivation.Configuration.default)

  /** Derived decoder with the default configuration.
    */
  given Decoder[InstrumentDescriptor] =
    io.circe.derivation.ConfiguredDecoder.derived[InstrumentDescriptor](using io.circe.derivation.Configuration.default)

  /** Infer descriptor from metadata and origin.
    *
    * Derives risk level and capabilities from metadata, using the provided origin.
    */
  def fromMetadata(metadata: InstrumentMetadata, origin: InstrumentOrigin): InstrumentDescriptor =
    // Risk and capabilities are derived independently from the same metadata. The origin is passed
    // through unchanged.
    val derivedRiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)
    val inferredCapabilities = inferCapabilities(metadata)
    apply(
      name = metadata.name,
      origin = origin,
      riskLevel = derivedRiskLevel,
      capabilities = inferredCapabilities,
      metadata = metadata,
    )

  /** Infer capabilities from metadata side effects and category.
    *
    * @param metadata Instrument metadata
    * @return Inferred capability set
    */
  private def inferCapabilities(metadata: InstrumentMetadata): Set[Capability] =
    import scala.collection.mutable

    val caps = mutable.Set[Capability]()

    // With side effects, Read is granted only in shared access mode
    if metadata.sideEffects.nonEmpty then
      // For example, List("filesystem") in a non-Shared mode gives {Write} with no Read.
      if metadata.accessMode == AccessMode.Shared then
        caps += Capability.Read
    else
      caps += Capability.Read // Default capability

    // Filesystem side effects -> Write
    if metadata.sideEffects.contains("filesystem") then
      caps += Capability.Write

    // Process/shell side effects -> Execute
    if metadata.sideEffects.contains("process") ||
      metadata.sideEffects.contains("shell") ||
      metadata.category == InstrumentCategory.Shell
    then
      caps += Capability.Execute

    // Network side effects -> Network
    if metadata.sideEffects.contains("network") ||
      metadata.category == InstrumentCategory.Network
    then
      // The category alone adds Network, so no side effects with the Network category gives {Read,
      // Network}.
      caps += Capability.Network

    // Security-sensitive side effects -> Secrets
    if metadata.sideEffects.contains("secrets") ||
      metadata.sideEffects.contains("wallet")
    then
      caps += Capability.Secrets

    // Returns an immutable set, which can be empty, e.g. List("cache") in a non-Shared mode.
    caps.toSet
