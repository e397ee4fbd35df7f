package ai.valbevo.scout

import ai.valbevo.scout.crash.CrashReporter
import ai.valbevo.scout.session.SessionHolder
import ai.valbevo.scout.webrtc.PeerFactoryHolder

import android.app.Application

/** Process-wide singletons. */
class ScoutApp : Application() {
    /**
     * Held as a Lazy so onTerminate can check isInitialized without creating the factory.
     */
    private val peerFactoryLazy = lazy { PeerFactoryHolder(this) }
    val peerFactory: PeerFactoryHolder get() = peerFactoryLazy.value
    /**
     * Creating the session holder also creates the peer factory.
     */
    val sessionHolder: SessionHolder by lazy { SessionHolder(this, peerFactory) }

    override fun onCreate() {
        super.onCreate()
        // Install crash capture first.
        CrashReporter.install(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Only release the factory if it was ever created.
        if (peerFactoryLazy.isInitialized()) peerFactoryLazy.value.release()
    }
}
