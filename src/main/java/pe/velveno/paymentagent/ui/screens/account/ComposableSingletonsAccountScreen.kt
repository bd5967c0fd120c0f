package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once in this object, so every use passes the same instance.
 */
internal object ComposableSingletonsAccountScreen {
    val `lambda-1`: @Composable () -> Unit = { AccountScreenLambda1() }
    val `lambda-2`: @Composable () -> Unit = { AccountScreenLambda2() }
    val `lambda-3`: @Composable RowScope.() -> Unit = { AccountScreenLambda3(this) }
    val `lambda-4`: @Composable RowScope.() -> Unit = { AccountScreenLambda4(this) }
    val `lambda-5`: @Composable () -> Unit = { AccountScreenLambda5() }
}
