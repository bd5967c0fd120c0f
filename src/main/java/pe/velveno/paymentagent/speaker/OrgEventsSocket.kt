package pe.velveno.paymentagent.speaker

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pe.velveno.paymentagent.data.local.UserSessionRules
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.UserTokenRefresher

/**
 * Keeps the speaker's org events WebSocket alive: while [start] is active the
 * socket is connected; on close/failure it reconnects with the delay given by
 * [ReconnectPolicy]. [stop] closes the socket and prevents any reconnect.
 * A successful open resets the attempt counter.
 *
 * Auth: each (re)connect opens with `Sec-WebSocket-Protocol: access_token,
 * <token>`, where the token comes from [tokens] — the user JWT. If its access
 * token is near expiry per [UserSessionRules] the socket preemptively
 * refreshes it before opening. A server-side `1008` close or HTTP 401/403 on
 * the upgrade triggers a refresh and a reconnect; if the refresh is
 * definitively rejected there is no reconnect loop at all (reconnecting
 * cannot fix a dead refresh token) — state flips to [State.Unauthorized] and
 * a warning is logged.
 *
 * All state mutation happens under [lock]; OkHttp callbacks from a socket the
 * holder no longer tracks (after stop / unauthorized / superseded) are
 * ignored via the [current] identity check.
 */
