package unnamed

/**
 * activityId is optional, so feedback need not reference an activity.
 */
case class FeedbackBody(feedbackType: String, message: String, activityId: Option[String])
