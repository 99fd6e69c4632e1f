/*
 * Lifecycle states of a plugin, with a JSON encoder used for reporting.
 */
package hefty.core.instrument.plugin

import io.circe.Encoder
import io.circe.Json

enum PluginState:
  case Loaded
  case Initialized
  case Failed(error: String)
  case Unloaded

object PluginState:
  /**
   * Three states encode as plain strings, but Failed becomes an object with state and error, so
   * readers must handle both shapes.
   */
  given Encoder[PluginState] = Encoder.instance {
    case PluginState.Loaded             => Json.fromString("loaded")
    case PluginState.Initialized        => Json.fromString("initialized")
    case PluginState.Failed(error)      => Json.obj("state" -> Json.fromString("failed"), "error" -> Json.fromString(error))
    case PluginState.Unloaded           => Json.fromString("unloaded")
  }
