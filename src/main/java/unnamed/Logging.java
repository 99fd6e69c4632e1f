/*
 * Gives implementing classes the lazily created logger that scala-logging's LazyLogging trait
 * supplies.
 */
package unnamed;

import com.typesafe.scalalogging.LazyLogging;

public interface Logging extends LazyLogging {}
