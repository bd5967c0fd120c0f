package pe.velveno.paymentagent.ui.screens.access

/**
 * Copy de la promo de registro. Cuando no hay días de prueba (null o 0) el
 * formulario se mantiene NEUTRO, sin mencionar días gratis.
 */
object AccessPlanCopy {
    /**
     * Subtítulo del registro. Con días de prueba menciona "Gratis {N días}";
     * sin ellos mantiene la línea NEUTRA. [trialDays] null/0 = sin promo.
     */
    fun signupSubtitle(trialDays: Int?): String {
        // Negative values are treated like null or 0 and keep the neutral line.
        return if (trialDays != null && trialDays > 0) {
            "Gratis ${daysLabel(trialDays)}; emparejas tu teléfono en 5 minutos."
        } else {
            "Crea tu cuenta y empareja tu teléfono en 5 minutos."
        }
    }

    /**
     * Aviso de inicio de la prueba; null si no hay días de prueba.
     */
    fun trialStartsToday(trialDays: Int?): String? {
        return if (trialDays != null && trialDays > 0) {
            "Tu prueba gratis de ${daysLabel(trialDays)} empieza hoy."
        } else {
            null
        }
    }

    /**
     * Only exactly 1 is singular, e.g. 7 gives "7 días".
     */
    private fun daysLabel(days: Int): String = if (days == 1) "1 día" else "$days días"
}
