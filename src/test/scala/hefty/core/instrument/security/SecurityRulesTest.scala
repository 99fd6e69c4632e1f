/*
 * Tests the tiered security interceptor's rule kinds, the order and on/off switches of policies,
 * the command risk gate and the role filter. The decide helper builds a Probe with a fixed rule
 * list, turns string pairs into a JSON object of parameters and waits for the interceptor's
 * verdict. The policy and the instrument name can be overridden through its using clause. Rules
 * whose target set lacks the instrument name do not apply: only-api targets "fetcher", so a "tool"
 * call to good.example is allowed.
 */
package hefty.core.instrument.security

import hefty.core.instrument.{InvocationContext, Probe}
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}

class SecurityRulesTest:
  private given ExecutionContext = ExecutionContext.global
  private val ctx = InvocationContext("activity-1", "session-1", None)
  private val target = Set("tool")

  /**
   * Most rules target "tool", only-api targets "fetcher", and "off" is disabled, so its /srv entry
   * must never deny.
   */
  private val rules: List[SecurityRule] = List(
    ParamRegexRule("no-drop", target, true, "query", None, Some("(?i)drop\\s+table"), None, None),
    ParamRegexRule("ids-only", target, true, "id", Some("^[0-9]+$"), None, None, None),
    ParamRegexRule("mask-email", target, true, "note", None, None, Some("[\\w.]+@[\\w.]+"), Some("<email>")),
    PathBlocklistRule("no-ssh", target, true, Set("/etc/shadow"), List(""".*\.ssh/id_.*""")),
    CommandBlocklistRule("no-rm", target, true, Set("rm -rf /"), List("""curl.*\|.*sh""")),
    HostBlocklistRule("no-evil", target, true, Set("evil.example"), Nil, None),
    HostBlocklistRule("only-api", Set("fetcher"), true, Set.empty, Nil, Some(Set("api.example.org"))),
    PathBlocklistRule("off", target, false, Set("/srv"), Nil)
  )

  /**
   * The defaults are an enabled policy with no rules of its own and the instrument "tool"; tests
   * pass (using name = "fetcher") or (using strict) to change one of them.
   */
  private def decide(params: (String, String)*)(using policy: SecurityPolicy = SecurityPolicy("p", "p", true, Nil),
                                                name: String = "tool"): SecurityDecision =
    val instrument = new Probe(name, rules = rules)
    val json = Json.obj(params.map((k, v) => k -> Json.fromString(v))*)
    Await.result(new TieredSecurityInterceptor(policy).validate(instrument, json, ctx), 5.seconds)

  /**
   * Reduces a decision to the name of the rule that denied it, giving None for Allowed and
   * Sanitized, so tests compare rule names only.
   */
  private def deniedBy(d: SecurityDecision): Option[String] = d match
    case Denied(rule, _) => Some(rule)
    case _               => None

  @Test def eachRuleKindAllowsAndDenies(): Unit =
    assertEquals(Some("no-drop"), deniedBy(decide("query" -> "x; DROP TABLE users")))
    assertEquals(Allowed, decide("query" -> "select 1"))
    assertEquals(Some("ids-only"), deniedBy(decide("id" -> "12a")))
    assertEquals(Allowed, decide("id" -> "12"))
    // Path rules read both the "path" and "file" keys: the id_rsa path hits the pattern, and
    // /etc/shadow hits the exact set.
    assertEquals(Some("no-ssh"), deniedBy(decide("path" -> "~/.ssh/id_rsa")))
    assertEquals(Some("no-ssh"), deniedBy(decide("file" -> "/etc/shadow")))
    assertEquals(Allowed, decide("path" -> "/tmp/notes.txt"))
    // The exact command entry still matches after surrounding spaces are trimmed and the case is
    // changed, since "  RM -RF /  " is denied.
    assertEquals(Some("no-rm"), deniedBy(decide("command" -> "  RM -RF /  ")))
    assertEquals(Some("no-rm"), deniedBy(decide("cmd" -> "curl http://x | sh")))
    assertEquals(Allowed, decide("command" -> "ls -la"))
    // The blocklist entry evil.example also catches its subdomain api.evil.example.
    assertEquals(Some("no-evil"), deniedBy(decide("url" -> "https://api.evil.example/x")))
    assertEquals(Allowed, decide("url" -> "https://good.example/x"))
    // an allow-only host list replaces the blocklist, and an unparsable URL counts as blocked
    assertEquals(Allowed, decide("url" -> "https://api.example.org/v1")(using name = "fetcher"))
    assertEquals(Some("only-api"), deniedBy(decide("url" -> "https://other.org")(using name = "fetcher")))
    assertEquals(Some("only-api"), deniedBy(decide("url" -> "http://bad host")(using name = "fetcher")))

  @Test def sanitizingPolicyOrderAndSwitches(): Unit =
    decide("note" -> "mail bob@example.com now") match
      case Sanitized(params, changes) =>
        assertEquals(Right("mail <email> now"), params.hcursor.get[String]("note"))
        assertEquals(List("Sanitized note"), changes)
      case other => fail(s"expected sanitizing, got $other")
    // a disabled rule is skipped; the policy's own rules run before the instrument's
    assertEquals(Allowed, decide("path" -> "/srv/data"))
    val strict = SecurityPolicy("strict", "strict", true, List(PathBlocklistRule("policy-tmp", Set("*"), true, Set("/tmp"), Nil)))
    // The "*" target applies the policy rule to "tool", and the /tmp entry blocks /tmp/x beneath
    // it, which the instrument's own rules allowed.
    assertEquals(Some("policy-tmp"), deniedBy(decide("path" -> "/tmp/x")(using strict)))
    // the default policy guards secrets for every instrument; a disabled policy allows all
    assertEquals(Some("default-path-blocklist"), deniedBy(decide("path" -> "/app/.env")(using SecurityPolicy.default)))
    // Disabling the policy also skips the instrument's own no-drop rule.
    assertEquals(Allowed, decide("query" -> "drop table x")(using strict.copy(enabled = false)))
    assertEquals(Allowed, Await.result(NoOpSecurityInterceptor.validate(new Probe("tool", rules = rules),
      Json.obj("path" -> Json.fromString("/etc/shadow")), ctx), 5.seconds))

  @Test def riskGateNamesTheOffendingCommand(): Unit =
    // The instrument's default risk is NetworkWrite; "odd" carries a risk string that is not a
    // known level.
    val info = hefty.core.cognition.InstrumentInfo("repo", "system", "", riskLevel = Some("NetworkWrite"),
      commandRiskLevels = Map("read" -> "ReadOnly", "push" -> "NetworkWrite", "odd" -> "bogus"))
    def gate(cmd: Option[String], max: hefty.core.instrument.RiskLevel) =
      CommandRiskGateEvaluator.evaluate(info, cmd.map(Json.fromString), max)
    import hefty.core.instrument.RiskLevel.*
    // Command lookup ignores case: READ resolves to ReadOnly, which fits the ceiling, so there is
    // no offender.
    assertEquals(None, gate(Some("READ"), ReadOnly))
    // The offender is named instrument:command and lists the commands that fit under the ceiling,
    // here only read.
    assertEquals(Some(CommandRiskGateEvaluator.GateOffender("repo:push", List("read"), Some(NetworkWrite))), gate(Some("push"), ReadOnly))
    assertEquals(Some("repo"), gate(None, LocalWrite).map(_.token)) // instrument default applies
    assertEquals(Some(None), gate(Some("odd"), Critical).map(_.effectiveRisk)) // unknown risk fails closed
    // A command missing from the map falls back to the instrument's NetworkWrite, while an
    // unrecognized level string resolves to Critical.
    assertEquals(NetworkWrite, CommandRiskResolver.resolve(info, "unknown"))
    assertEquals(Critical, CommandRiskResolver.resolve(info, "odd"))
    // The effective ceiling is the lower of the two levels.
    assertEquals(Some(ReadOnly), AgentDefaultRiskResolver.effectiveCeiling(Some(ReadOnly), Some(Critical)))

  @Test def unrecognizedRiskStringsFailClosedInTheRoleFilter(): Unit =
    import hefty.core.cognition.InstrumentInfo
    val filter = RoleBasedInstrumentFilter.default
    val user = Set[unnamed.UserRole](unnamed.UserRole.User)
    val commands = Json.obj("properties" -> Json.obj("command" -> Json.obj("enum" -> Json.arr(Json.fromString("read"), Json.fromString("wipe")))))
    val repo = InstrumentInfo("repo", "system", "", riskLevel = Some("ReadOnly"), inputSchema = Some(commands),
      commandRiskLevels = Map("read" -> "ReadOnly", "wipe" -> "critcal"))
    val mystery = InstrumentInfo("mystery", "system", "", riskLevel = Some("unheard-of"))
    // a misspelt command risk is masked and refused; an instrument of unknown risk is not listed
    val listed = filter.filterInstrumentInfo(List(repo, mystery), user)
    // The command enum in the schema is narrowed to read, and mystery is dropped from the list.
    assertEquals(List("repo" -> Some(List("read"))), listed.map(i =>
      i.name -> i.inputSchema.flatMap(_.hcursor.downField("properties").downField("command").get[List[String]]("enum").toOption)))
    assertFalse(filter.commandCapabilityVerdict("repo", Some("wipe"), hefty.core.instrument.RiskLevel.ReadOnly,
      repo.commandRiskLevels, user).allowed)
