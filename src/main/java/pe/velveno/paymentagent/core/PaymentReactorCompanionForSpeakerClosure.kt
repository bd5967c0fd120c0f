package pe.velveno.paymentagent.core

/** Whether sound is permitted on a speaker phone: always. */
internal class PaymentReactorCompanionForSpeakerClosure : suspend () -> Boolean {
    /**
     * No setting is read, so this never returns false.
     */
    override suspend fun invoke(): Boolean = true
}
