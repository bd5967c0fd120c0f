package pe.velveno.paymentagent.ui.screens.firstrun

import pe.velveno.paymentagent.data.repository.WalletAdminRepository

/** Reglas del paso de billeteras. */
internal object WalletSetupRules {
    /** Liquidada: la cuenta quedó en este teléfono (creada ahora o ya estaba). */
    fun isSettled(outcome: WalletAdminRepository.CreateOutcome): Boolean =
        outcome is WalletAdminRepository.CreateOutcome.Created ||
            outcome == WalletAdminRepository.CreateOutcome.AlreadyOnThisDevice

    fun submitError(failedCount: Int): String =
        if (failedCount == 1) {
            "No se pudo agregar 1 cuenta; revisa la fila marcada."
        } else {
            "No se pudieron agregar $failedCount cuentas; revisa las filas marcadas."
        }
}
