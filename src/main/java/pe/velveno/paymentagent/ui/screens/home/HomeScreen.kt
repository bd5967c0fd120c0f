/*
 * Builds the home screen of the capture phone. It collects the view model's state, the user
 * session snapshot from AppContainer, and the voice-playback and reprint IDs. A lifecycle observer
 * counts ON_RESUME events. A LaunchedEffect keyed on that count re-reads notification-listener
 * access, listener connection, device revocation and printer availability into local state.
 * Another effect shows each incoming payment as a snackbar and then clears it in the view model.
 * HomeContent then lays out a lazy column with the hero card, an optional error, warning banners
 * in a fixed order, and two final items. The banner composables map each state to an InfoBanner
 * tone, icon, title and action.
 */
package pe.velveno.paymentagent.ui.screens.home

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.R
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.PaymentRow
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.components.formatSoles
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator

/** Inicio del teléfono de captura: recaudo de hoy, totales, últimos pagos y avisos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    snackbarHostState: SnackbarHostState?,
    contentPadding: PaddingValues,
    onSignInAgain: () -> Unit,
    onOpenSubscription: () -> Unit,
    onSignInExpired: (String?) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val container = AppContainer.get()
    // Session state comes from the shared session store, not the view model, and is used below for
    // the expiry banner and the sign-in email.
    val session by container.apiClientFactory.userSessionStore.snapshot.collectAsState()
    val playingNotificationId by viewModel.voicePlayback.playingNotificationId.collectAsState()
    val printingNotificationId by viewModel.reprint.printingNotificationId.collectAsState()
    // These flags use plain remember. They are recomputed by the resume effect and not restored
    // from saved state.
    var canReprint by remember { mutableStateOf(false) }
    var deviceRevoked by remember { mutableStateOf(false) }
    // Starts as null, meaning not yet checked. HomeContent shows the access banner only on false,
    // so it does not flash before the first check.
    var hasNotificationAccess by remember { mutableStateOf<Boolean?>(null) }
    var listenerDisconnected by remember { mutableStateOf(false) }
    // Each ON_RESUME adds one, which restarts the effect keyed on this value.
    var resumes by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    LaunchedEffect(Unit, block = HomeScreenHomeScreenClosure8x1(viewModel))
    LaunchedEffect(Unit, block = HomeScreenHomeScreenClosure9x1(viewModel))
    // Keyed on the lifecycle owner, so a new owner gets a newly registered observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumes++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeScreenHomeScreenLambdaInlinedOnDisposeClosure24x1(lifecycleOwner, observer)
    }
    // Al volver a la pantalla se revisan el acceso a notificaciones, el listener, la vinculación y la impresora.
    LaunchedEffect(resumes) {
        // Also runs on first composition with resumes at 0. The first ON_RESUME after that runs it
        // again, so the checks can run twice on entry.
        hasNotificationAccess = NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.packageName)
        // Comparing with false means an unknown (null) connection state does not raise the
        // disconnected banner.
        listenerDisconnected = container.sessionStore.getListenerConnected() == false
        deviceRevoked = container.sessionStore.isDeviceRevoked()
        canReprint = viewModel.reprint.isAvailable(context)
    }
    // Aviso del pago recién capturado.
    LaunchedEffect(uiState.incomingPayment) {
        val payment = uiState.incomingPayment ?: return@LaunchedEffect
        // A wallet name adds a " · name" suffix; a null name adds nothing.
        val wallet = payment.walletDisplayName?.let { " · $it" }.orEmpty()
        snackbarHostState?.showSnackbar("Nuevo pago: ${formatSoles(payment.amount)} de ${payment.payerName}$wallet")
        // Runs only after showSnackbar returns, so the payment is cleared once the snackbar is
        // gone.
        viewModel.dismissIncomingPayment()
    }

    // The early return skips the pull-to-refresh box, so a refresh cannot be started while
    // loading.
    if (uiState.isLoading) {
        LoadingIndicator(Modifier.padding(contentPadding))
        return
    }
    PullToRefreshBox(
        isRefreshing = uiState.isRefreshing,
        onRefresh = viewModel::refresh,
        modifier = Modifier.padding(contentPadding).fillMaxSize(),
    ) {
        // sessionEndedReason is passed only while the session is expired; a stored reason alone
        // does not show the banner. onSignInExpired reads the profile email at click time.
        HomeScreenLambda16(
            uiState = uiState,
            playingNotificationId = playingNotificationId,
            printingNotificationId = printingNotificationId,
            canReprint = canReprint,
            deviceRevoked = deviceRevoked,
            hasNotificationAccess = hasNotificationAccess,
            listenerDisconnected = listenerDisconnected,
            subscriptionBanner = uiState.subscriptionBanner,
            sessionEndedReason = session.sessionEndedReason?.takeIf { session.isSessionExpired() },
            sessionOrganization = session.profile?.organizationName,
            onSignInAgain = { scope.launch(block = HomeScreenHomeScreenClosure13x5x1(onSignInAgain)) },
            onGrantNotificationAccess = {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            },
            onOpenAutostartSettings = {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                )
            },
            onOpenSubscription = onOpenSubscription,
            onSignInExpired = { onSignInExpired(session.profile?.email) },
            onReplayVoice = { n ->
                scope.launch(block = HomeScreenHomeScreenClosure13x7x1(viewModel, context, n, snackbarHostState))
            },
            onReprint = { n ->
                scope.launch(block = HomeScreenHomeScreenClosure13x8x1(viewModel, context, n, snackbarHostState))
            },
            changed = 0,
            defaults = 0,
        )()
    }
}

/**
 * Item order is fixed: hero, error, device revoked, notification access, listener, subscription,
 * session ended, then the two closure items. hasNotificationAccess set to null hides the access
 * banner, just as true does.
 */
