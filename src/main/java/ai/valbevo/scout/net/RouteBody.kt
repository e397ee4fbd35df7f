/*
 * JSON body choosing a fleet route by integer station number.
 */
package ai.valbevo.scout.net

data class RouteBody(val station: Int)
