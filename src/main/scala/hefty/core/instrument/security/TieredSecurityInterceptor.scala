package hefty.core.instrument.security

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.Instrument
import hefty.core.instrument.InvocationContext
import io.circe.Json
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.boundary
import scala.util.boundary.break

/** Tiered security interceptor implementation.
  *
  * Validates instrument invocations through a series of security rules:
  * 1. Parameter regex rules (deny, allow and sanitization patterns)
  * 2. Path blocklist rules (filesystem access control)
  * 3. Command blocklist rules (dangerous shell commands)
  * 4. Host blocklist rules (network endpoint control)
  */
class TieredSecurityInterceptor(policy: SecurityPolicy) extends LazyLogging with SecurityInterceptor:

  def validate(
    instrument: Instrument,
    params: Json,
    context: InvocationContext
  )(using ExecutionContext): Future[SecurityDecision] =
    // A disabled policy skips every rule, including rules carried by the instrument itself.
    if !policy.enabled then
      return Future.successful(Allowed)

    val decision = runChecks(instrument, params)

    decision match
      case d: Denied =>
        logger.info(s"Security: denied ${instrument.name} - ${d.reason}")
      case Sanitized(_, reasons) =>
        logger.debug(s"Security: sanitized ${instrument.name} params - ${reasons.mkString(", ")}")
      case _ =>

    Future.successful(decision)

  private def runChecks(instrument: Instrument, params: Json): SecurityDecision =
    // Filter rules applicable to this instrument
    val rules = (policy.rules ++ instrument.securityRules).filter { r =>
      // Policy rules come before the instrument's own rules, so a policy denial is found first. A
      // rule applies only when it is enabled and names this instrument or "*".
      r.enabled && (r.appliesTo.contains(instrument.name) || r.appliesTo.contains("*"))
    }

    boundary:
      var current = params
      var sanitizations = List.empty[String]

      // Rules are checked in order; the first denial stops all further checks
      for rule <- rules do
        rule match
          // Parameter regex rules (security and sanitization)
          case r: ParamRegexRule =>
            // Each check sees params as rewritten by earlier sanitizations, not the original
            // input.
            checkParamRegex(r, current) match
              // A denial returns at once and discards any sanitizations gathered so far.
              case d: Denied => break(d)
              case Sanitized(p, reasons) =>
                current = p
                sanitizations = sanitizations ++ reasons
              case _ => ()

          // Path blocklist rules
          case r: PathBlocklistRule =>
            checkPathBlocklist(r, current) match
              case d: Denied => break(d)
              case _ => ()

          // Command blocklist rules
          case r: CommandBlocklistRule =>
            checkCommandBlocklist(r, current) match
              case d: Denied => break(d)
              case _ => ()

          // Host blocklist rules
          case r: HostBlocklistRule =>
            checkHostBlocklist(r, current) match
              case d: Denied => break(d)
              case _ => ()

      // Return sanitized if any modifications were made
      if sanitizations.nonEmpty then Sanitized(current, sanitizations)
      else Allowed

  private def checkParamRegex(rule: ParamRegexRule, params: Json): SecurityDecision =
    // A missing or non-string parameter passes. Deny is checked before allow, and sanitizing runs
    // only once both pass.
    params.hcursor.get[String](rule.paramName).toOption match
      case None => Allowed
      case Some(value) =>
        // Check deny regex
        rule.denyRegex match
          case Some(re) if re.findFirstIn(value).isDefined =>
            Denied(rule.id, s"Parameter '${rule.paramName}' matches denied pattern")
          case _ =>
            // Check allow regex
            rule.allowRegex match
              case Some(re) if re.findFirstIn(value).isEmpty =>
                Denied(rule.id, s"Parameter '${rule.paramName}' does not match required pattern")
              case _ =>
                // Apply sanitization
                (rule.sanitizeRegex, rule.sanitizeReplacement) match
                  case (Some(re), Some(repl)) =>
                    val sanitized = re.replaceAllIn(value, repl)
                    // Only a change in value counts as sanitization, so a pattern that matches
                    // nothing keeps the result Allowed.
                    if sanitized != value then
                      // add replaces the existing key; mapObject leaves non-object params
                      // unchanged.
                      Sanitized(
                        params.mapObject(_.add(rule.paramName, Json.fromString(sanitized))),
                        List(s"Sanitized ${rule.paramName}")
                      )
                    else Allowed
                  case _ => Allowed

  private def checkPathBlocklist(rule: PathBlocklistRule, params: Json): SecurityDecision =
    // Check common path parameter names
    val pathKeys = List("path", "file", "filepath", "filename", "target", "source", "destination")
    // Non-string values are skipped, and the first blocked value in key order is reported.
    // "target" is also checked by host rules.
    val pathValue = pathKeys.flatMap { key =>
      params.hcursor.get[String](key).toOption
    }.find(rule.isBlocked)

    pathValue match
      case Some(path) => Denied(rule.id, s"Path '$path' is blocked by security policy")
      case None => Allowed

  private def checkCommandBlocklist(rule: CommandBlocklistRule, params: Json): SecurityDecision =
    // Check common command parameter names
    val cmdKeys = List("command", "cmd", "script", "shell", "exec")
    val cmdValue = cmdKeys.flatMap { key =>
      params.hcursor.get[String](key).toOption
    }.find(rule.isBlocked)

    cmdValue match
      // Unlike the path and host reasons, this one omits the command text.
      case Some(_) => Denied(rule.id, s"Command contains blocked pattern")
      case None => Allowed

  private def checkHostBlocklist(rule: HostBlocklistRule, params: Json): SecurityDecision =
    // Check common host/url parameter names
    val hostKeys = List("url", "uri", "endpoint", "host", "target")
    val hostValue = hostKeys.flatMap { key =>
      params.hcursor.get[String](key).toOption
    }.find(rule.isBlocked)

    hostValue match
      case Some(host) => Denied(rule.id, s"Host/URL '$host' is blocked by security policy")
      case None => Allowed
