/*
 * Lists the capability kinds an instrument may need and gives them JSON codecs from the shared
 * enum helper, which decodes against every case.
 */
package hefty.core.instrument

import io.circe.*
import unnamed.EnumCodecs

/** Fine-grained capabilities an instrument may require.
  */
enum Capability:
  case Read, Write, Execute, Network, Secrets, UserInteraction

object Capability:
  given Encoder[Capability] = EnumCodecs.encoder[Capability]

  given Decoder[Capability] = EnumCodecs.decoder[Capability](Capability.values, "capability")