class OrgEventsSocket(
    private val client: OkHttpClient,
    private val url: () -> String,
    private val tokens: () -> UserSessionStore.Tokens?,
    private val refresher: UserTokenRefresher,
    private val scope: CoroutineScope,
    private val random: Random = Random.Default,
) {

    sealed interface State {
        data object Idle : State
        /** Socket is dialling. */
        data object Connecting : State
        data class Connected(val sinceMillis: Long) : State
        /**
         * attempt starts at 1 on the first retry. sinceMillis is when the line went down, not when
         * this retry was scheduled.
         */
        data class Reconnecting(val attempt: Int, val nextInMs: Long, val sinceMillis: Long) : State
        /**
         * The session refresh was definitively rejected — no reconnecting.
         */
        data object Unauthorized : State
        data object Stopped : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Parsed events from the live socket. Buffered (drop-oldest, capacity
     * [EVENT_BUFFER_CAPACITY]) so a momentary consumer stall doesn't block
     * the socket reader.
     */
    private val _events = MutableSharedFlow<OrgEventEnvelope>(
        replay = 0,
        extraBufferCapacity = EVENT_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OrgEventEnvelope> = _events.asSharedFlow()

    /**
     * Wall-clock millis of the most recent connect or inbound text frame, or
     * null if none yet. Bumped on every frame — including ones that fail
     * [OrgEventMapper.parse] — as the "the line is alive" signal.
     */
    private val _lastLiveAt = MutableStateFlow<Long?>(null)
    val lastLiveAt: StateFlow<Long?> = _lastLiveAt.asStateFlow()

    private val lock = Any()

    // --- guarded by [lock] ---
    private var running = false
    private var current: WebSocket? = null
    private var currentToken: String? = null
    private var reconnectJob: Job? = null
    private var attempt = 0
    private var disconnectedSince = 0L

    /**
     * One listener serves every socket. Callbacks tell sockets apart only by comparing with
     * current.
     */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // A superseded or torn-down socket that opens late must not reset the attempt
                // counter or claim Connected.
                if (webSocket !== current) return
                attempt = 0
                val now = System.currentTimeMillis()
                // Seed the liveness stamp at connect so a silent line can be
                // detected even if the server never sends a frame.
                _lastLiveAt.value = now
                _state.value = State.Connected(sinceMillis = now)
            }
            Log.i(TAG, "Connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a socket that is no longer current are ignored entirely, including the
            // liveness stamp.
            if (!isCurrent(webSocket)) return
            // Any frame is a liveness signal — count it before parsing so a
            // stream of malformed-but-live frames isn't mistaken for a dead
            // line.
            _lastLiveAt.value = System.currentTimeMillis()
            val event = OrgEventMapper.parse(text) ?: return
            if (!_events.tryEmit(event)) {
                // The consumer fell a full buffer behind.
                Log.w(TAG, "Event buffer full; dropped #${event.id}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (!isCurrent(webSocket)) return
            Log.w(TAG, "Server closing: $code $reason")
            // Detached first: the reply close can fire onClosed on OkHttp's writer thread.
            val failedToken = detach(webSocket) ?: return
            // A failed reply close must not skip the auth or reconnect handling below.
            runCatching { webSocket.close(code, null) }
            // 1008 is treated as a rejected token and refreshed. Any other server close backs off
            // and redials.
            if (code == CLOSE_POLICY_VIOLATION) authFailed(failedToken) else scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Returns null when onClosing already detached this socket, so one server close never
            // schedules two reconnects.
            detach(webSocket) ?: return
            Log.w(TAG, "Closed: $code $reason")
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val failedToken = detach(webSocket) ?: return
            val httpCode = response?.code
            Log.w(TAG, "Socket failure (HTTP ${httpCode ?: "-"}): ${t.message}")
            // A 401 or 403 on the upgrade response means the token was refused. Other failures,
            // with or without a response, just reconnect.
            if (httpCode == 401 || httpCode == 403) {
                authFailed(failedToken)
            } else {
                scheduleReconnect()
            }
        }
    }

    /** Begin (or restart) maintaining the socket. */
    fun start() {
        synchronized(lock) {
            // A restart drops the old socket and any pending backoff before dialling fresh.
            teardownLocked()
            running = true
            attempt = 0
            // Seeds the outage time, so a Reconnecting state before any successful open reports
            // when start() was called.
            disconnectedSince = System.currentTimeMillis()
        }
        connect()
    }

    /** Close the socket, cancel any pending reconnect, and stop reconnecting. */
    fun stop() {
        synchronized(lock) {
            running = false
            teardownLocked()
            // Set after teardown, so a stale callback cannot overwrite it with Reconnecting.
            _state.value = State.Stopped
        }
    }

    /**
     * Abandon any backoff sleep and reconnect immediately if the socket is
     * parked in [State.Reconnecting].
     */
    fun reconnectNow() {
        synchronized(lock) {
            // Connecting or Connected is a no-op, so this never starts a second dial alongside a
            // live one.
            if (!running || _state.value !is State.Reconnecting) return
            // Cancelling the backoff job keeps its delayed connect() from dialling again after
            // this one.
            reconnectJob?.cancel()
            reconnectJob = null
        }
        connect()
    }

    // --- internals ---

    /** Dial the socket on the IO dispatcher if still [running]. */
    internal fun connect() {
        scope.launch(Dispatchers.IO) {
            // stop() may have run between scheduling this launch and its start.
            if (!isRunning()) return@launch
            val stored = tokens()
            if (stored == null) {
                // No user session → nothing to authorize the hub with.
                Log.w(TAG, "No user session; not connecting")
                // Without stored tokens no retry can succeed, so no reconnect is scheduled.
                unauthorized()
                return@launch
            }
            // Preemptive refresh: renew before dialling so the socket itself
            // never has to.
            val token = if (UserSessionRules.needsPreemptiveRefresh(
                    stored.accessExpiresAtMillis, System.currentTimeMillis(),
                )
            ) {
                // The blocking refresh runs on the IO dispatcher this coroutine was launched on.
                when (val refreshed = refresher.refreshBlocking(stored.access)) {
                    is UserTokenRefresher.Result.Refreshed -> refreshed.accessToken
                    UserTokenRefresher.Result.Expired -> {
                        unauthorized()
                        return@launch
                    }
                    // Inconclusive — still near expiry but our only
                    // alternative is letting the socket open and die on 401;
                    // try the current token, the server is the judge.
                    UserTokenRefresher.Result.Transient -> {
                        Log.w(TAG, "Preemptive refresh inconclusive; trying the current token")
                        stored.access
                    }
                }
            } else {
                stored.access
            }
            // The refresh above can block for a while, so a stop() in the meantime must still
            // prevent the dial.
            if (!isRunning()) return@launch
            open(token)
        }
    }

    /**
     * Build the handshake with `Sec-WebSocket-Protocol: access_token,
     * <token>` and dial it, registering the new socket as [current] and
     * closing the one it supersedes.
     */
    private fun open(token: String) {
        val request = Request.Builder()
            .url(url())
            .header("Sec-WebSocket-Protocol", "$SUBPROTOCOL, $token")
            .build()
        synchronized(lock) {
            if (!running) return
            _state.value = State.Connecting
            // A dial that got here first is superseded: close it; its callbacks are ignored.
            current?.let { runCatching { it.close(CLOSE_NORMAL, "superseded") } }
            currentToken = token
            // Assigned while holding the lock, so a callback from this socket blocks in its
            // identity check until current already points at it.
            current = client.newWebSocket(request, listener)
        }
    }

    /**
     * The socket closed with [failedToken]: refresh it. On a rotated token,
     * reconnect; on a definitive rejection there is no reconnect loop — flip
     * to [State.Unauthorized]. On a transient refresh failure the old token
     * may still be good, so reconnect normally.
     */
    private fun authFailed(failedToken: String) {
        scope.launch(Dispatchers.IO) {
            if (!isRunning()) return@launch
            when (val result = refresher.refreshBlocking(failedToken)) {
                is UserTokenRefresher.Result.Refreshed -> {
                    Log.i(TAG, "Token refreshed after auth failure; reconnecting")
                    // connect() reads tokens() again rather than taking refreshed.accessToken, and
                    // this counts as a backoff attempt.
                    scheduleReconnect()
                }
                UserTokenRefresher.Result.Expired -> unauthorized()
                UserTokenRefresher.Result.Transient -> scheduleReconnect()
            }
        }
    }

    /** Session unusable: tear down, stop reconnecting, surface the state. */
    private fun unauthorized() {
        synchronized(lock) {
            // Both steps happen under the lock, so no callback sees a half-torn-down holder.
            teardownLocked()
            running = false
            _state.value = State.Unauthorized
        }
        Log.w(TAG, "Session unusable; not reconnecting")
    }

    private fun scheduleReconnect() {
        val wait: Long
        synchronized(lock) {
            if (!running) return
            // Only one backoff timer is pending at a time. A newer schedule replaces the older
            // one.
            reconnectJob?.cancel()
            // Counts up across consecutive failures (1 on the first retry) until onOpen sets it
            // back to 0.
            attempt += 1
            wait = ReconnectPolicy.delayMs(attempt, random)
            _state.value = State.Reconnecting(
                attempt = attempt,
                nextInMs = wait,
                sinceMillis = disconnectedSince,
            )
            reconnectJob = scope.launch {
                delay(wait)
                // The running flag is checked again after the sleep, because stop() may have
                // landed during the delay.
                if (isRunning()) connect()
            }
        }
        Log.i(TAG, "Reconnecting in ${wait}ms (attempt $attempt)")
    }

    internal fun isRunning(): Boolean = synchronized(lock) { running }

    private fun isCurrent(webSocket: WebSocket): Boolean = synchronized(lock) { webSocket === current }

    /**
     * Detach a socket that reported end-of-life. Callbacks for sockets we no
     * longer track (already stopped/unauthorized/superseded) return null and
     * are ignored. Records the disconnect time used for [State.Reconnecting].
     * Returns the access token the socket was opened with, so the caller can
     * refresh exactly that token.
     */
    private fun detach(webSocket: WebSocket): String? = synchronized(lock) {
        if (webSocket !== current) return null
        // Only a drop from Connected moves the stamp, so repeated failed dials keep the first
        // outage time. For example, a line lost at t=1000 whose retries fail at 3000 and 7000
        // still reports sinceMillis 1000.
        if (_state.value is State.Connected) disconnectedSince = System.currentTimeMillis()
        current = null
        val failedToken = currentToken
        currentToken = null
        failedToken
    }

    /**
     * Caller must hold lock. This leaves running and state alone; each caller sets them itself.
     */
    private fun teardownLocked() {
        reconnectJob?.cancel()
        reconnectJob = null
        // Clearing current afterwards makes this socket's closing callbacks no-ops.
        current?.let { runCatching { it.close(CLOSE_NORMAL, "stop") } }
        current = null
        currentToken = null
    }

    private companion object {
        const val TAG = "OrgEventsSocket"
        const val SUBPROTOCOL = "access_token"
        const val CLOSE_NORMAL = 1000

        /** RFC 6455 policy violation — treated as an auth failure. */
        const val CLOSE_POLICY_VIOLATION = 1008

        /**
         * Pending-event buffer between the socket reader and the consumer.
         * Overflow drops the oldest (bounded memory).
         */
        const val EVENT_BUFFER_CAPACITY = 64
    }
}
