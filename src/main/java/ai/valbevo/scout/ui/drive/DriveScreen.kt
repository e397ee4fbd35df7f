/*
 * Builds the live driving screen by collecting the view model's state flows and layering a loading
 * overlay, HUD, joystick, tilt and talk controls, a stop button, status banners and capture
 * buttons over a full-screen video surface. Each control's callback calls straight into the view
 * model or its session. The telemetry flipped flag and the autonomy enabled flag decide which
 * overlays appear and whether joystick input reaches the model. The screen is kept awake while
 * this composable is in composition. The microphone permission is read at first composition and
 * then updated only from the request result.
 */
package ai.valbevo.scout.ui.drive

import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.ui.ScoutViewModel
import ai.valbevo.scout.ui.common.NoticeHost

import android.Manifest
import android.content.pm.PackageManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.webrtc.VideoTrack

/**
 * The driving view.
 *
 * Mission states layered over the live video: a "Following" pill when autonomy is
 * on, a take-control banner when someone else holds the wheel, and an upside-down
 * banner + recover control when the bot is flipped (recover shown *only* when
 * flipped; joystick input ignored while flipped).
 */
@Composable
fun DriveScreen(
    vm: ScoutViewModel,
    onClips: () -> Unit,
    onBehaviors: () -> Unit,
    onFleet: () -> Unit,
    onSettings: () -> Unit,
    onDisconnect: () -> Unit,
    hideControls: Boolean = false, // when true, only the video and its loading state are drawn
) {
    val context = LocalContext.current
    // With no session, this collects a flow that holds only null, so track stays null and the
    // loading overlay stays up until a session exists.
    val track by (vm.session?.videoTrack ?: MutableStateFlow<VideoTrack?>(null))
        .collectAsStateWithLifecycle(initialValue = null)
    val telemetry by vm.telemetry.collectAsStateWithLifecycle()
    val latency by vm.latencyMs.collectAsStateWithLifecycle()
    val conn by vm.connectionState.collectAsStateWithLifecycle()
    val isDriver by vm.isDriver.collectAsStateWithLifecycle()
    val autonomy by vm.autonomy.collectAsStateWithLifecycle()
    val behaviors by vm.behaviors.collectAsStateWithLifecycle()
    val headlight by vm.headlight.collectAsStateWithLifecycle()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current

    // Checked only when this state is first created. After that, only the launcher's result
    // changes it, so a grant made elsewhere is not seen until the state is recreated.
    var hasAudio by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED)
    }
    // The callback stores the grant result in hasAudio, which the push-to-talk button receives as
    // hasMic.
    val audioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasAudio = granted }

    // Missing telemetry or orientation counts as not flipped, because null == true is false. In
    // the same way, null autonomy on the next line means not following.
    val flipped = telemetry?.orientation?.flipped == true
    val following = autonomy?.enabled == true
    // Keyed on track, so a new track resets this to false and brings the spinner back until
    // VideoSurface reports a first frame for that track.
    var hasFrame by remember(track) { mutableStateOf(false) }
    // Keep the screen awake while driving.
    val screen = LocalView.current
    // Keyed on Unit, so the flag is set once on entering composition and cleared in onDispose when
    // the screen leaves.
    DisposableEffect(Unit) {
        screen.keepScreenOn = true
        onDispose { screen.keepScreenOn = false }
    }
    // A single haptic pulse the moment the bot flips over.
    LaunchedEffect(flipped) { if (flipped) haptic.performHapticFeedback(HapticFeedbackType.LongPress) }

    // Children are drawn in order, so each later overlay sits above the video and above the
    // earlier overlays.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(track = track, modifier = Modifier.fillMaxSize(), onFirstFrame = { hasFrame = true })
        if (!hasFrame) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color.White)
                // Only a Lost connection shows "Reconnecting…". Every other state, including the
                // time before the first connection, shows "Connecting video…".
                Text(
                    if (conn is ConnectionState.Lost) "Reconnecting…" else "Connecting video…",
                    modifier = Modifier.padding(top = 12.dp), color = Color.White,
                )
            }
        }

        if (!hideControls) {
            // HUD toggles go directly to the view model. Heading hold goes through the generic
            // setBehavior with the key "heading_hold".
            DriveHud(
                telemetry = telemetry,
                latencyMs = latency,
                autonomy = autonomy,
                behaviors = behaviors,
                headlight = headlight,
                recording = recording,
                onHeadlight = { vm.headlight(it) },
                onSentry = { vm.setSentry(it) },
                onFollow = { vm.setFollow(it) },
                onHeadingHold = { vm.setBehavior("heading_hold", it) },
                onClips = onClips,
                onBehaviors = onBehaviors,
                onFleet = onFleet,
                onSettings = onSettings,
                onDisconnect = onDisconnect,
                modifier = Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars),
            )

            // Joystick hidden while autonomous; its input is ignored while flipped
            // (no accidental driving while upside down).
            if (!following) {
                // The lambda uses flipped from the current composition, so drive values are
                // dropped while telemetry says the bot is upside down, even though the joystick
                // stays on screen.
                VirtualJoystick(onDrive = { if (!flipped) vm.setDrive(it) }, modifier = Modifier.align(Alignment.BottomStart).padding(24.dp))
            }

            Column(modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The tilt slider is shown whenever controls are shown, and it is not gated by
                // flipped or following.
                TiltSlider(onTilt = { vm.tilt(it) })
                // Talk is enabled only while the connection is Live. Each press or release starts
                // a coroutine in this composition's scope, and if there is no session the
                // setTalking call is skipped.
                PushToTalkButton(
                    enabled = conn is ConnectionState.Live,
                    hasMic = hasAudio,
                    onRequestMic = { audioPermission.launch(Manifest.permission.RECORD_AUDIO) },
                    onTalk = { talking -> scope.launch { vm.session?.setTalking(talking) } },
                )
            }
            // The stop button is shown whenever controls are shown, whatever the autonomy, flipped
            // or driver state.
            EStopButton(
                onStop = { vm.estop() },
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
            )

            // Mission status overlays (top-center, below the HUD row).
            if (following) {
                // Following takes precedence over the observer banner. Taking control here turns
                // follow off rather than calling takeControl.
                FollowingPill(onTakeControl = { vm.setFollow(false) }, modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp))
            } else if (!isDriver && conn is ConnectionState.Live) {
                // The observer banner needs both a Live connection and no driver role, so it stays
                // hidden while connecting or after the link is lost.
                ObserverBanner(onTakeControl = { vm.takeControl() }, modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp))
            }

            if (flipped) {
                // Centered over the video and drawn after the pills, so it lies on top of them if
                // they overlap.
                FlippedBanner(onRecover = { vm.recover() }, modifier = Modifier.align(Alignment.Center))
            }

            // Capture controls — right-center.
            CaptureButtons(
                recording = recording,
                onSnapshot = { vm.snapshot() },
                onToggleRecord = { vm.toggleRecord() },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
            )

            // Notices sit 80dp above the bottom, higher than the stop button's 24dp bottom
            // padding, and are drawn last, above every other control.
            NoticeHost(vm, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
        }
    }
}
