/*
 * Compose overlays drawn over the drive view: a telemetry bar with quick toggles and an overflow
 * menu, an emergency-stop button, status banners with a recovery or take-control action, a
 * hold-to-talk mic button and capture buttons. Every user action leaves through a callback lambda,
 * and each toggle passes the negation of the value it currently shows, so the caller owns and
 * decides the new state. The only state kept here is small UI state: whether the menu is open,
 * whether the mic is pressed, and tooltip state. Missing telemetry falls back to "--" text and
 * white tints.
 */
package ai.valbevo.scout.ui.drive

import ai.valbevo.scout.model.AutonomyState
import ai.valbevo.scout.model.BehaviorsState
import ai.valbevo.scout.model.Telemetry
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Compact telemetry HUD bar with quick toggles and an overflow menu.
 */
@Composable
fun DriveHud(
  telemetry: Telemetry?,
  latencyMs: Long?,
  autonomy: AutonomyState?,
  behaviors: BehaviorsState?,
  headlight: Boolean,
  recording: Boolean,
  onHeadlight: (Boolean) -> Unit,
  onSentry: (Boolean) -> Unit,
  onFollow: (Boolean) -> Unit,
  onHeadingHold: (Boolean) -> Unit,
  onClips: () -> Unit,
  onBehaviors: () -> Unit,
  onFleet: () -> Unit,
  onSettings: () -> Unit,
  onDisconnect: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each menu item clears this before calling its callback, so the menu closes before the chosen
  // action runs.
  var menuOpen by remember { mutableStateOf(false) }
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(Color.Black.copy(alpha = 0.35f))
      .padding(horizontal = 12.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Any null in the chain gives null, which is shown as "--". roundToInt rounds half up, so 10.4
    // becomes 10 and 20.5 becomes 21.
    val pct = telemetry?.battery?.pct?.roundToInt()
    // The branches are checked in order, so 8 is red rather than yellow, 15 is yellow, and 21 or
    // null is white.
    val batteryColor = when {
      pct == null -> Color.White
      pct <= 10 -> Color(0xFFEF4444)
      pct <= 20 -> Color(0xFFFACC15)
      else -> Color.White
    }
    // Only an explicit true counts as charging; a null charging flag or missing battery shows no
    // bolt.
    val charging = if (telemetry?.battery?.charging == true) "⚡" else ""
    Text("$charging🔋 ${pct ?: "--"}%", color = batteryColor)
    Text("📶 ${telemetry?.wifi?.rssiDbm ?: "--"}dBm", color = Color.White)
    Text("⏱ ${latencyMs ?: "--"}ms", color = Color.White)
    // The REC marker appears if either the robot reports sentry recording or the local recording
    // flag is set.
    if (telemetry?.sentry?.recording == true || recording) {
      Text("● REC", color = Color(0xFFEF4444))
    }
    // This weighted spacer takes all spare width, pushing the toggles and the menu to the right
    // edge of the bar.
    Spacer(Modifier.weight(1f))

    // Cruise modifiers: autonomy behaviors, highlighted while on.
    behaviors?.let { b ->
      HudToggle("Heading hold", { onHeadingHold(!b.headingHold) }) {
        Icon(
          Icons.Filled.Explore, "Heading hold",
          tint = if (b.headingHold) Color(0xFF4ADE80) else Color.White,
        )
      }
    }
    // The follow toggle is hidden entirely until autonomy is present and loaded. Tapping it sends
    // the opposite of a.enabled.
    autonomy?.takeIf { it.loaded }?.let { a ->
      HudToggle("Follow me", { onFollow(!a.enabled) }) {
        Icon(
          Icons.Filled.SmartToy, "Follow me",
          tint = if (a.enabled) Color(0xFF4ADE80) else Color.White,
        )
      }
    }

    HudToggle("Headlight", { onHeadlight(!headlight) }) {
      Icon(
        Icons.Filled.Lightbulb, "Headlight",
        tint = if (headlight) Color(0xFFFACC15) else Color.White,
      )
    }
    // Armed counts as false when telemetry or sentry is missing, so a tap in that case asks to arm
    // (true).
    HudToggle("Sentry mode", { onSentry(!(telemetry?.sentry?.armed == true)) }) {
      Icon(
        Icons.Filled.Videocam, "Sentry",
        tint = if (telemetry?.sentry?.armed == true) Color(0xFF38BDF8) else Color.White,
      )
    }
    // The dropdown below is composed next to this button, and only this button opens it.
    IconButton(onClick = { menuOpen = true }) {
      Icon(Icons.Filled.MoreVert, "More", tint = Color.White)
    }
    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
      DropdownMenuItem(text = { Text("Clips & media") }, onClick = { menuOpen = false; onClips() })
      DropdownMenuItem(text = { Text("Behaviors & route") }, onClick = { menuOpen = false; onBehaviors() })
      DropdownMenuItem(text = { Text("Fleet") }, onClick = { menuOpen = false; onFleet() })
      DropdownMenuItem(text = { Text("Settings") }, onClick = { menuOpen = false; onSettings() })
      DropdownMenuItem(text = { Text("Disconnect") }, onClick = { menuOpen = false; onDisconnect() })
    }
  }
}

