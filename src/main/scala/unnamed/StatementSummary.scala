/*
 * Pairs a predicate with a value as plain strings, with no decoder given.
 */
package unnamed

case class StatementSummary(predicate: String, value: String)
