/*
 * Runs the plugin's "net" transport against a real loopback ServerSocket standing in for a TCP
 * printer, so the bytes the plugin sends are read back from the accepted socket. It checks a full
 * print, the plugin's rejections for bad input and failed connects, and that destroying the
 * activity stops a BLE scan and closes the TCP connection.
 */
package id.renvonix.pos

import android.bluetooth.BluetoothAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NetPrintingTest {

    private val page = Page()
    /**
     * Port 0 picks a free port; the backlog of 1 lets the plugin's connect finish before the test
     * calls accept().
     */
    private val printer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * The port is passed separately; status reports it joined to the address as host:port.
     */
    private val net = JSONObject().put("address", "127.0.0.1").put("transport", "net").put("port", printer.localPort)
    private val job = byteArrayOf(0x1b, 0x40) + "Struk #1\n".toByteArray() + byteArrayOf(0x0a)

    private fun write(base64: String) = page.printer("write", JSONObject().put("dataBase64", base64))

    @After
    fun closePrinter() = printer.close()

    @Test
    fun printsAJobOverTcpAndTellsThePage() {
        val listener = page.listen()
        assertEquals("{\"connected\":true}", page.printer("connect", net).data)
        // Accepted only after connect resolved, which the backlog allows.
        val received = printer.accept().getInputStream()
        val connected = """{"connected":true,"address":"127.0.0.1:${printer.localPort}","transport":"net"}"""
        assertEquals(connected, page.printer("status").data)

        assertEquals("{\"ok\":true}", write(Base64.getEncoder().encodeToString(job)).data)
        assertArrayEquals(job, received.readNBytes(job.size))

        page.printer("disconnect")
        // End of stream: disconnect closed the plugin's socket.
        assertEquals(-1, received.read())
        assertEquals("{\"connected\":false}", page.printer("status").data)
        assertEquals(listOf(connected, "{\"connected\":false}"), page.events(listener))
    }

    @Test
    fun mistakesAreAnsweredWithThePluginsMessages() {
        val listener = page.listen()
        // Rejected for the missing address before any connect is tried.
        assertEquals("Parameter 'address' wajib diisi", page.printer("connect", JSONObject().put("transport", "net")).message)
        // No connection exists yet in this test.
        assertEquals("Printer belum terhubung", write("G0A=").message)
        page.printer("connect", net)
        // A character after the padding makes the Base64 invalid; the message starts with this
        // text and may carry more.
        assertTrue(write("G0A=x").message.startsWith("Data base64 tidak valid"))

        // With the listener closed, the next connect finds no printer.
        printer.close()
        assertTrue(page.printer("connect", net).message.startsWith("Gagal terhubung ke printer jaringan"))
        // The failed connect ends with a connected:false event.
        assertEquals("{\"connected\":false}", page.events(listener).last())
    }

    @Test
    fun closingTheAppStopsTheScanAndClosesTheConnection() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        page.allowBluetooth()
        page.send("EscposBluetooth", "scanBle")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Not idling keeps the default-length scan from ending before the activity is destroyed.
        page.waitFor(idle = false) { scanner.scanCallbacks.firstOrNull() }
        page.printer("connect", net)
        val received = printer.accept().getInputStream()

        // Tearing down the activity must stop the scan and close the socket without any disconnect
        // call.
        page.app.pause().stop().destroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertEquals(-1, received.read())
    }
}
