/*
 * Shows the payment history of the whole organization from an OrgHistoryViewModel. Day, wallet and
 * phone filters sit above a pull-to-refresh list grouped by day. OrgHistoryScreen collects the
 * view model's UI state plus the ids of the notification being voiced or reprinted, and starts
 * loading on entry. It passes everything down to OrgFilterChips and OrgHistoryList, most of whose
 * callbacks lead back into the view model. A date picker dialog, shown on demand, turns the chosen
 * day into a CUSTOM_DAY filter. DayHeader and PhoneFilterMenu draw a day header with an optional
 * wallet subtotal, and the phone chip with its menu.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.ui.components.formatSoles
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator
import pe.velveno.paymentagent.util.formatDayHeader
import pe.velveno.paymentagent.util.localDateKey

/** Historial de pagos de toda la organización, con filtros de día, billetera y celular. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrgHistoryScreen(
    viewModel: OrgHistoryViewModel,
    snackbarHostState: SnackbarHostState?,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsState()
    val playingNotificationId by viewModel.voicePlayback.playingNotificationId.collectAsState()
    val printingNotificationId by viewModel.reprint.printingNotificationId.collectAsState()
    // canReprint stays false until reprint.isAvailable returns in the launched effect below.
    var canReprint by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Opens any URL with ACTION_VIEW. NEW_TASK lets it start from a non-Activity context. Both the
    // button above the list and the link at the end of the list use it.
    val onOpenPanelWeb: (String) -> Unit = { url ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Runs once per entry into composition. loadIfNeeded is called first, so canReprint is set
    // only after it returns.
    LaunchedEffect(Unit) {
        viewModel.loadIfNeeded()
        canReprint = viewModel.reprint.isAvailable(context)
    }
    LaunchedEffect(Unit, block = OrgHistoryScreenOrgHistoryScreenClosure3x1(viewModel))

    Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
        OrgFilterChips(
            uiState,
            onDateSelected = { viewModel.onDateFilterSelected(it) },
            onPickDate = { showDatePicker = true },
            onWalletSelected = viewModel::onWalletFilterSelected,
            onPhoneSelected = viewModel::onPhoneFilterSelected,
        )
        // The panel link appears here above the list whenever panelWebUrl is set. Outside loading
        // it also appears again as the last item of the list.
        uiState.panelWebUrl?.let { url ->
            OutlinedButton(
                onClick = { onOpenPanelWeb(url) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                content = `ComposableSingletons$OrgHistoryScreenKt`.lambda_5,
            )
        }
        // The error banner sits above both the loading indicator and the list, so an error can
        // show next to rows already loaded.
        uiState.errorMessage?.let { ErrorBanner(it) }
        // isLoading swaps the whole list for a spinner. isRefreshing keeps the rows and shows the
        // pull indicator instead.
        if (uiState.isLoading) {
            LoadingIndicator()
        } else {
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Replay and reprint launch in the scope from rememberCoroutineScope, which is
                // cancelled when the screen leaves composition. snackbarHostState may be null and
                // is passed on as it is.
                OrgHistoryList(
                    uiState,
                    playingNotificationId,
                    canReprint,
                    printingNotificationId,
                    onToggleExpanded = viewModel::onToggleExpanded,
                    onReplayVoice = { n ->
                        scope.launch(block = OrgHistoryScreenOrgHistoryScreenClosure6x5x3x1(viewModel, context, n, snackbarHostState))
                    },
                    onReprint = { n ->
                        scope.launch(block = OrgHistoryScreenOrgHistoryScreenClosure6x5x4x1(viewModel, context, n, snackbarHostState))
                    },
                    onLoadMore = viewModel::loadMore,
                    onOpenPanelWeb = onOpenPanelWeb,
                )
            }
        }
    }

    // rememberDatePickerState is called only inside this branch, so closing the dialog discards it
    // and each opening starts with no selection.
    if (showDatePicker) {
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDatePicker = false
                        // El selector entrega la medianoche UTC del día elegido.
                        pickerState.selectedDateMillis?.let { millis ->
                            val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                            // Reading the date in UTC keeps the chosen day. In a zone such as
                            // UTC-5, that same midnight would fall at 19:00 of the day before.
                            // With no selection, the dialog simply closes.
                            viewModel.onDateFilterSelected(OrgHistoryDateFilter.CUSTOM_DAY, day)
                        }
                    },
                    content = `ComposableSingletons$OrgHistoryScreenKt`.lambda_6,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }, content = `ComposableSingletons$OrgHistoryScreenKt`.lambda_7)
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/** Chips de día, billetera y celular. */
@Composable
private fun OrgFilterChips(
    uiState: OrgHistoryUiState,
    onDateSelected: (OrgHistoryDateFilter) -> Unit,
    onPickDate: () -> Unit,
    onWalletSelected: (String?) -> Unit,
    onPhoneSelected: (String?) -> Unit,
) {
    // One date chip per OrgHistoryDateFilter entry, in declaration order.
    val dates = OrgHistoryDateFilter.entries
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(dates.size, contentType = DateItemsContentType(DateItemsDefaultContentType, dates)) {
            DateItemContent(dates, uiState, onPickDate, onDateSelected)(this, it)
        }
    }
    // The second row holds a leading item from OrgFilterChipsWalletItem, then one item per wallet,
    // then the phone filter item last.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { OrgFilterChipsWalletItem(uiState, onWalletSelected)(this) }
        items(uiState.wallets.size, contentType = WalletItemsContentType(WalletItemsDefaultContentType, uiState.wallets)) {
            WalletItemContent(uiState.wallets, uiState, onWalletSelected)(this, it)
        }
        item { PhoneFilterItem(uiState, onPhoneSelected)(this) }
    }
}

