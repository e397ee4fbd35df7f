/*
 * Mirrors the app-scoped session holder into UI state flows and turns screen actions into robot
 * and fleet calls. Each session emission goes through bind, which resets the flows on null or
 * starts a fresh bindSession job. Robot actions read the live session's api when they run and do
 * nothing when there is none; failures go to the one-shot notice flow, not exceptions. Follow-me,
 * autonomy and scout mode all set the session role to observer when the robot takes over, and back
 * to driver when it stops. Fleet calls use a separate FleetApi that only exists after
 * connectFleet.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.ScoutApp
import ai.valbevo.scout.discovery.KnownRobotsStore
import ai.valbevo.scout.discovery.ScoutDiscovery
import ai.valbevo.scout.follow.PhoneBeacon
import ai.valbevo.scout.media.ClipDownloader
import ai.valbevo.scout.media.MediaStoreWriter
import ai.valbevo.scout.model.AutonomyState
import ai.valbevo.scout.model.BehaviorsState
import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.model.DriveInput
import ai.valbevo.scout.model.FleetState
import ai.valbevo.scout.model.Telemetry
import ai.valbevo.scout.net.AutonomyBody
import ai.valbevo.scout.net.BehaviorBody
import ai.valbevo.scout.net.FleetApi
import ai.valbevo.scout.net.FleetClientFactory
import ai.valbevo.scout.net.FollowBody
import ai.valbevo.scout.net.ObsBody
import ai.valbevo.scout.net.RouteBody
import ai.valbevo.scout.net.ScoutModeBody
import ai.valbevo.scout.net.ScoutModeState
import ai.valbevo.scout.net.SentryBody
import ai.valbevo.scout.session.ScoutSession

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds discovery state and mirrors the current [ScoutSession] of the app-scoped [holder]
 * into UI state flows. Survives screen rotation.
 *
 * Whenever the holder emits a session, [bind] re-wires the collectors; a null session resets
 * the UI state to [ConnectionState.Idle].
 */
class ScoutViewModel(app: Application) : AndroidViewModel(app) {

  /**
   * Robot discovery with its default service type; the fleet scan builds its own instance for the
   * fleet service.
   */
  private val discovery = ScoutDiscovery(app)
  /**
   * Public so screens can use the store directly; connect and forget write to it from here.
   */
  val knownRobots = KnownRobotsStore(app)

  /** App-scoped holder — the session outlives this ViewModel (survives rotation). */
  private val holder = (app as ScoutApp).sessionHolder

  /**
   * Internal so code elsewhere in the module can write discovery results; startScan replaces the
   * list on every add, never mutates it.
   */
  internal val _discovered = MutableStateFlow<List<DiscoveredScout>>(emptyList())
  val discovered: StateFlow<List<DiscoveredScout>> = _discovered.asStateFlow()

  /**
   * Eager sharing starts collecting the store at construction, so the list is already filled when
   * a screen first reads it.
   */
  val remembered: StateFlow<List<DiscoveredScout>> = knownRobots.robots
      .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

  /**
   * Reset to Idle by bind(null); other states are written outside this class's shown methods.
   */
  internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
  val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

  internal val _telemetry = MutableStateFlow<Telemetry?>(null)
  val telemetry: StateFlow<Telemetry?> = _telemetry.asStateFlow()

  /**
   * Null whenever no session is bound.
   */
  internal val _latencyMs = MutableStateFlow<Long?>(null)
  val latencyMs: StateFlow<Long?> = _latencyMs.asStateFlow()

  /** True = this client has drive authority. */
  internal val _isDriver = MutableStateFlow(false)
  /**
   * Forced back to false by bind(null).
   */
  val isDriver: StateFlow<Boolean> = _isDriver.asStateFlow()

  /** Autonomy/follow state — null until fetched, or when the robot didn't answer it. */
  private val _autonomy = MutableStateFlow<AutonomyState?>(null)
  /**
   * refreshAutonomy overwrites this with null on any failure, so a failed read clears the last
   * known state.
   */
  val autonomy: StateFlow<AutonomyState?> = _autonomy.asStateFlow()

  private val _behaviors = MutableStateFlow<BehaviorsState?>(null)
  val behaviors: StateFlow<BehaviorsState?> = _behaviors.asStateFlow()

