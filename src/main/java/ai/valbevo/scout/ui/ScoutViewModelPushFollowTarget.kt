/*
 * Sends a follow target from the phone to the Scout without blocking the caller.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.net.FollowTargetBody
import ai.valbevo.scout.net.ScoutApi

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

fun ScoutViewModel.pushFollowTarget(
    api: ScoutApi,
    x: Float,
    y: Float,
    confidence: Float,
) {
    viewModelScope.launch {
        // Any failure is discarded and never reported.
        runCatching { api.setFollowTarget(FollowTargetBody("phone", x, y, confidence)) }
    }
}
