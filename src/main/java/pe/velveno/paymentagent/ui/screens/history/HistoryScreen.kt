/*
 * Builds the payment history screen from the view model's state and from the voice-playback and
 * reprint IDs. It shows filter chip rows above a pull-to-refresh list of payments grouped by local
 * capture day. Filter changes, refresh, paging and row expansion go straight back to the view
 * model. Replay, reprint and opening the web panel run as coroutines in a scope tied to the
 * composition. A date picker converts between UTC-midnight epoch millis and LocalDate to feed the
 * custom-day filter. Day headers add a total and a payment count only when both values are known.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.ui.components.formatSoles
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator
import pe.velveno.paymentagent.util.formatDayHeader
import pe.velveno.paymentagent.util.localDateKey

/** Historial de los pagos de este teléfono, por día, con filtros de fecha y billetera. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    snackbarHostState: SnackbarHostState?,
    contentPadding: PaddingValues,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playingNotificationId by viewModel.voicePlayback.playingNotificationId.collectAsState()
    val printingNotificationId by viewModel.reprint.printingNotificationId.collectAsState()
    // Starts as false and becomes true only if isAvailable says so, so reprint actions stay off
    // until the check finishes. With no keys, the check runs once per entry into composition and
    // not on every resume.
    val canReprint by produceState(false) { value = viewModel.reprint.isAvailable(context) }
    // Saveable, so an open date picker stays open after rotation or process recreation.
    var showDatePicker by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so recomposition does not run it again; it runs only when the screen enters
    // composition.
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    LaunchedEffect(Unit, block = HistoryScreenHistoryScreenClosure3x1(viewModel))

    // Both directions use UTC so the chosen day round-trips unchanged. Reading the UTC-midnight
    // millis back in a zone west of UTC would give the previous day.
    if (showDatePicker) {
        // El DatePicker trabaja con la medianoche UTC del día elegido.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = (uiState.customDay ?: LocalDate.now())
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Confirming with no selected date only closes the dialog and leaves the filter unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDatePicker = false
                        pickerState.selectedDateMillis?.let { millis ->
                            viewModel.onDateFilterSelected(
                                HistoryDateFilter.CUSTOM_DAY,
                                Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate(),
                            )
                        }
                    },
                    content = ComposableSingletons.HistoryScreenKt.lambda_4,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }, content = ComposableSingletons.HistoryScreenKt.lambda_5)
            },
        ) {
            DatePicker(state = pickerState)
        }
    }

    // contentPadding from the enclosing scaffold is applied here once, so the chips, banner and
    // list all sit inside it.
    Column(modifier = Modifier.padding(contentPadding).fillMaxSize()) {
        FilterChips(
            uiState = uiState,
            onWalletSelected = viewModel::onWalletFilterSelected,
            onDateSelected = { viewModel.onDateFilterSelected(it) },
            onPickDate = { showDatePicker = true },
        )
        // The error banner can appear above an already loaded list, so a failed refresh does not
        // hide rows that were loaded earlier.
        uiState.errorMessage?.let { ErrorBanner(it, Modifier.padding(horizontal = 16.dp)) }
        // isLoading swaps the whole list for a spinner. isRefreshing only drives the pull
        // indicator over rows that stay visible.
        if (uiState.isLoading) {
            LoadingIndicator()
        } else {
            PullToRefreshBox(isRefreshing = uiState.isRefreshing, onRefresh = viewModel::refresh) {
                HistoryList(
                    uiState = uiState,
                    playingNotificationId = playingNotificationId,
                    printingNotificationId = printingNotificationId,
                    canReprint = canReprint,
                    onToggleExpanded = viewModel::onToggleExpanded,
                    onReplayVoice = { n ->
                        scope.launch(block = HistoryScreenHistoryScreenClosure6x4x3x1(viewModel, context, n, snackbarHostState))
                    },
                    onReprint = { n ->
                        scope.launch(block = HistoryScreenHistoryScreenClosure6x4x4x1(viewModel, context, n, snackbarHostState))
                    },
                    onLoadMore = viewModel::loadMore,
                    onOpenPanelWeb = { url ->
                        scope.launch(block = HistoryScreenHistoryScreenClosure6x4x5x1(viewModel, url, context))
                    },
                )
            }
        }
    }
}

/**
 * The wallet row is composed only when there are wallets; the date row is always shown. LazyRow
 * rejects duplicate keys, so wallet codes must be unique within the list.
 */
