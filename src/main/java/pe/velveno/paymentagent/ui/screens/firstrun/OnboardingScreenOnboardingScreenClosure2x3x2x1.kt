package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** Avanza el pager a la página siguiente con animación. */
internal class OnboardingScreenOnboardingScreenClosure2x3x2x1(
    private val pagerState: PagerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The target is read from currentPage on each call, so every call moves one page ahead of
        // where the pager sits.
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
