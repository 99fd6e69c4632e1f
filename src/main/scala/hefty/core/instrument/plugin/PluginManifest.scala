package hefty.core.instrument.plugin

import hefty.core.instrument.Platform
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

case class PluginManifest(
  id: String,
  name: String,
  version: String,
  author: Option[String],
  // A missing or null `description` decodes as ""; encoding always writes the field.
  description: String = "",
  minHeftyVersion: Option[String],
  platforms: List[Platform],
  providerClass: String,
  dependencies: List[String],
  isolationMode: IsolationMode,
  externalService: Option[ExternalServiceInfo] = None,
  availableForPlans: Option[List[String]] = None,
  category: Option[String] = None,
  coreAbiVersion: Option[String] = None
)

object PluginManifest:
  // Derived encoder, post-processed so the `description` field is always present.
  given Encoder[PluginManifest] =
    val base = ConfiguredEncoder.derived[PluginManifest]
    Encoder.instance { manifest =>
      base
        .apply(manifest)
        .mapObject(_.add("description", descriptionJson(manifest.description)))
    }

  // Derived decoder; a missing or null `description` is replaced by "" before decoding.
  given Decoder[PluginManifest] =
    val base = ConfiguredDecoder.derived[PluginManifest]
    Decoder.instance { cursor =>
      val json = cursor.value
      // Round trip: description "   " encodes as null and decodes back as "", so whitespace-only
      // text is lost.
      val normalized = json.asObject match
        // Only a top-level object is patched; anything else reaches the derived decoder unchanged.
        case Some(obj) if !obj.contains("description") || obj("description").contains(Json.Null) =>
          Json.fromJsonObject(obj.add("description", Json.fromString("")))
        case _ => json
      base.decodeJson(normalized)
    }
