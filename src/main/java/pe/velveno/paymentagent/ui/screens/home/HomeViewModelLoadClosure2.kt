/*
 * Every request is started with async before anything is awaited, so the requests run at the same
 * time and the wait is about as long as the slowest one. Each await returns a Result rather than
 * throwing. A failed or missing value keeps what the state already held. All results go into the
 * state in one update call.
 */
package pe.velveno.paymentagent.ui.screens.home

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.util.allTimeRange
import pe.velveno.paymentagent.util.monthRange
import pe.velveno.paymentagent.util.todayRange
import pe.velveno.paymentagent.util.weekRange

/**
 * Loads today's summary and notifications, plus the week, month and all-time totals and the
 * subscription when secondary ranges are requested, then merges the results into the UI state.
 */
internal class HomeViewModelLoadClosure2(
    private val includeSecondaryRanges: Boolean,
    private val viewModel: HomeViewModel,
    private val silent: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val today = todayRange()
        val todayDeferred = scope.async(block = HomeViewModelLoadTodayDeferredClosure2x1(viewModel, today))
        val notificationsDeferred = scope.async(block = HomeViewModelLoadNotificationsDeferredClosure2x1(viewModel))
        val weekDeferred = if (includeSecondaryRanges) {
            val week = weekRange()
            scope.async {
                viewModel.cashSummaryRepository.getSummary(week.startDate, week.endDate, true)
            }
        } else {
            null
        }
        val monthDeferred = if (includeSecondaryRanges) {
            scope.async(block = HomeViewModelLoadMonthDeferredClosure2x1(viewModel, monthRange()))
        } else {
            null
        }
        val allTimeDeferred = if (includeSecondaryRanges) {
            scope.async(block = HomeViewModelLoadAllDeferredClosure2x1(viewModel, allTimeRange()))
        } else {
            null
        }
        // The subscription is fetched only for full loads that have a user session. Its failure
        // does not count toward hadError, so it never shows the error message.
        val subscriptionDeferred = if (includeSecondaryRanges && viewModel.hasUserSession()) {
            scope.async(block = HomeViewModelLoadSubscriptionDeferredClosure2x1(viewModel))
        } else {
            null
        }
        // The results are awaited one after another, but the requests are already running, so this
        // order does not make the load slower.
        val todayResult = todayDeferred.await()
        val notificationsResult = notificationsDeferred.await()
        val weekResult = weekDeferred?.await()
        val monthResult = monthDeferred?.await()
        val allResult = allTimeDeferred?.await()
        val subscriptionResult = subscriptionDeferred?.await()
        val hadError = todayResult.isFailure ||
            notificationsResult.isFailure ||
            weekResult?.isFailure == true ||
            monthResult?.isFailure == true ||
            allResult?.isFailure == true

        // Non-silent loads clear both loading flags here. A silent load keeps them as they are, so
        // a live refresh that ends during a visible load leaves that load's indicator on.
        viewModel._uiState.update { state ->
            state.copy(
                isLoading = silent && state.isLoading,
                isRefreshing = silent && state.isRefreshing,
                recaudoToday = todayResult.getOrNull()?.total ?: state.recaudoToday,
                paymentsToday = todayResult.getOrNull()?.notifications_count ?: state.paymentsToday,
                recaudoWeek = weekResult?.getOrNull()?.total ?: state.recaudoWeek,
                recaudoMonth = monthResult?.getOrNull()?.total ?: state.recaudoMonth,
                recaudoAll = allResult?.getOrNull()?.total ?: state.recaudoAll,
                notifications = notificationsResult.getOrNull() ?: state.notifications,
                errorMessage = when {
                    // A silent load never shows or clears the error. Otherwise the message appears
                    // if any of today, notifications, week, month or all-time failed, and is
                    // cleared if none did.
                    silent -> state.errorMessage
                    hadError -> "No se pudo actualizar toda la información. Desliza hacia abajo para reintentar."
                    else -> null
                },
                subscriptionBanner = if (subscriptionResult != null && subscriptionResult.isSuccess) {
                    val snapshot = subscriptionResult.getOrThrow()
                    SubscriptionRules.bannerVariant(
                        snapshot.subscription?.status,
                        snapshot.subscription?.trial_ends_at,
                        Instant.now(),
                    )
                } else {
                    state.subscriptionBanner
                },
            )
        }
    }
}
