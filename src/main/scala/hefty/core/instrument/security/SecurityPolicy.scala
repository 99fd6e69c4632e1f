/*
 * Holds a named, switchable list of security rules with JSON codecs derived from the field names,
 * and supplies a built-in default policy made of one path blocklist and one command blocklist.
 */
package hefty.core.instrument.security

import io.circe.generic.semiauto.*
import io.circe.{Decoder, Encoder}

// ============================================================================
// Security Policy
// ============================================================================

final case class SecurityPolicy(
  id: String,
  name: String,
  enabled: Boolean,
  rules: List[SecurityRule]
)

object SecurityPolicy:
  /**
   * Derivation encodes and decodes the rules list through the SecurityRule codecs, so each rule in
   * the JSON carries its own ruleType tag.
   */
  given Encoder[SecurityPolicy] = deriveEncoder
  given Decoder[SecurityPolicy] = deriveDecoder

  /**
   * Blocked paths match by prefix after normalization and the path patterns match anywhere in the
   * path; blocked commands match as case-insensitive substrings, so "mkfs" also catches "mkfs.ext4
   * /dev/sdb".
   */
  val default: SecurityPolicy = SecurityPolicy(
    id = "default",
    name = "Default Security Policy",
    enabled = true,
    rules = List(
      PathBlocklistRule(
        id = "default-path-blocklist",
        appliesTo = Set("*"),
        enabled = true,
        blockedPaths = Set(
          "/etc/shadow",
          "/etc/passwd",
          "/etc/sudoers"
        ),
        blockedPatterns = List(
          """.*\.ssh/id_.*""",
          """.*\.gnupg/.*""",
          """.*\.aws/credentials""",
          """.*\.env$"""
        )
      ),
      CommandBlocklistRule(
        id = "default-command-blocklist",
        appliesTo = Set("run_command", "shell_exec"),
        enabled = true,
        blockedCommands = Set(
          "rm -rf /",
          "rm -rf /*",
          ":(){ :|:& };:",
          "mkfs",
          "dd if=/dev/zero",
          "> /dev/sda"
        ),
        blockedPatterns = List(
          """chmod\s+777\s+/""",
          """curl.*\|.*sh""",
          """wget.*\|.*sh"""
        )
      )
    )
  )
