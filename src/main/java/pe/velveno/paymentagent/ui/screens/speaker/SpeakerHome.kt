/*
 * Builds the speaker phone's home screen from two sources: the view model's UI state and the
 * shared SpeakerState flows (status, lease, time of the last event), plus the ids of the
 * notifications being replayed or reprinted. SpeakerHomeScreen works out the status pill and the
 * newest data time, then passes plain values and callbacks to SpeakerHomeContent, which stacks the
 * cards in a fixed order. The offline flag is read from NetworkStatus when the screen is first
 * composed. The reprint flag starts false and is checked again on each resume. User actions (test,
 * replay, reprint) come back up as callbacks and run in the screen's coroutine scope, which
 * Compose cancels when the screen leaves composition.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.ZoneId
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.speaker.AgentLease
import pe.velveno.paymentagent.speaker.SpeakerState
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.PaymentRow
import pe.velveno.paymentagent.ui.components.SpeakerPillRules
import pe.velveno.paymentagent.ui.components.StatusChip
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.components.formatSoles
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator
import pe.velveno.paymentagent.util.NetworkStatus

/**
 * Home del teléfono altavoz: estado de la voz, recaudo de la organización, últimos pagos y
 * prueba del altavoz.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeakerHomeScreen(
    viewModel: SpeakerHomeViewModel,
    snackbarHostState: SnackbarHostState?,
    contentPadding: PaddingValues,
    onOpenSubscription: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiState by viewModel.uiState.collectAsState()
    // Status, lease and lastEventAt come from the SpeakerState flows, not from the view model, so
    // the pill and the announcing flag can change while uiState stays the same.
    val status by SpeakerState.status.collectAsState()
    val lease by SpeakerState.lease.collectAsState()
    val lastEventAt by SpeakerState.lastEventAt.collectAsState()
    // A null id means nothing is playing or printing. RecentPaymentsCard compares these ids with
    // each row to mark one row busy and disable the rest.
    val playingNotificationId by viewModel.voicePlayback.playingNotificationId.collectAsState()
    val printingNotificationId by viewModel.reprint.printingNotificationId.collectAsState()
    // This is kept as a MutableState object, not a delegated var, so that the state itself, not a
    // copy of its current value, can be passed to the startup effect below. Its first value is
    // true only when connectionStatus returns exactly "offline".
    val networkOffline = remember { mutableStateOf(NetworkStatus.connectionStatus(context) == "offline") }
    // While this is false, RecentPaymentsCard gets a null reprint handler, so no reprint action is
    // offered until the first availability check finishes.
    var canReprint by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the screen enters composition. Whether a load
    // actually happens is left to loadIfNeeded.
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    // These two effects are also keyed on Unit, so each starts once when the screen is composed
    // and is cancelled when it leaves.
    LaunchedEffect(Unit, block = SpeakerHomeScreenSpeakerHomeScreenClosure6x1(context, viewModel, networkOffline))
    LaunchedEffect(Unit, block = SpeakerHomeScreenSpeakerHomeScreenClosure7x1(viewModel))
    // Al volver a la pantalla se revisa si hay impresora para reimprimir.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer while the lifecycle is already resumed replays ON_RESUME to it, so
        // the printer check runs on first display as well as on each later return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The availability check runs in the composition scope. Its result lands in
                // canReprint and triggers a recomposition of the payment rows.
                scope.launch { canReprint = viewModel.reprint.isAvailable(context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's last expression is its dispose handle, built from the same owner and
        // observer registered above. The whole effect restarts if lifecycleOwner changes.
        SpeakerHomeScreenSpeakerHomeScreenLambdaInlinedOnDisposeClosure19x1(lifecycleOwner, observer)
    }

    // Última vez que llegaron datos: la carga o el último evento del altavoz, lo más reciente.
    val lastDataAt = listOfNotNull(uiState.lastLoadedAt, lastEventAt).maxOrNull()
    // Example: lastLoadedAt 1_000 and lastEventAt 5_000 give lastDataAt 5_000; if both are null,
    // null is passed on. The current time is read during composition, so the pill is only
    // re-evaluated when something causes a recomposition.
    val pill = SpeakerPillRules.resolve(status, networkOffline.value, lastDataAt, System.currentTimeMillis())

    Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
        // resolve may return null, and then no chip is shown at all.
        if (pill != null) {
            StatusChip(pill.label, pill.tone, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // The first load replaces the whole list with a spinner. Later refreshes keep the content
        // and only show the pull indicator through isRefreshing.
        if (uiState.isLoading) {
            LoadingIndicator()
        } else {
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // With no lease, the content gets AgentLease.NONE. isAnnouncing is true only for
                // the Active status. The offline notice is shown only when the pill label starts
                // with LABEL_OFFLINE, so the notice and the pill switch on together. The snackbar
                // host may be null and is passed as is to the action blocks.
                SpeakerHomeScreenLambda5(
                    uiState = uiState,
                    decision = lease ?: AgentLease.NONE,
                    isAnnouncing = status is SpeakerState.Status.Active,
                    playingNotificationId = playingNotificationId,
                    canReprint = canReprint,
                    printingNotificationId = printingNotificationId,
                    lastDataAt = lastDataAt,
                    showBanner = pill?.label?.startsWith(SpeakerPillRules.LABEL_OFFLINE) == true,
                    onTestSpeaker = {
                        scope.launch(block = SpeakerHomeScreenSpeakerHomeScreenClosure12x2x1(viewModel, context, snackbarHostState))
                    },
                    onAnnounceHereToo = viewModel::announceHereToo,
                    onOpenSubscription = onOpenSubscription,
                    onReplayVoice = { n ->
                        scope.launch(block = SpeakerHomeScreenSpeakerHomeScreenClosure12x3x1(viewModel, context, n, snackbarHostState))
                    },
                    onReprint = { n ->
                        scope.launch(block = SpeakerHomeScreenSpeakerHomeScreenClosure12x4x1(viewModel, context, n, snackbarHostState))
                    },
                    `$changed` = 0,
                    `$changed1` = 0,
                )()
            }
        }
    }
}

/** Cuerpo del Home de altavoz: tarjetas y avisos, en este orden. */
@Composable
internal fun SpeakerHomeContent(
    uiState: SpeakerHomeUiState,
    decision: AgentLease.Decision,
    isAnnouncing: Boolean,
    playingNotificationId: Long?,
    canReprint: Boolean,
    printingNotificationId: Long?,
    lastDataAt: Long?,
    showBanner: Boolean,
    onTestSpeaker: () -> Unit,
    onAnnounceHereToo: () -> Unit,
    onOpenSubscription: () -> Unit,
    onReplayVoice: (NotificationRead) -> Unit,
    onReprint: (NotificationRead) -> Unit,
) {
    // Items are added in this order, top to bottom: hero, error, offline notice, voice-suppressed
    // prompt, voice-off notice, subscription banner, and then the two items that are always
    // present.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The hero card is always the first item, whatever the loading or error state.
        item { SpeakerHomeScreenSpeakerHomeContentClosure1x1(uiState, lastDataAt)(this) }
        // An error message does not hide the other cards. It is added as one extra item under the
        // hero.
        uiState.errorMessage?.let { message ->
            item { SpeakerHomeScreenSpeakerHomeContentClosure1x2x1(message)(this) }
        }
        if (showBanner) {
            item { SpeakerHomeScreenSpeakerHomeContentClosure1x3(lastDataAt)(this) }
        }
        // This item is shown only when the lease decision suppresses the voice on this phone, and
        // its action is onAnnounceHereToo.
        if (decision.voiceSuppressed) {
            item { SpeakerHomeScreenSpeakerHomeContentClosure1x4(onAnnounceHereToo)(this) }
        }
        // voiceEnabledForOrganization is nullable. Only an explicit false shows this notice, and
        // only while announcing, so an unknown (null) value shows nothing.
        if (isAnnouncing && uiState.voiceEnabledForOrganization == false) {
            item(content = `ComposableSingletons$SpeakerHomeScreenKt`.lambda_1)
        }
        if (uiState.subscriptionBanner != null) {
            item { SpeakerHomeScreenSpeakerHomeContentClosure1x5(uiState, onOpenSubscription)(this) }
        }
        item { SpeakerHomeScreenSpeakerHomeContentClosure1x6(uiState)(this) }
        // This last item receives every replay and reprint value and callback that
        // RecentPaymentsCard takes.
        item {
            SpeakerHomeScreenSpeakerHomeContentClosure1x7(
                uiState, onTestSpeaker, playingNotificationId, onReplayVoice, printingNotificationId, canReprint, onReprint,
            )(this)
        }
    }
}

