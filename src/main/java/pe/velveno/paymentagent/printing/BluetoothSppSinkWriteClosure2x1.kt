/*
 * Suspend function object that ignores its coroutine scope and passes the stored bytes to
 * sink.connectAndWrite.
 */
package pe.velveno.paymentagent.printing

import kotlinx.coroutines.CoroutineScope

internal class BluetoothSppSinkWriteClosure2x1(
    private val sink: BluetoothSppSink,
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sink.connectAndWrite(bytes)
    }
}
