package ai.valbevo.scout.webrtc

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Audio focus for a live session and the routing for talk-back: while talking, the phone is in
 * communication mode on the speaker; afterwards it goes back to normal.
 */
class AudioRouting(app: Application) {
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .build()

    fun acquireFocus() {
        audio.requestAudioFocus(focus)
    }

    fun releaseFocus() {
        audio.abandonAudioFocusRequest(focus)
    }

    fun beginTalk() {
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = true
    }

    fun endTalk() {
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = false
        audio.mode = AudioManager.MODE_NORMAL
    }
}
