// Starts the robot and fleet-commander stand-ins on 127.0.0.1 for a run (see README).
// Settings (system properties): robot.port (8080), fleet.port (8090), robot.policy (false),
// robot.flipped (false), robot.camera (true; false offers no video stream).
package standin

fun main() {
    val robot = RobotStandIn().apply {
        policyLoaded = System.getProperty("robot.policy", "false").toBoolean()
        flipped = System.getProperty("robot.flipped", "false").toBoolean()
        cameraOn = System.getProperty("robot.camera", "true").toBoolean()
    }.start(Integer.getInteger("robot.port", 8080))
    val fleet = FleetStandIn(listOf(robot.baseUrl)).start(Integer.getInteger("fleet.port", 8090))
    println("robot stand-in on ${robot.baseUrl}, fleet stand-in on ${fleet.baseUrl}; Ctrl-C stops them")
    Thread.currentThread().join()
}
