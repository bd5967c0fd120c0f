package pe.velveno.paymentagent.printing

import android.bluetooth.BluetoothSocket

import kotlinx.coroutines.CoroutineScope

/** Closes [socket], capturing any failure in the returned [Result]. */
internal class BluetoothSppSinkConnectAndWriteClosure2(
    private val socket: BluetoothSocket,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * A failure from close() comes back in the Result instead of being thrown to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching { socket.close() }
}
