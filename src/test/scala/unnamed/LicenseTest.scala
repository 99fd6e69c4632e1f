/*
 * Exercises the licence certificate checks end to end with certificates minted by
 * LicenseFixtures.issue: a folder scan through LicenseLoader, root reading and PEM splitting,
 * chain building against one trust anchor, and level parsing and comparison. Every test shares one
 * root and one instant, both fixed when the class instance is created. Leaves made by leaf() are
 * signed by root unless another issuer is passed. reasonOf reduces a chain result to its rejection
 * reason, giving None on acceptance, so each chain rule is checked with a single equality.
 */
package unnamed

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import unnamed.LicenseFixtures.{issue, utf8, Issued}
import unnamed.LicenseLevel.*
import unnamed.LicenseRejection.Reason

import java.nio.file.{Files, Path}
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS

class LicenseTest:
  /**
   * Used both to place the custom validity windows below, such as the window from 30 days ago to 1
   * day ago, and as the check time, so those windows are judged against the same instant.
   */
  private val now = Instant.now()
  /**
   * CA certificate with keyCertSign set. Its anchor is the trust anchor for every check in this
   * class, and leaves are issued by it by default.
   */
  private val root = issue("Test Root", ca = true, keyCertSign = Some(true))

  /**
   * The defaults give a licensee certificate signed by root that carries the premium level. level
   * = None leaves the level out, which the loader rejects as MissingLevel.
   */
  private def leaf(cn: String = "Licensee", issuer: Issued = root, level: Option[String] = Some("premium")) =
    issue(cn, Some(issuer), level = level)

  /**
   * Left(rejection) becomes Some(reason) and an accepted chain becomes None, so asserting None
   * asserts acceptance. The at parameter lets a test move the check time, as the 400-day case
   * does.
   */
  private def reasonOf(pem: String, at: Instant = now): Option[Reason] =
    LicenseChainBuilder.buildChain(pem, root.anchor, at).left.toOption.map(_.reason)

  @Test def folderOfLicensesIsLoadedWithReasons(): Unit =
    // Licences are read from the license subfolder of the directory given to loadLicenses. The
    // letter prefixes on the file names match the order the assertions below expect.
    val dir = Files.createTempDirectory("licences")
    val folder = Files.createDirectories(dir.resolve("license"))
    def put(file: String, text: String) = Files.writeString(folder.resolve(file), text)
    put("a-premium.crt", leaf().pem)
    // An upper-case extension still counts as a licence file. ignored.pem is neither accepted nor
    // rejected, even though it carries a valid enterprise level.
    put("b-professional.CRT", leaf(level = Some("professional")).pem)
    put("c-expired.crt", issue("Old", Some(root), level = Some("enterprise"), from = now.minus(30, DAYS), until = now.minus(1, DAYS)).pem)
    put("d-wrong-issuer.crt", leaf(issuer = issue("Other Root", ca = true)).pem)
    put("e-no-level.crt", leaf(level = None).pem)
    put("f-malformed.crt", "not a certificate")
    // A well-formed PEM block whose body is not a certificate is Malformed, the same as plain
    // text. A file of whitespace only is NoCertificate instead.
    put("g-bad-block.crt", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n")
    put("h-blank.crt", " \n")
    put("ignored.pem", leaf(level = Some("enterprise")).pem)

    val result = LicenseLoader.loadLicenses(dir, root.anchor, now)
    // Accepted levels follow file order rather than rank, and highestAccepted picks Premium over
    // Professional.
    assertEquals(List(Premium, Professional), result.accepted.map(_.level))
    assertEquals(Some(Premium), result.highestAccepted)
    // The stored fingerprint of an accepted licence equals LicenseRootLoader.sha256Hex of its
    // certificate.
    assertEquals(LicenseRootLoader.sha256Hex(result.accepted.head.certificate), result.accepted.head.fingerprint)
    assertEquals(
      List("c-expired.crt" -> Reason.Expired, "d-wrong-issuer.crt" -> Reason.UntrustedRoot,
        "e-no-level.crt" -> Reason.MissingLevel, "f-malformed.crt" -> Reason.Malformed,
        "g-bad-block.crt" -> Reason.Malformed, "h-blank.crt" -> Reason.NoCertificate),
      result.rejected.map(r => r.file.getFileName.toString -> r.reason.reason))
    // A directory without the license folder gives an empty result rather than an error.
    assertEquals(LicenseLoadResult(Nil, Nil), LicenseLoader.loadLicenses(dir.resolve("missing"), root.anchor, now))

  @Test def rootGateAndPemParsing(): Unit =
    // With no license/license-root.pem resource on the test classpath, reading the bundled root
    // fails with ResourceMissing carrying that path.
    assertEquals(Left(LicenseRootFailure.ResourceMissing("license/license-root.pem")), LicenseRootLoader.readLicenseRoot())
    assertEquals(Right(root.cert), LicenseRootLoader.verifyRoot(root.anchor))
    assertTrue(LicenseRootLoader.verifyRoot(LicenseTrustAnchor(root.cert, "00" * 32)).isLeft)
    val other = leaf()
    // parse keeps only the PEM blocks, in the order they appear, and drops the text before and
    // between them. Text with no block gives an empty list.
    assertEquals(List(other.cert, root.cert), PemParser.parse("junk\n" + other.pem + "between\n" + root.pem))
    assertEquals(Nil, PemParser.parse("no block here"))

  @Test def chainRules(): Unit =
    // A CA intermediate signed by root and allowed to sign certificates, reused by several rules
    // below.
    val intermediate = issue("Reseller", Some(root), ca = true, keyCertSign = Some(true))
    // A chain through a CA intermediate is accepted, whatever the order and with the root repeated.
    val viaIntermediate = leaf(issuer = intermediate)
    // The certificates are passed intermediate first, with the root itself appended, and the chain
    // still resolves to the leaf's premium level.
    assertEquals(Right(Premium), LicenseChainBuilder.buildChain(intermediate.pem + viaIntermediate.pem + root.pem, root.anchor, now).map(_.level))
    // Without the intermediate in the input the leaf cannot be linked to the anchor, which is
    // reported as UntrustedRoot, the same reason a foreign root gets in the folder test.
    assertEquals(Some(Reason.UntrustedRoot), reasonOf(viaIntermediate.pem))
    // CA flag and key usage of issuers
    val notCa = issue("Not CA", Some(root))
    // An issuer without the CA flag is refused as IssuerNotCa, even though root signed it.
    assertEquals(Some(Reason.IssuerNotCa), reasonOf(notCa.pem + leaf(issuer = notCa).pem))
    val noCertSign = issue("No certSign", Some(root), ca = true, keyCertSign = Some(false))
    // A CA whose key usage is present but has keyCertSign false is also IssuerNotCa.
    assertEquals(Some(Reason.IssuerNotCa), reasonOf(noCertSign.pem + leaf(issuer = noCertSign).pem))
    val caWithoutUsage = issue("CA without usage", Some(root), ca = true)
    // When key usage is absent altogether the CA flag alone is enough, so the chain is accepted.
    assertEquals(None, reasonOf(caWithoutUsage.pem + leaf(issuer = caWithoutUsage).pem))
    // A licence must be the end of its chain
    val licenceAsIssuer = issue("Licence CA", Some(root), ca = true, keyCertSign = Some(true), level = Some("premium"))
    // A certificate carrying a level may not issue others: once it signs a leaf, the chain is
    // rejected as LicenseIsCa.
    assertEquals(Some(Reason.LicenseIsCa), reasonOf(licenceAsIssuer.pem + leaf(issuer = licenceAsIssuer).pem))
    // The CA flag on a level-bearing certificate is enough for LicenseIsCa, even with nothing
    // issued under it.
    assertEquals(Some(Reason.LicenseIsCa), reasonOf(issue("CA licence", Some(root), ca = true, level = Some("premium")).pem))
    // A second certificate that is not on the path to root is refused as UnexpectedCertificate
    // rather than ignored.
    assertEquals(Some(Reason.UnexpectedCertificate), reasonOf(leaf().pem + leaf(issuer = intermediate).pem))
    // Validity of root, licence and issuers
    assertEquals(Some(Reason.NotYetValid), reasonOf(issue("Later", Some(root), level = Some("premium"), from = now.plus(1, DAYS)).pem))
    val oldIntermediate = issue("Old reseller", Some(root), ca = true, from = now.minus(9, DAYS), until = now.minus(1, DAYS))
    // Expiry of an intermediate, not only of the licence, rejects the chain as Expired.
    assertEquals(Some(Reason.Expired), reasonOf(oldIntermediate.pem + leaf(issuer = oldIntermediate).pem))
    // A fresh leaf checked 400 days ahead is Expired, so the fixture's default validity ends
    // before then.
    assertEquals(Some(Reason.Expired), reasonOf(leaf().pem, now.plus(400, DAYS)))
    // The level extension: critical, one short DER UTF8String naming a level above basic
    assertEquals(Some(Reason.LevelNotCritical), reasonOf(issue("L", Some(root), level = Some("premium"), levelCritical = false).pem))
    // basic is a known slug but is not accepted as a licence level.
    assertEquals(Some(Reason.InvalidLevel), reasonOf(leaf(level = Some("basic")).pem))
    // Raw bytes without the string wrapping are InvalidLevel, and so is a valid string followed by
    // one extra byte in the next check.
    assertEquals(Some(Reason.InvalidLevel), reasonOf(issue("L", Some(root), levelValue = Some("premium".getBytes)).pem))
    assertEquals(Some(Reason.InvalidLevel), reasonOf(issue("L", Some(root), levelValue = Some(utf8("premium") :+ 0.toByte)).pem))

  @Test def levelArithmetic(): Unit =
    // highest picks by rank whatever the list order, and an empty list gives None.
    assertEquals(Some(Enterprise), LicenseLevel.highest(List(Professional, Enterprise, Premium)))
    assertEquals(None, LicenseLevel.highest(Nil))
    assertEquals(Some(Basic), LicenseLevel.fromSlug("basic"))
    // fromSlug is case-sensitive: "Premium" matches nothing while "basic" does.
    assertEquals(None, LicenseLevel.fromSlug("Premium"))
    // isHigherThan is strict, and an unknown slug such as gold never counts as lower.
    assertTrue(LicenseLevel.isHigherThan(Premium, "professional"))
    assertFalse(LicenseLevel.isHigherThan(Premium, "premium"))
    assertFalse(LicenseLevel.isHigherThan(Enterprise, "gold"))
    // mergeLevels keeps the configured slug when it ranks above the licence level and otherwise
    // takes the licence's slug. An unknown slug survives only when there is no licence level.
    assertEquals(Some("premium"), LicenseLevel.mergeLevels(Some("professional"), Some(Premium)))
    assertEquals(Some("enterprise"), LicenseLevel.mergeLevels(Some("enterprise"), Some(Premium)))
    assertEquals(Some("gold"), LicenseLevel.mergeLevels(Some("gold"), None))
    assertEquals(Some("premium"), LicenseLevel.mergeLevels(Some("gold"), Some(Premium)))
    assertEquals(Some("premium"), LicenseLevel.mergeLevels(None, Some(Premium)))
    assertEquals(Some(Enterprise), LicenseLevel.decodeLevel(utf8("enterprise")))
    // decodeLevel also refuses basic, matching the chain rule above.
    assertEquals(None, LicenseLevel.decodeLevel(utf8("basic")))
    // Hand-built byte sequences outside the accepted encoding decode to None rather than throwing.
    assertEquals(None, LicenseLevel.decodeLevel(Array(0x0c, 0x81, 0x01, 'x').map(_.toByte)))
    assertEquals(None, LicenseLevel.decodeLevel(Array(0x0c, 0x02, 0xc3.toByte, 0x28).map(_.toByte)))