  private val _scoutMode = MutableStateFlow<ScoutModeState?>(null)
  /**
   * refreshScoutMode also copies the arrive radius from here when scout mode is enabled.
   */
  val scoutMode: StateFlow<ScoutModeState?> = _scoutMode.asStateFlow()

  /** Waypoints for scout mode: each entry is (x, y). */
  private val _waypoints = MutableStateFlow<List<Pair<Float, Float>>>(emptyList())
  /**
   * Edited only on the UI side; the robot sees the list only when startPatrol sends it.
   */
  val waypoints: StateFlow<List<Pair<Float, Float>>> = _waypoints.asStateFlow()

  // ── Swarm / Fleet ─────────────────────────────────────────────────────────
  /** The Fleet Commander base URL (e.g. "http://192.168.1.42:8080"), or null when not connected. */
  private val _fleetUrl = MutableStateFlow<String?>(null)
  /**
   * Stored without a trailing slash; once set, startFleetScan does nothing.
   */
  val fleetUrl: StateFlow<String?> = _fleetUrl.asStateFlow()

  /** Latest fleet state — nullable until first successful refresh. */
  private val _fleetState = MutableStateFlow<FleetState?>(null)
  /**
   * Keeps the last good state when a later refresh fails; only fleetError changes then.
   */
  val fleetState: StateFlow<FleetState?> = _fleetState.asStateFlow()

  /** Last fleet error message. */
  internal val _fleetError = MutableStateFlow<String?>(null)
  /**
   * Cleared by a successful refreshFleet and set by fleet scan or refresh failures.
   */
  val fleetError: StateFlow<String?> = _fleetError.asStateFlow()

  /**
   * Null until connectFleet, so every fleet call before that returns without doing anything.
   */
  private var fleetApi: FleetApi? = null
  /**
   * Cancelled from inside its own collector after the first fleet service is found.
   */
  internal var fleetScanJob: Job? = null

  /** Ephemeral toast text surfaced to the UI ("Emergency stop sent", "Route change failed", …)
   *  so one-shot VM failures reach the screen. The UI clears this via [clearNotice] once shown. */
  private val _notice = MutableStateFlow<String?>(null)
  /**
   * A StateFlow drops a value equal to the current one, so repeating the same message shows
   * nothing new unless clearNotice ran in between.
   */
  val notice: StateFlow<String?> = _notice.asStateFlow()

  internal val _scanError = MutableStateFlow<String?>(null)
  /**
   * Holds the discovery error message; startScan clears it at the start of each scan.
   */
  val scanError: StateFlow<String?> = _scanError.asStateFlow()

  private val _headlight = MutableStateFlow(false)
  /**
   * Local mirror of the last headlight command; bind(null) resets it to false.
   */
  val headlight: StateFlow<Boolean> = _headlight.asStateFlow()

  private val _recording = MutableStateFlow(false)
  /**
   * Seeded by seedRecording and flipped by toggleRecord; toggleRecord uses it to choose between
   * start and stop.
   */
  val recording: StateFlow<Boolean> = _recording.asStateFlow()

  /**
   * Lets startScan ignore a second call while a scan runs, and lets stopScan cancel it.
   */
  private var scanJob: Job? = null
  /**
   * Kept so the next bind can cancel the previous session's collectors before starting new ones.
   */
  private var bindJob: Job? = null

  // Follow the holder's session and re-bind the UI state to it.
  init {
    // Runs for the life of the ViewModel; every emission, including null, goes through bind.
    viewModelScope.launch {
      holder.session.collect { s ->
        bind(s)
      }
    }
  }

  /** The live session, or null when idle/errored. */
  val session: ScoutSession? get() = holder.session.value

  fun clearNotice() { _notice.value = null }

  /**
   * Each new scan starts from an empty list, so robots that have gone away drop out.
   */
  fun startScan() {
    // A scan that ended, by error or completion, leaves an inactive job, so a new call may start
    // again.
    if (scanJob?.isActive == true) return
    _discovered.value = emptyList()
    _scanError.value = null
    scanJob = viewModelScope.launch {
      discovery.discover()
        .catch { e ->
          _scanError.value = e.message ?: "mDNS discovery failed"
        }
        .collect { found ->
          val current = _discovered.value
          // The first robot seen with a deviceId wins; later emissions with the same id are
          // ignored, even if other fields changed.
          if (current.none { it.deviceId == found.deviceId }) {
            _discovered.value = current + found
          }
        }
    }
  }

