/*
 * Unchecked exception type that carries only a message string.
 */
package unnamed

class ProviderException(message: String) extends RuntimeException(message)