@Composable
private fun FilterChips(
    uiState: HistoryUiState,
    onWalletSelected: (String?) -> Unit,
    onDateSelected: (HistoryDateFilter) -> Unit,
    onPickDate: () -> Unit,
) {
    val rowPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
    val wallets = uiState.wallets
    if (wallets.isNotEmpty()) {
        LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { HistoryScreenFilterChipsClosure1x1(uiState, onWalletSelected)(this) }
            items(
                count = wallets.size,
                key = HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x2({ it.code }, wallets),
                contentType = HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x3(
                    HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x1,
                    wallets,
                ),
            ) { HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x4(wallets, uiState, onWalletSelected)(this, it) }
        }
    }
    // One chip per HistoryDateFilter entry, in declaration order, keyed by the entry name. Each
    // chip gets both onPickDate and onDateSelected.
    val dates = HistoryDateFilter.entries
    LazyRow(contentPadding = rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = dates.size,
            key = HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x2({ it.name }, dates),
            contentType = HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x3(
                HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x1,
                dates,
            ),
        ) { HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x4(dates, uiState, onPickDate, onDateSelected)(this, it) }
    }
}

/**
 * groupBy keeps the first-seen order of keys, so day sections follow the order of
 * uiState.notifications and the list is not re-sorted. All notifications whose date key is null
 * fall into one shared group.
 */
@Composable
private fun HistoryList(
    uiState: HistoryUiState,
    playingNotificationId: Long?,
    printingNotificationId: Long?,
    canReprint: Boolean,
    onToggleExpanded: (Long) -> Unit,
    onReplayVoice: (NotificationRead) -> Unit,
    onReprint: (NotificationRead) -> Unit,
    onLoadMore: () -> Unit,
    onOpenPanelWeb: (String) -> Unit,
) {
    // Mismo día local que usan el filtro y los totales diarios del servidor: el de captura.
    val days = uiState.notifications.groupBy { localDateKey(it.captured_at).orEmpty() }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // With no notifications, a single empty-state item replaces the sections. Its web-panel
        // button takes the place of the trailing link.
        if (days.isEmpty()) {
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "No hay pagos en este rango.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    uiState.panelWebUrl?.let { url ->
                        OutlinedButton(onClick = { onOpenPanelWeb(url) }, content = ComposableSingletons.HistoryScreenKt.lambda_3)
                    }
                }
            }
        }
        // Header keys carry an "h-" prefix on the day string. Row keys are notification ids, which
        // must be unique across the whole list and not just within one day.
        days.forEach { (day, rows) ->
            item(key = "h-$day") { HistoryScreenHistoryListClosure2x1x1(day, uiState)(this) }
            items(
                count = rows.size,
                key = HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x2({ it.id }, rows),
                contentType = HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x3(
                    HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x1,
                    rows,
                ),
            ) {
                HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x4(
                    rows,
                    uiState,
                    onToggleExpanded,
                    onReplayVoice,
                    playingNotificationId,
                    canReprint,
                    onReprint,
                    printingNotificationId,
                )(this, it)
            }
        }
        // The load-more item follows the last day and appears only while hasMore is true.
        if (uiState.hasMore) item { HistoryScreenHistoryListClosure2x2(uiState, onLoadMore)(this) }
        // The trailing panel link is skipped when the list is empty, because the empty-state item
        // already offers it.
        if (days.isNotEmpty()) {
            uiState.panelWebUrl?.let { url -> item { HistoryScreenHistoryListClosure2x3x1(onOpenPanelWeb, url)(this) } }
        }
    }
}

/**
 * The summary is drawn only when both total and count are non-null. For example, count 1 gives "1
 * pago" and count 3 gives "3 pagos", each after the formatted total.
 */
@Composable
internal fun DayHeader(day: String, total: Double?, count: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(formatDayHeader(day), style = MaterialTheme.typography.titleSmall)
        if (total != null && count != null) {
            Text(
                "${formatSoles(total)} · " + if (count == 1) "1 pago" else "$count pagos",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
