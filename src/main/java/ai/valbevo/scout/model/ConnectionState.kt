package ai.valbevo.scout.model

/**
 * Sealed, so an exhaustive when over states must be updated whenever a state is added.
 */
sealed interface ConnectionState {
    /** Looking for the robot. */
    data object Discovering : ConnectionState

    /** Found a robot but not controlling it. */
    data object Idle : ConnectionState

    /** Phases of bringing up a live session, in order: REST → control →
     *  video. */
    data class Connecting(val step: Step) : ConnectionState {
        /**
         * Entries are declared in the same order as bring-up happens.
         */
        enum class Step { REST, CONTROL, VIDEO }
    }

    /** Fully connected: control channel + video are live. */
    data object Live : ConnectionState

    /** Up, but one channel ([what]) is down. */
    data class Degraded(val what: What) : ConnectionState {
        enum class What { VIDEO, CONTROL }
    }

    /** Not controlling; trying to get back. */
    data class Lost(
        val reason: String,
        val retryInMs: Long,
    ) : ConnectionState
}
