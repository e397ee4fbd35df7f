package ai.valbevo.scout.session

import ai.valbevo.scout.ScoutApp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the picture-in-picture STOP action (ai.valbevo.scout.action.ESTOP). */
class EstopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as ScoutApp).sessionHolder.estopAndDisconnect()
    }
}
