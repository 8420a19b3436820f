package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

/**
 * Stand-in for a BLE printer behind BluetoothGatt (a Robolectric shadow over ShadowBluetoothGatt,
 * whose services a test adds). Like a device it answers later, on the main looper: the link comes up
 * after connectGatt, each write is confirmed after it is sent, and disconnect() ends the link; after
 * close() it says nothing more. It keeps every chunk written, in order, with the characteristic's UUID.
 */
@Implements(BluetoothGatt::class)
class BlePrinterGatt : ShadowBluetoothGatt() {

    @RealObject
    private lateinit var gatt: BluetoothGatt

    private val main = Handler(Looper.getMainLooper())

    val written = mutableListOf<Pair<UUID, ByteArray>>()

    override fun setGattCallback(callback: BluetoothGattCallback?) {
        super.setGattCallback(callback)
        later { notifyConnection(gatt.device.address) }
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        written += characteristic.uuid to value
        later { gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun disconnect() {
        later { notifyDisconnection(gatt.device.address) }
    }

    private fun later(event: () -> Unit) {
        main.post { if (!isClosed) event() }
    }
}
