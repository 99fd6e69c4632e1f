package hefty.core.instrument.plugin

object SemVer {
  /** A very small, dependency-free parser for SemVer-ish strings. */
  final case class Parsed(major: Int, minor: Int, patch: Int, prerelease: List[String])

  def parse(s: String): Parsed = {
    // Versions differing only after '+' compare equal.
    val core = s.takeWhile(_ != '+') // ignore build metadata
    val (nums, pre) = core.span(_ != '-')
    // Non-numeric or Int-overflowing parts become 0, so "1.x.3" parses as 1.0.3; missing parts
    // also default to 0.
    val parts = nums.split("[.]").map(p => scala.util.Try(p.toInt).getOrElse(0))
    val maj = parts.lift(0).getOrElse(0)
    val min = parts.lift(1).getOrElse(0)
    val pat = parts.lift(2).getOrElse(0)
    val preRel =
      if (pre.isEmpty) List.empty
      else pre.substring(1).split("[.]").toList // drop '-' and split
    Parsed(maj, min, pat, preRel)
  }

  /** Total order: release > prerelease; numeric ids compare numerically. */
  def compare(a: String, b: String): Int = {
    val pa = parse(a); val pb = parse(b)
    List(
      Integer.compare(pa.major, pb.major),
      Integer.compare(pa.minor, pb.minor),
      Integer.compare(pa.patch, pb.patch)
    ).find(_ != 0) match {
      case Some(c) => c
      case None =>
        // If numeric core is equal, compare prerelease
        if (pa.prerelease.isEmpty && pb.prerelease.isEmpty) 0
        else if (pa.prerelease.isEmpty) 1 // release > prerelease
        else if (pb.prerelease.isEmpty) -1
        else comparePrerelease(pa.prerelease, pb.prerelease)
    }
  }

  private def comparePrerelease(xs: List[String], ys: List[String]): Int = (xs, ys) match {
    case (x :: xt, y :: yt) =>
      val c = compareIdentifier(x, y)
      if (c != 0) c else comparePrerelease(xt, yt)
    case (Nil, Nil) => 0
    case (Nil, _)   => -1 // fewer identifiers sort first
    case (_, Nil)   => 1
  }

  private def compareIdentifier(x: String, y: String): Int =
    (scala.util.Try(x.toInt).toOption, scala.util.Try(y.toInt).toOption) match {
      case (Some(xi), Some(yi)) => Integer.compare(xi, yi) // numeric compare
      case (Some(_), None)      => -1                      // numeric < non-numeric
      case (None, Some(_))      => 1
      case (None, None)         => x.compareTo(y)
    }
}