@Composable
internal fun HomeContent(
    uiState: HomeUiState,
    playingNotificationId: Long?,
    printingNotificationId: Long?,
    canReprint: Boolean,
    deviceRevoked: Boolean,
    hasNotificationAccess: Boolean?,
    listenerDisconnected: Boolean,
    subscriptionBanner: SubscriptionRules.BannerVariant?,
    sessionEndedReason: String?,
    sessionOrganization: String?,
    onSignInAgain: () -> Unit,
    onGrantNotificationAccess: () -> Unit,
    onOpenAutostartSettings: () -> Unit,
    onOpenSubscription: () -> Unit,
    onSignInExpired: () -> Unit,
    onReplayVoice: (NotificationRead) -> Unit,
    onReprint: (NotificationRead) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HomeScreenHomeContentClosure1x1(uiState)(this) }
        uiState.errorMessage?.let { item { HomeScreenHomeContentClosure1x2x1(it)(this) } }
        if (deviceRevoked) item { HomeScreenHomeContentClosure1x3(onSignInAgain)(this) }
        if (hasNotificationAccess == false) item { HomeScreenHomeContentClosure1x4(onGrantNotificationAccess)(this) }
        if (listenerDisconnected) item { HomeScreenHomeContentClosure1x5(onOpenAutostartSettings)(this) }
        if (subscriptionBanner != null) {
            item { HomeScreenHomeContentClosure1x6(subscriptionBanner, onOpenSubscription)(this) }
        }
        if (sessionEndedReason != null) {
            item { HomeScreenHomeContentClosure1x7(sessionEndedReason, sessionOrganization, onSignInExpired)(this) }
        }
        item { HomeScreenHomeContentClosure1x8(uiState)(this) }
        item {
            HomeScreenHomeContentClosure1x9(
                uiState,
                playingNotificationId,
                onReplayVoice,
                printingNotificationId,
                canReprint,
                onReprint,
            )(this)
        }
    }
}

/**
 * For example, 1 gives "1 pago" and 4 gives "4 pagos".
 */
private fun paymentsLabel(count: Int): String = if (count == 1) "1 pago" else "$count pagos"

/**
 * A null total shows a dash. The payment-count line is left out entirely when paymentsToday is
 * null.
 */
