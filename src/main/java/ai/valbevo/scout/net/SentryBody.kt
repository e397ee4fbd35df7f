package ai.valbevo.scout.net

/**
 * Arms or disarms sentry; the reply is the SentryState.
 */
data class SentryBody(val armed: Boolean)