  fun stopScan() {
    // Cancelling ends the collect; the discovered list keeps what it already holds.
    scanJob?.cancel()
    scanJob = null
  }

  /** Bind collectors to [s]'s state flows; null tears them down. Cancels the previous
   *  bind's collectors so a re-bind after reconnect won't leak. */
  internal fun bind(s: ScoutSession?) {
    // Cancelled first on both paths, so a null session also stops the old collectors.
    bindJob?.cancel()
    if (s == null) {
      _connectionState.value = ConnectionState.Idle
      _telemetry.value = null
      _latencyMs.value = null
      _autonomy.value = null
      _scoutMode.value = null
      _behaviors.value = null
      _isDriver.value = false
      _headlight.value = false
      _recording.value = false
      return
    }
    // bindSession gets this ViewModel and the session, and runs inside bindJob so the next bind
    // can cancel it.
    bindJob = viewModelScope.launch { bindSession(this@ScoutViewModel, s) }
  }

  /**
   * Connecting goes through the holder, so the session lives on across screen rotation.
   */
  fun connect(target: DiscoveredScout) {
    holder.connect(target)
    // Remember the robot as soon as a connect is attempted, even if the link later drops.
    viewModelScope.launch { knownRobots.remember(target) }
  }

  fun disconnect() = holder.disconnect()

  /**
   * Returns null and sends nothing when no session exists.
   */
  fun setDrive(input: DriveInput) = session?.setDrive(input)

  // ── Live controls ─────────────────────────────────────────────────────────
  fun tilt(deg: Float) = session?.tilt(deg)

  /**
   * The flow is updated even with no session, so the UI shows the chosen state with nothing sent.
   */
  fun headlight(on: Boolean) {
    _headlight.value = on
    session?.light(if (on) 1f else 0f)
  }

  fun recover() = viewModelScope.launch {
    // Null covers both no session and a thrown call; either way, or a non-success reply, gives the
    // notice.
    val r = runCatching { session?.api?.recover() }.getOrNull()
    if (r == null || !r.isSuccessful) {
      _notice.value = "Couldn't send recover to Scout"
    }
  }

  /** Take a snapshot and save the image to the gallery. */
  fun snapshot() = viewModelScope.launch {
    // The api is read once, so a session change during the snapshot doesn't switch targets.
    val s = session?.api ?: return@launch
    // Any exception from the download becomes a Failure, so the when below only has two cases to
    // handle.
    val result = runCatching {
      ClipDownloader(
        api = s,
        writer = MediaStoreWriter(getApplication()),
      ).snapshot()
    }.getOrElse { ClipDownloader.Result.Failure(it.message ?: "snapshot failed") }
    _notice.value = when (result) {
      is ClipDownloader.Result.Success -> "Snapshot saved to Gallery"
      is ClipDownloader.Result.Failure -> "Snapshot failed: ${result.message}"
    }
  }

  /** Toggle the recording: start it, or stop it and download the clip. */
  fun toggleRecord() = viewModelScope.launch {
    val s = session?.api ?: return@launch
    // Chooses stop or start from the local flag, not from asking the robot.
    if (_recording.value) {
      // Stop, then pull the finished clip and save it to the gallery.
      val meta = runCatching { s.recordStop() }.getOrNull()
      // Cleared before the null check, so even a failed stop shows recording as off.
      _recording.value = false
      if (meta == null) {
        _notice.value = "Couldn't stop recording"
        return@launch
      }
      // Downloads the clip by the id that recordStop returned and saves it through
      // MediaStoreWriter.
      val result = runCatching {
        ClipDownloader(api = s, writer = MediaStoreWriter(getApplication()))
          .download(meta.id)
      }.getOrElse { ClipDownloader.Result.Failure(it.message ?: "download failed") }
      _notice.value = when (result) {
        is ClipDownloader.Result.Success -> "Clip saved to Gallery"
        is ClipDownloader.Result.Failure -> "Clip save failed: ${result.message}"
      }
    } else {
      // The flag turns on only after recordStart returns without throwing.
      runCatching { s.recordStart() }
        .onSuccess { _recording.value = true }
        .onFailure { _notice.value = "Couldn't start recording" }
    }
  }