/** The big red emergency-stop button. */
@Composable
fun EStopButton(onStop: () -> Unit, modifier: Modifier = Modifier) {
  // The haptic handle is read during composition. The click vibrates first and then calls onStop.
  val haptic = LocalHapticFeedback.current
  Button(
    onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onStop() },
    modifier = modifier,
    colors = ButtonDefaults.buttonColors(
      containerColor = Color(0xFFDC2626),
      contentColor = Color.White,
    ),
  ) {
    Icon(Icons.Filled.Warning, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("STOP", style = MaterialTheme.typography.titleMedium)
  }
}

/**
 * Translucent green pill telling the user Scout is following, with a button that reports through
 * onTakeControl.
 */
@Composable
fun FollowingPill(onTakeControl: () -> Unit, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier
      .background(Color(0xCC166534), RoundedCornerShape(24.dp))
      .padding(horizontal = 16.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("Following you", color = Color.White)
    Button(onClick = onTakeControl) { Text("Take control") }
  }
}

/**
 * Shown when another client is driving.
 */
@Composable
fun ObserverBanner(onTakeControl: () -> Unit, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier
      .background(Color(0xCC1E3A8A), RoundedCornerShape(24.dp))
      .padding(horizontal = 16.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("Another client is driving", color = Color.White)
    Button(onClick = onTakeControl) { Text("Take control") }
  }
}

/**
 * Shown when Scout is upside down, with a button to recover.
 */
@Composable
fun FlippedBanner(onRecover: () -> Unit, modifier: Modifier = Modifier) {
  Column(
    modifier = modifier
      .background(Color(0xCCB45309), RoundedCornerShape(12.dp))
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Scout is upside down", color = Color.White)
    Button(onClick = onRecover) { Text("Roll me over") }
  }
}

/**
 * Hold-to-talk mic button. While hasMic is false, a tap only calls onRequestMic. Once hasMic and
 * enabled are both true, pressing calls onTalk(true), and releasing or cancelling calls
 * onTalk(false).
 */
@Composable
fun PushToTalkButton(
  enabled: Boolean,
  hasMic: Boolean,
  onRequestMic: () -> Unit,
  onTalk: (Boolean) -> Unit,
) {
  // This is a State read through .value in the colors below, so the button turns blue while held
  // and gray otherwise.
  val pressed = remember { mutableStateOf(false) }
  FilledIconButton(
    onClick = { if (!hasMic) onRequestMic() },
    modifier = Modifier.pointerInput(hasMic, enabled) {
      // With no mic or a disabled button, no press watching is installed. Presses then reach
      // onClick only, and onClick does nothing once hasMic is true.
      if (!hasMic || !enabled) return@pointerInput
      // The button's own click handling consumes the press, so the press is watched in the
      // Initial pass, before it does.
      awaitEachGesture {
        awaitFirstDown(pass = PointerEventPass.Initial)
        pressed.value = true
        onTalk(true)
        // The finally block runs on release, on gesture cancel and on coroutine cancellation (for
        // example a key change mid-press). Because of it, pressed is reset and onTalk(false) is
        // sent, so a started talk is always closed.
        try { waitForUpOrCancellation(PointerEventPass.Initial) } finally { pressed.value = false; onTalk(false) }
      }
    },
    enabled = enabled,
    colors = IconButtonDefaults.filledIconButtonColors(
      containerColor = if (pressed.value) Color(0xFF38BDF8) else Color.DarkGray,
    ),
  ) { Icon(Icons.Filled.Mic, contentDescription = "Talk") }
}

/**
 * Snapshot and record buttons stacked vertically. Record passes no value, so the caller tracks
 * whether a clip is running; the recording flag only colours the button red.
 */
@Composable
fun CaptureButtons(
  recording: Boolean,
  onSnapshot: () -> Unit,
  onToggleRecord: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    FilledIconButton(onClick = onSnapshot, shape = CircleShape) {
      Icon(Icons.Filled.PhotoCamera, contentDescription = "Snapshot")
    }
    FilledIconButton(
      onClick = onToggleRecord,
      shape = CircleShape,
      colors = IconButtonDefaults.filledIconButtonColors(
        containerColor = if (recording) Color(0xFFEF4444) else Color.DarkGray,
      ),
    ) { Icon(Icons.Filled.FiberManualRecord, contentDescription = "Record clip") }
  }
}

/** Small helper: a tooltip-wrapped toggle button used in the top HUD. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HudToggle(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
  // Each toggle remembers its own tooltip state. The label is used as the tooltip text, while the
  // icon lambda supplies its own content description.
  TooltipBox(
    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
    state = rememberTooltipState(),
    tooltip = { PlainTooltip { Text(label) } },
  ) {
    IconButton(onClick = onClick) { icon() }
  }
}