/** Filas agrupadas por día, la página siguiente y el enlace al panel web. */
@Composable
private fun OrgHistoryList(
    uiState: OrgHistoryUiState,
    playingNotificationId: Long?,
    canReprint: Boolean,
    printingNotificationId: Long?,
    onToggleExpanded: (Long) -> Unit,
    onReplayVoice: (NotificationRead) -> Unit,
    onReprint: (NotificationRead) -> Unit,
    onLoadMore: () -> Unit,
    onOpenPanelWeb: (String) -> Unit,
) {
    // groupBy keeps keys in order of first appearance, so day sections follow the order of
    // notifications. Rows whose localDateKey is null share one group through orEmpty(). The
    // grouping is rebuilt on every recomposition.
    val byDay = uiState.notifications.groupBy { localDateKey(it.received_at).orEmpty() }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Each day emits its header item first, then one item per row of that day.
        byDay.forEach { (day, rows) ->
            item { DayHeaderItem(day, uiState)(this) }
            items(
                rows.size,
                contentType = OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x3(
                    OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x1, rows,
                ),
            ) {
                OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x4(
                    rows, uiState, onToggleExpanded, onReplayVoice, playingNotificationId, canReprint, onReprint,
                    printingNotificationId,
                )(this, it)
            }
        }
        // The load-more item exists only while hasMore is true. The panel link, when set, always
        // comes after it.
        if (uiState.hasMore) {
            item { OrgHistoryScreenOrgHistoryListClosure2x2(uiState, onLoadMore)(this) }
        }
        uiState.panelWebUrl?.let { url ->
            item { OrgHistoryScreenOrgHistoryListClosure2x3x1(onOpenPanelWeb, url)(this) }
        }
    }
}

/** Encabezado de día; con filtro de billetera, su subtotal del día. */
@Composable
internal fun DayHeader(day: String, subtotal: DayWalletSubtotal?) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)) {
        Text(formatDayHeader(day), style = MaterialTheme.typography.titleSmall)
        // The subtotal line appears only when subtotal is not null. It joins the wallet label, the
        // formatted amount and the count with middle dots, as in "<wallet> · <amount> · 3 pagos".
        subtotal?.let {
            Text(
                "${it.walletLabel} · ${formatSoles(it.amount)} · ${it.count} pagos",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Chip con menú para filtrar por celular. */
@Composable
internal fun PhoneFilterMenu(uiState: OrgHistoryUiState, onPhoneSelected: (String?) -> Unit) {
    // expanded is local to this chip. Both the all-phones item and each phone item close the menu
    // before reporting the choice.
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = uiState.phoneFilter != null,
            onClick = { expanded = true },
            label = { Text(uiState.phones.find { it.id == uiState.phoneFilter }?.label ?: "Todos") },
            trailingIcon = `ComposableSingletons$OrgHistoryScreenKt`.lambda_3,
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first item clears the filter by passing null.
            DropdownMenuItem(
                text = `ComposableSingletons$OrgHistoryScreenKt`.lambda_4,
                onClick = {
                    expanded = false
                    onPhoneSelected(null)
                },
            )
            // One item per phone, in list order, each reporting its phone.id.
            uiState.phones.forEach { phone ->
                DropdownMenuItem(
                    text = { OrgHistoryScreenPhoneFilterMenuClosure1x4x2x1(phone)() },
                    onClick = {
                        expanded = false
                        onPhoneSelected(phone.id)
                    },
                )
            }
        }
    }
}
