package pe.velveno.paymentagent.core

/**
 * Whether voice announcements are enabled: reads the stored setting and treats an absent value as
 * enabled. Only an explicit `false` disables them.
 */
internal class PaymentReactorCompanionForCaptureClosure(
    private val container: AppContainer,
) : suspend () -> Boolean {
    /**
     * The store is read on every call, so a changed setting applies to the next payment.
     */
    override suspend fun invoke(): Boolean =
        container.sessionStore.getVoiceAnnouncementsEnabled() != false
}
