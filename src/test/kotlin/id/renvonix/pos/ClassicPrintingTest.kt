/*
 * Checks the classic (SPP over RFCOMM) path of EscposBluetooth: connect, status, a write reaching
 * the socket, disconnect and the events. The plugin's private socket field is read by reflection
 * to reach Robolectric's BluetoothSocket shadow, whose sink holds the bytes written.
 */
package id.renvonix.pos

import android.bluetooth.BluetoothSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassicPrintingTest {

    private val page = Page()
    private val classic = JSONObject().put("address", "00:11:22:33:44:55").put("transport", "classic")

    @Test
    fun printsAJobOverSpp() {
        page.allowBluetooth()
        val listener = page.listen()
        assertEquals("{\"connected\":true}", page.printer("connect", classic).data)
        val connected = """{"connected":true,"address":"00:11:22:33:44:55","transport":"classic"}"""
        assertEquals(connected, page.printer("status").data)

        // The RFCOMM socket that the plugin opened; Robolectric's shadow keeps what is written to it.
        val plugin = page.app.get().bridge.getPlugin("EscposBluetooth").instance
        // Reflection on the field named "socket"; renaming it in the plugin breaks this test.
        val socket = plugin.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(plugin)
        val job = byteArrayOf(0x1b, 0x40, 0x41, 0x0a)
        assertEquals("{\"ok\":true}", page.printer("write", JSONObject().put("dataBase64", "G0BBCg==")).data)
        // Reads exactly job.size bytes, so any extra bytes after the job go unchecked.
        assertArrayEquals(job, shadowOf(socket as BluetoothSocket).outputStreamSink.readNBytes(job.size))

        page.printer("disconnect")
        assertEquals("{\"connected\":false}", page.printer("status").data)
        assertEquals(listOf(connected, "{\"connected\":false}"), page.events(listener))
    }

    @Test
    fun connectWithoutPermissionIsRejected() {
        // No allowBluetooth in this test, so connect is rejected before any socket is opened.
        assertEquals("Izin Bluetooth belum diberikan", page.printer("connect", classic).message)
    }
}
