/*
 * An ActivityEvent that carries a new configuration as string key-value pairs.
 */
package unnamed

case class ReconfigureBridge(config: Map[String, String]) extends ActivityEvent