@Composable
internal fun HeroCard(uiState: HomeUiState) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = stringResource(R.string.home_recaudo_title) + " · " + stringResource(R.string.home_recaudo_today),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = uiState.recaudoToday?.let(::formatSoles) ?: "—",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.SemiBold,
            )
            uiState.paymentsToday?.let {
                Text(paymentsLabel(it), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Three cards of equal weight share the row width. Each null total shows a dash instead of an
 * amount.
 */
@Composable
internal fun SecondaryTotals(week: Double?, month: Double?, all: Double?) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            R.string.home_recaudo_week to week,
            R.string.home_recaudo_month to month,
            R.string.home_recaudo_all to all,
        ).forEach { (label, total) ->
            Card(modifier = Modifier.weight(1f)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        stringResource(label),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(total?.let(::formatSoles) ?: "—", style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}

/**
 * replayEnabled is false for every row while any notification is playing, which allows one
 * playback at a time; the same holds for printing. When reprint is unavailable, PaymentRow
 * receives a null reprint callback.
 */
@Composable
internal fun RecentPaymentsCard(
    uiState: HomeUiState,
    playingNotificationId: Long?,
    onReplayVoice: (NotificationRead) -> Unit,
    printingNotificationId: Long?,
    canReprint: Boolean,
    onReprint: (NotificationRead) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.home_recent_notifications_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        )
        uiState.notifications.forEach { n ->
            PaymentRow(
                notification = n,
                onReplayClick = { onReplayVoice(n) },
                isPlaying = playingNotificationId == n.id,
                replayEnabled = playingNotificationId == null,
                onReprintClick = if (canReprint) {
                    { onReprint(n) }
                } else {
                    null
                },
                isPrinting = printingNotificationId == n.id,
                reprintEnabled = printingNotificationId == null,
            )
        }
    }
}

/**
 * Static text with no state or actions.
 */
@Composable
internal fun WaitingForPaymentsCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("Esperando pagos…", style = MaterialTheme.typography.titleMedium)
            Text(
                "Este teléfono está atento a las notificaciones de Yape y Plin. Los pagos aparecerán aquí.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun DeviceRevokedBanner(onSignInAgain: () -> Unit) {
    InfoBanner(
        tone = StatusTone.NEGATIVE,
        icon = Icons.Filled.LinkOff,
        title = stringResource(R.string.home_device_revoked_title),
        details = stringResource(R.string.home_device_revoked_message),
        actionLabel = "Volver a vincular",
        onActionClick = onSignInAgain,
    )
}

@Composable
internal fun NotificationAccessBanner(onGrantNotificationAccess: () -> Unit) {
    InfoBanner(
        tone = StatusTone.NEGATIVE,
        icon = Icons.Filled.NotificationsOff,
        title = "Sin acceso a notificaciones: este teléfono no puede capturar pagos",
        actionLabel = stringResource(R.string.home_grant_notification_access),
        onActionClick = onGrantNotificationAccess,
    )
}

@Composable
internal fun ListenerDisconnectedBanner(onOpenAutostartSettings: () -> Unit) {
    InfoBanner(
        tone = StatusTone.AMBER,
        icon = Icons.Filled.SyncProblem,
        title = stringResource(R.string.home_listener_disconnected_title),
        details = stringResource(R.string.home_listener_disconnected_message),
        actionLabel = "Revisar autoarranque",
        onActionClick = onOpenAutostartSettings,
    )
}

/**
 * TrialEnding uses the amber tone with the end label and days left. For example, 1 gives "queda 1
 * día" and 5 gives "quedan 5 días". PastDue and None use the negative tone. The when must cover
 * every variant because it is used as an expression.
 */
@Composable
internal fun SubscriptionBanner(variant: SubscriptionRules.BannerVariant, onOpenSubscription: () -> Unit) {
    val (tone, title) = when (variant) {
        is SubscriptionRules.BannerVariant.TrialEnding -> StatusTone.AMBER to
            "Tu prueba termina el ${variant.endsAtLabel} (${if (variant.daysLeft == 1) "queda 1 día" else "quedan ${variant.daysLeft} días"})"
        SubscriptionRules.BannerVariant.PastDue -> StatusTone.NEGATIVE to "Pago de la suscripción vencido"
        SubscriptionRules.BannerVariant.None -> StatusTone.NEGATIVE to "Sin suscripción activa"
    }
    InfoBanner(
        tone = tone,
        icon = Icons.Filled.WorkspacePremium,
        title = title,
        actionLabel = "Ver suscripción",
        onActionClick = onOpenSubscription,
    )
}

/**
 * Only the exact reason "disabled" gets the deactivated-account title. Any other reason, or none,
 * gives the expiry title. With organization "X" that title is "Tu sesión en X venció"; with a null
 * organization it is "Tu sesión venció".
 */
@Composable
internal fun SessionEndedBanner(
    sessionEndedReason: String?,
    sessionOrganization: String?,
    onSignInExpired: () -> Unit,
) {
    val title = if (sessionEndedReason == "disabled") {
        "Tu cuenta fue desactivada"
    } else {
        "Tu sesión" + sessionOrganization?.let { " en $it" }.orEmpty() + " venció"
    }
    InfoBanner(
        tone = StatusTone.AMBER,
        icon = Icons.Filled.Lock,
        title = title,
        details = "Este teléfono sigue capturando pagos.",
        actionLabel = "Ingresar",
        onActionClick = onSignInExpired,
    )
}
