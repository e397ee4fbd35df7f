package ai.valbevo.scout.net

/**
 * Body for ScoutApi.tilt; deg goes out as a JSON number.
 */
data class TiltBody(val deg: Float)