/** Recaudo de hoy de la organización, con el desglose por billetera. */
@Composable
internal fun HeroCard(uiState: SpeakerHomeUiState, lastDataAt: Long?) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The organization name line is left out when the name is null.
            uiState.organizationName?.let {
                Text(it, style = MaterialTheme.typography.titleMedium)
            }
            Text("Recaudo de hoy", style = MaterialTheme.typography.labelLarge)
            // With no data for today, the amount shows an em dash, and the payment count line
            // below is left out as well.
            Text(
                uiState.today?.let { formatSoles(it.total) } ?: "—",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.SemiBold,
            )
            uiState.today?.let {
                Text("${it.notifications_count} pagos", style = MaterialTheme.typography.bodyMedium)
            }
            // There is one row per wallet with the amount and the count, e.g. "S/ 12.50 · 3" if
            // formatSoles renders that way. An empty list adds no rows.
            uiState.byWalletToday.forEach { w ->
                Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    Text(w.wallet_provider_display_name, modifier = Modifier.weight(1f))
                    Text("${formatSoles(w.amount)} · ${w.count}")
                }
            }
            // The footer shows the time of the newest data in the device time zone and is hidden
            // when lastDataAt is null.
            lastDataAt?.let {
                Text(
                    "Datos de las ${SpeakerPillRules.timeOfDay(it, ZoneId.systemDefault())}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** Aviso de que el teléfono está sin conexión y desde cuándo son los datos. */
@Composable
internal fun OfflineNotice(lastDataAt: Long?) {
    // The text comes from SpeakerPillRules.offline using the same lastDataAt and device time zone
    // as the hero footer, so the two times agree.
    InfoBanner(
        StatusTone.NEUTRAL,
        Icons.Filled.CloudOff,
        SpeakerPillRules.offline(lastDataAt, ZoneId.systemDefault()).label,
    )
}

/** Día sin pagos: invita a probar el altavoz. */
@Composable
internal fun NoPaymentsTodayCard(onTestSpeaker: () -> Unit) {
    // The testing flag is remembered per card, so it survives recompositions but resets if the
    // card leaves the list.
    val testing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Aún no hay pagos hoy", style = MaterialTheme.typography.titleMedium)
            Text(
                "Cuando un teléfono de tu negocio reciba un pago, se anunciará aquí.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // The flag is set before onTestSpeaker is called, so the button content, which reads
            // the same state, changes on the next frame. The launched block receives that same
            // state object.
            Button(
                onClick = {
                    testing.value = true
                    onTestSpeaker()
                    scope.launch(block = SpeakerHomeScreenNoPaymentsTodayCardClosure1x1x2x1(testing))
                },
            ) { SpeakerHomeScreenNoPaymentsTodayCardClosure1x1x3(testing)(this) }
        }
    }
}

/** Últimos pagos de la organización, con repetir voz y reimprimir. */
@Composable
internal fun RecentPaymentsCard(
    notifications: List<NotificationRead>,
    playingNotificationId: Long?,
    onReplayVoice: (NotificationRead) -> Unit,
    printingNotificationId: Long?,
    canReprint: Boolean,
    onReprint: (NotificationRead) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            "Últimos pagos",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp),
        )
        // Example: with playingNotificationId 42, row 42 shows as playing and replay is disabled
        // on every row until the id goes back to null. Reprint follows the same rule with
        // printingNotificationId.
        notifications.forEach { n ->
            PaymentRow(
                notification = n,
                onReplayClick = { onReplayVoice(n) },
                isPlaying = playingNotificationId == n.id,
                replayEnabled = playingNotificationId == null,
                onReprintClick = if (canReprint) { { onReprint(n) } } else null,
                isPrinting = printingNotificationId == n.id,
                reprintEnabled = printingNotificationId == null,
            )
            // A divider follows every row, including the last one.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        }
    }
}
