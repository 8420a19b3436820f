/*
 * Drives the BLE path of the EscposBluetooth plugin against BlePrinterGatt, which answers
 * connects, write confirmations and disconnects later on the main looper. Each test builds a
 * printer with one service, connects with transport "ble", writes Base64 jobs through the bridge
 * and checks the chunks the stub kept, the call answers and the connectionChange events. Whether
 * Page.answer idles the main looper decides whether those delayed answers have arrived, so idle =
 * false is how a test holds a job mid-send.
 */
package id.renvonix.pos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.BlePrinterGatt
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BlePrintingTest {

    /**
     * A fresh Page per test instance, so each test starts its own MainActivity and bridge.
     */
    private val page = Page()
    /**
     * Listed after other in the first test, yet every chunk there goes to this UUID, so the
     * plugin's choice does not follow the order of the characteristics.
     */
    private val preferred = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    private val other = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb")

    /**
     * The BLE tests do not cover permissions, so both Bluetooth permissions are granted before
     * each one.
     */
    @Before
    fun allowBluetooth() = page.allowBluetooth()

    /** A BLE printer at [address] with one service holding [characteristics] (UUID to properties). */
    private fun printer(address: String, vararg characteristics: Pair<UUID, Int>): () -> BlePrinterGatt {
        // Characteristics get permissions 0; only their properties matter to the plugin's choice.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((uuid, properties) in characteristics) service.addCharacteristic(BluetoothGattCharacteristic(uuid, properties, 0))
        // The service is added only when the plugin opens a GATT connection to this device, so
        // discovery finds it.
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(service) }
        // Returned as a lambda because no BluetoothGatt exists until connect; last() picks the
        // newest one and throws if called earlier.
        return { Shadow.extract(shadowOf(device).bluetoothGatts.last()) }
    }

    private fun connect(address: String) =
        page.printer("connect", JSONObject().put("address", address).put("transport", "ble"))

    private fun write(bytes: ByteArray) = page.send("EscposBluetooth", "write",
        JSONObject().put("dataBase64", Base64.getEncoder().encodeToString(bytes)))

    @Test
    fun printsInChunksOfTheNegotiatedMtu() {
        val gatt = printer("00:11:22:33:44:66", other to PROPERTY_WRITE, preferred to PROPERTY_WRITE_NO_RESPONSE)
        val listener = page.listen()
        assertEquals("{\"connected\":true}", connect("00:11:22:33:44:66").data)
        val connected = """{"connected":true,"address":"00:11:22:33:44:66","transport":"ble"}"""
        assertEquals(connected, page.printer("status").data)

        // Byte values wrap from 0 to 255 and repeat, so the joined check below also catches chunks
        // in the wrong order.
        val job = ByteArray(1200) { it.toByte() }
        assertEquals("{\"ok\":true}", page.answer(write(job)).data)
        // MTU 512 was granted: 509 bytes a chunk, all to the preferred characteristic.
        assertEquals(listOf(509, 509, 182), gatt().written.map { it.second.size })
        assertEquals(setOf(preferred), gatt().written.map { it.first }.toSet())
        assertArrayEquals(job, gatt().written.map { it.second }.reduce(ByteArray::plus))

        // Disconnecting while a job is still sending settles the job.
        val cut = write(job)
        // Not idling keeps the stub's queued confirmations from running, so the cut job is still
        // unfinished when disconnect is answered.
        page.answer(page.send("EscposBluetooth", "disconnect"), idle = false)
        // Idling here lets the stub's disconnect run; the pending write is rejected rather than
        // left waiting.
        assertEquals("Koneksi BLE ditutup", page.answer(cut).message)
        assertTrue(gatt().isClosed)
        // Exactly one connected and one disconnected event: the disconnect does not report twice.
        assertEquals(listOf(connected, "{\"connected\":false}"), page.events(listener))
    }

    @Test
    fun busyWritesDropsAndPrintersWithoutAWritableCharacteristic() {
        val gatt = printer("00:11:22:33:44:66", other to PROPERTY_WRITE)
        val listener = page.listen()
        connect("00:11:22:33:44:66")
        // 600 bytes, whose confirmations wait on the main looper until a call idles it.
        val first = write(ByteArray(600))
        // The first job waits for the printer's confirmations, which come on the main looper.
        assertEquals("Masih ada proses cetak berjalan", page.answer(write(ByteArray(10)), idle = false).message)
        // Idling lets the confirmations run, so the first job still finishes after the busy
        // rejection.
        assertEquals("{\"ok\":true}", page.answer(first).data)

        // Disconnection coming from the printer's side, not from a disconnect call.
        gatt().notifyDisconnection("00:11:22:33:44:66")
        assertEquals("{\"connected\":false}", page.events(listener).last())
        assertEquals("{\"connected\":false}", page.printer("status").data)

        // Only a readable characteristic, so the plugin finds nothing to write to.
        printer("00:11:22:33:44:77", other to PROPERTY_READ)
        assertEquals("Printer BLE tak punya karakteristik tulis yang dikenal", connect("00:11:22:33:44:77").message)
        // The failed connect also reports connected:false, after the one from the dropped link.
        assertEquals(listOf("{\"connected\":false}", "{\"connected\":false}"), page.events(listener).takeLast(2))
    }
}