  /** Seed the recording toggle from real robot state after connecting. */
  internal suspend fun seedRecording() {
    val s = session?.api ?: return
    // Any error reading status leaves the toggle off.
    _recording.value = runCatching { s.status().recording.active }.getOrDefault(false)
  }

  fun setSentry(armed: Boolean) = viewModelScope.launch {
    val s = session?.api ?: return@launch
    // Counts as failed only when the call throws; the returned value is not checked.
    val ok = runCatching { s.setSentry(SentryBody(armed)) }.isSuccess
    if (!ok) _notice.value = "Couldn't ${if (armed) "arm" else "disarm"} sentry"
  }

  /** Explicitly take control again. */
  fun takeControl() = session?.takeControl()

  /**
   * Discover the Fleet Commander on the local network via mDNS (`_scout-fleet._tcp.`).
   *
   * Does nothing while a scan runs or a fleet URL is already known. On a found service we
   * call [connectFleet], then stop scanning.
   */
  fun startFleetScan() {
    // Both guards together mean only one fleet scan at a time, and none once a URL is known.
    if (fleetScanJob?.isActive == true || _fleetUrl.value != null) return
    fleetScanJob = viewModelScope.launch {
      // Same discovery code as for robots, with the fleet mDNS service type.
      ScoutDiscovery(getApplication(), "_scout-fleet._tcp.").discover()
        .catch { e ->
          _fleetError.value = e.message ?: "Fleet discovery failed"
        }
        .collect { found ->
          connectFleet(found.baseUrl)
          // Cancelling its own job stops further emissions; the URL set by connectFleet keeps
          // later scans from starting.
          fleetScanJob?.cancel()
        }
    }
  }

  /**
   * Connect the phone to the Fleet Commander at [url] (e.g. "http://192.168.1.42:8080").
   */
  fun connectFleet(url: String) {
    _fleetUrl.value = url.trimEnd('/')
    // Cannot be null here, having been set on the line before.
    fleetApi = FleetClientFactory.create(_fleetUrl.value!!)
    refreshFleet()
  }

  /** Fetch the latest fleet state. */
  fun refreshFleet() = viewModelScope.launch {
    // Does nothing until connectFleet has built a client.
    val api = fleetApi ?: return@launch
    try {
      _fleetState.value = api.fleet()
      _fleetError.value = null
    } catch (e: Throwable) {
      _fleetError.value = e.message ?: "fleet unreachable"
    }
  }

  /** Set the route for the fleet. */
  fun setFleetRoute(station: Int) = viewModelScope.launch {
    val api = fleetApi ?: return@launch
    // check throws on a non-success reply, so runCatching turns both HTTP errors and exceptions
    // into the same notice.
    runCatching { check(api.setRoute(RouteBody(station)).isSuccessful) }
      .onFailure { _notice.value = "Route change failed" }
    // Refreshes whether or not the call worked, so the screen shows the fleet's real route.
    refreshFleet()
  }

  /** Toggle the fleet-wide autonomy flag. */
  fun setFleetAutonomy(enabled: Boolean) = viewModelScope.launch {
    val api = fleetApi ?: return@launch
    runCatching { check(api.setAutonomy(AutonomyBody(enabled)).isSuccessful) }
      .onFailure { _notice.value = "Fleet autonomy call failed" }
    refreshFleet()
    // Also re-reads the connected robot's own autonomy, which the fleet-wide flag may have
    // changed.
    refreshAutonomy()
  }

