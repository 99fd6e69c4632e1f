/*
 * A singleton ActivityEvent with no data, matched by identity in patterns.
 */
package unnamed

case object StartBridge extends ActivityEvent
