package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.runtime.Composable

internal object ComposableSingletonsChangePasswordScreen {
    val `lambda-1`: @Composable () -> Unit = { ChangePasswordScreenLambda1() }
    val `lambda-2`: @Composable () -> Unit = { ChangePasswordScreenLambda2() }
}