  /**
   * Emergency stop.
   *
   * Fires the session's stop burst and the HTTP stop call, sets the driver role and re-reads
   * the autonomy state. Runs without any connection or role check: `session?.…` is a no-op
   * when no session exists, and a failed or missing HTTP call only changes the notice to say
   * the stop couldn't be confirmed.
   */
  fun estop() = viewModelScope.launch {
    // Sent before any HTTP call, so the stop burst does not wait on the network.
    session?.estopBurst()
    // The stop ends follow-me too, so the beacon stops sending targets.
    beacon?.stop(); beacon = null; _followBeacon.value = null
    // Null when there is no session or the call throws; both count as unconfirmed.
    val stopResp = runCatching { session?.api?.stop() }.getOrNull()
    val confirmed = stopResp?.isSuccessful == true
    // The role goes back to driver even when the stop could not be confirmed.
    session?.setRole("driver")
    refreshAutonomy() // reflect the robot's autonomy state after the stop
    _notice.value = if (confirmed) {
      "Emergency stop sent"
    } else {
      "Emergency stop sent — couldn't confirm with Scout, check the robot"
    }
  }

  /** Fetch the autonomy state. Null when the call fails or is refused. */
  internal suspend fun refreshAutonomy() {
    val s = session?.api ?: return
    // Example: a 403 reply or an exception both leave autonomy null; only a success reply stores
    // its body.
    _autonomy.value = runCatching { s.getAutonomy() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
  }

  // ── Per-behaviour toggles ──────────────────────────────────────────────────

  /** List every behaviour's current on/off state. Null when the call fails. */
  internal suspend fun refreshBehaviors() {
    val s = session?.api ?: return
    // getBehaviors returns the state directly, so only an exception gives null.
    _behaviors.value = runCatching { s.getBehaviors() }.getOrNull()
  }

  /** Enable/disable a single named behaviour. */
  fun setBehavior(name: String, enabled: Boolean) = viewModelScope.launch {
    val s = session?.api ?: return@launch
    // On success the robot's reply replaces the whole behaviours state.
    val updated = runCatching { s.setBehavior(BehaviorBody(name, enabled)) }.getOrNull()
    if (updated != null) {
      _behaviors.value = updated
    } else {
      _notice.value = "Couldn't set $name"
      // After a failure, the full list is read again so the toggles match the robot.
      refreshBehaviors()
    }
  }

  // ── Autonomy observation ───────────────────────────────────────────────────

  /** Send a named float vector to the robot's autonomy. */
  fun sendAutonomyObs(name: String, values: List<Float>) = viewModelScope.launch {
    val s = session?.api ?: return@launch
    val resp = runCatching { s.postAutonomyObs(ObsBody(name, values)) }.getOrNull()
    // Example: name "imu" with three values gives "Sent imu (3 values)".
    _notice.value = if (resp?.isSuccessful == true) {
      "Sent $name (${values.size} values)"
    } else {
      "Failed to send $name (autonomy not configured?)"
    }
  }

  /** Toggle autonomy on/off. */
  fun setFollow(on: Boolean) = viewModelScope.launch {
    // With no session nothing happens at all, not even a notice.
    val s = session?.api ?: return@launch
    if (!on) {
      // Turning off: take the driver role back and switch autonomy off.
      session?.setRole("driver")
      // The role is already back to driver before this call, whatever its result.
      val resp = runCatching { s.setAutonomy(AutonomyBody(false)) }.getOrNull()
      if (resp?.isSuccessful != true) {
        _notice.value = "Couldn't turn autonomy off"
        return@launch
      }
      // With no reply body, keeps the last state with enabled set to false; if there was none, it
      // stays null.
      _autonomy.value = resp.body() ?: _autonomy.value?.copy(enabled = false)
      return@launch
    }

    // Turning on — the robot may refuse; a refusal is surfaced and the control stays off.
    val resp = runCatching { s.setAutonomy(AutonomyBody(true)) }.getOrNull()
    if (resp?.isSuccessful == true) {
      _autonomy.value = resp.body()
      // Observer is set only after the robot accepts, so a refusal leaves manual drive as it was.
      session?.setRole("observer") // automation has the wheel; locks out manual drive
    } else {
      _notice.value = "Robot refused autonomy (no policy loaded?)"
      // A refusal re-reads the state instead of guessing it.
      refreshAutonomy() // reflect truth, not optimism
    }
  }

  // ── Follow-me ──────────────────────────────────────────────────────────────

  /** Live phone beacon, or null while follow-me is off. */
  private var beacon: PhoneBeacon? = null

  /**
   * Null while follow-me is off; the beacon's onStatus writes it while running.
   */
  private val _followBeacon = MutableStateFlow<PhoneBeacon.Status?>(null)
  val followBeacon: StateFlow<PhoneBeacon.Status?> = _followBeacon.asStateFlow()

  /** Arrive radius slider value (metres). Default 0.35 m. */
  private val _arriveRadius = MutableStateFlow(0.35f)
  /**
   * Sent only as part of a scout-mode launch; refreshScoutMode may overwrite it.
   */
  val arriveRadius: StateFlow<Float> = _arriveRadius.asStateFlow()

  /** Base station position — the point to recall to. */
  private val _base = MutableStateFlow(Pair(0f, 0f))
  /**
   * Defaults to (0, 0), so recalling before setBaseHere targets the origin.
   */
  val base: StateFlow<Pair<Float, Float>> = _base.asStateFlow()

  /** Switch the robot to follow mode, then start streaming the phone position. */
  fun startFollowMe() {
    // Both checks run at once, before the network call; a second tap during the request passes the
    // beacon check.
    val api = session?.api ?: return
    if (beacon != null) return  // already running

    viewModelScope.launch {
      val resp = runCatching { api.setFollowMode(FollowBody(true)) }.getOrNull()
      if (resp?.isSuccessful != true) {
        // Code 501 gets its own message; any other code or no reply gives the generic refusal.
        _notice.value = if (resp?.code() == 501)
          "This robot has no policy — follow-me isn't available"
        else
          "Robot refused follow-me"
        return@launch
      }

      // The robot drives now; lock out manual drive.
      session?.setRole("observer")

      // Stopping any beacon already there means two overlapping starts end with one beacon.
      beacon?.stop() // a second start that overlapped this one leaves only one beacon running
      beacon = PhoneBeacon(
        context = getApplication(),
        onTarget = { x, y, conf -> pushFollowTarget(x, y, conf) },
        onStatus = { st -> _followBeacon.value = st },
      )
      // Not null here, having just been assigned.
      beacon!!.start()
      // Placeholder status until the beacon reports through onStatus.
      _followBeacon.value = PhoneBeacon.Status(false, null, 0f) // initial — real state arrives via onStatus
    }
  }

  /** Stop the beacon and tell the robot follow mode is off. */
  fun stopFollowMe() {
    // Local state is cleared at once so the UI updates before the robot answers.
    beacon?.stop()
    beacon = null
    _followBeacon.value = null
    viewModelScope.launch {
      // The driver gets the wheel back.
      session?.setRole("driver")
      // Errors are ignored; the role is already driver at this point.
      runCatching { session?.api?.setFollowMode(FollowBody(false)) }
    }
  }

  /** Re-centre the beacon. */
  fun recenterFollow() = beacon?.recenter()

  /** Called by [PhoneBeacon] with each target; forwards it to the robot. */
  private fun pushFollowTarget(x: Float, y: Float, confidence: Float) {
    // The api is read when the target arrives and passed on, so the push goes to the session that
    // was live at that moment.
    val api = session?.api ?: return
    viewModelScope.launch {
      pushFollowTarget(api, x, y, confidence)
    }
  }

  // ── Scout mode ─────────────────────────────────────────────────────────────

  /** Refresh the scout-mode state from the robot. */
  internal suspend fun refreshScoutMode() {
    val s = session?.api ?: return
    val resp = runCatching { s.getScoutMode() }.getOrNull()
    // Any failure or non-success reply clears the scout-mode state.
    _scoutMode.value = resp?.takeIf { it.isSuccessful }?.body()
    // Seed arrive-radius from robot's current value.
    _scoutMode.value?.let { if (it.enabled) _arriveRadius.value = it.arriveRadius }
  }

  /** Update the arrive-radius slider value (metres). Sent to the robot when scout mode launches. */
  fun setArriveRadius(metres: Float) { _arriveRadius.value = metres.coerceIn(0.1f, 2.0f) }

  /** Drop a waypoint at the robot's current pose. */
  fun dropWaypoint() = viewModelScope.launch {
    // The pose comes from a fresh status call, not from telemetry.
    val s = session?.api ?: return@launch
    val pose = runCatching { s.status().pose }.getOrNull()
    if (pose == null) {
      _notice.value = "No pose from robot — can't drop a waypoint"
      return@launch
    }
    // The notice counts after appending: a third drop shows "Waypoint 3 dropped".
    _waypoints.value = _waypoints.value + Pair(pose.x, pose.y)
    _notice.value = "Waypoint ${_waypoints.value.size} dropped"
  }

  /** Add a waypoint at (x, y). */
  fun addWaypoint(x: Float, y: Float) {
    // No range check; any x and y are added as given.
    _waypoints.value = _waypoints.value + Pair(x, y)
    _notice.value = "Waypoint ${_waypoints.value.size} added"
  }

  /** Remove a waypoint by index. */
  fun removeWaypoint(index: Int) {
    val current = _waypoints.value.toMutableList()
    // An index out of range does nothing, e.g. index 5 on a three-item list.
    if (index in current.indices) {
      current.removeAt(index)
      _waypoints.value = current
    }
  }

  /** Clear all waypoints. */
  fun clearWaypoints() { _waypoints.value = emptyList() }

  /** Launch Scout Mode (patrol) with the current waypoints. */
  fun startPatrol() {
    // Each (x, y) becomes a two-element list, e.g. (1.5, 2.0) becomes [1.5, 2.0].
    val wps = _waypoints.value.map { listOf(it.first, it.second) }
    // An empty list is caught here, before any network call.
    if (wps.isEmpty()) {
      _notice.value = "Add at least one waypoint first"
      return
    }
    launchScoutMode(wps)
  }

  /** Mark the current pose as the base station. */
  fun setBaseHere() = viewModelScope.launch {
    // Null covers no session, a failed status call, or a missing pose.
    val pose = runCatching { session?.api?.status()?.pose }.getOrNull()
    if (pose == null) {
      _notice.value = "No pose from robot — can't set base"
      return@launch
    }
    // Only the local base changes; the robot gets it when recallToBase is called.
    _base.value = Pair(pose.x, pose.y)
    _notice.value = "Base set to here"
  }

  /** Launch Scout Mode (recall) targeting the base station. */
  fun recallToBase() {
    // Recall is scout mode with a single waypoint at the base.
    val (bx, by) = _base.value
    launchScoutMode(listOf(listOf(bx, by)))
    // Set right after the launch; if the robot refuses, launchScoutMode's coroutine sets its own
    // notice.
    _notice.value = "Recalling to base…"
  }

  /** Enable scout mode with the given waypoints and current arrive radius. */
  private fun launchScoutMode(wps: List<List<Float>>) = viewModelScope.launch {
    val s = session?.api ?: return@launch
    // The radius is read now, so later slider changes don't affect this launch.
    val body = ScoutModeBody(enabled = true, waypoints = wps, arriveRadius = _arriveRadius.value)
    val resp = runCatching { s.setScoutMode(body) }.getOrNull()
    if (resp?.isSuccessful == true) {
      _scoutMode.value = resp.body()
      // Observer only after the robot accepts the mode.
      session?.setRole("observer") // mode drives the base; locks out manual drive
    } else {
      _notice.value = "Robot refused scout mode (no policy loaded?)"
      // Re-reads the mode after a refusal so the UI shows the robot's real state.
      refreshScoutMode()
    }
  }

  /** Disable Scout Mode. */
  fun stopPatrol() = viewModelScope.launch {
    val s = session?.api ?: return@launch
    // The driver role comes back before the request, so manual drive returns even if the stop
    // fails.
    session?.setRole("driver")
    val resp = runCatching { s.setScoutMode(ScoutModeBody(enabled = false)) }.getOrNull()
    if (resp?.isSuccessful != true) {
      _notice.value = "Couldn't stop patrol"
      return@launch
    }
    // With no reply body, keeps the last state with enabled set to false.
    _scoutMode.value = resp.body() ?: _scoutMode.value?.copy(enabled = false)
  }

  /**
   * Runs in viewModelScope because forget suspends.
   */
  fun forget(deviceId: String) = viewModelScope.launch { knownRobots.forget(deviceId) }

  override fun onCleared() {
    super.onCleared()
    // The beacon is stopped here because it is held only by this ViewModel.
    beacon?.stop()
    session?.close()
    // The scan is cancelled explicitly; the other jobs end when viewModelScope is cancelled.
    stopScan()
  }

}
