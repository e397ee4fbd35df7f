/*
 * Hosts the Compose UI and, on API 33 and above, asks once per launch for notification permission
 * when it is not yet granted. A picture-in-picture listener copies the mode into observable
 * Compose state that AppNav receives, so the UI recomposes for PiP. When the user leaves while the
 * app-wide session is Live, the activity enters 16:9 PiP with one STOP action that sends an
 * emergency-stop broadcast limited to this package.
 */
package ai.valbevo.scout

import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.ui.AppNav
import ai.valbevo.scout.ui.theme.ScoutTheme

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * The callback ignores the result, so a denial changes nothing here.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    /** Current picture-in-picture state, passed to the navigation host. */
    internal var inPip by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw under system bars.
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        addOnPictureInPictureModeChangedListener { info -> inPip = info.isInPictureInPictureMode }

        setContent {
            ScoutTheme {
                AppNav(inPip = inPip)
            }
        }
    }

    // Auto-enter PiP when leaving while live.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // A missing session or state fails the Live check below, so no PiP is entered.
        val session = (application as ScoutApp).sessionHolder.session.value
        if (session?.state?.value is ConnectionState.Live) {
            // Any exception thrown while entering PiP is discarded and leaving proceeds normally.
            runCatching { enterPictureInPictureMode(pipParams()) }
        }
    }

    private fun pipParams(): PictureInPictureParams {
        val estop = RemoteAction(
            Icon.createWithResource(this, R.mipmap.ic_launcher),
            "STOP", "Emergency stop",
            PendingIntent.getBroadcast(
                this, 2, Intent("ai.valbevo.scout.action.ESTOP").setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(estop))
        // Seamless resizing is only set from API 31.
        if (Build.VERSION.SDK_INT >= 31) b.setSeamlessResizeEnabled(true)
        return b.build()
    }
}
