/*
 * Checks the EscposBluetooth calls that need no open connection: adapter state, the permission
 * request, the bonded-device list and BLE scanning. Robolectric's adapter and scanner shadows
 * stand in for the hardware, and Page.allowBluetooth grants the permissions mid-test, so each case
 * runs once without them and once with them.
 */
package id.renvonix.pos

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothStateTest {

    private val page = Page()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Sets the name on the device's shadow; a null name exercises the plugin's placeholder.
     */
    private fun printer(address: String, name: String?) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    @Test
    fun isEnabledFollowsTheAdapterAndStatusSaysNotConnected() {
        shadowOf(adapter).setEnabled(false)
        assertEquals("{\"enabled\":false}", page.printer("isEnabled").data)
        shadowOf(adapter).setEnabled(true)
        assertEquals("{\"enabled\":true}", page.printer("isEnabled").data)
        // Status with no connect yet, and no permission needed for it.
        assertEquals("{\"connected\":false}", page.printer("status").data)
    }

    @Test
    fun requestPermissionsAsksForTheAliasUnlessHeld() {
        // No permission is held yet, so this call stays open until the activity's permission
        // result arrives.
        val id = page.send("EscposBluetooth", "requestPermissions")
        val activity = shadowOf(page.app.get())
        // Polls until the activity has issued the request, since the plugin asks through it.
        val request = page.waitFor { activity.lastRequestedPermission }
        assertEquals(setOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toSet())

        page.allowBluetooth()
        // Delivers the user's answer as the system would, with both permissions granted.
        page.app.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(2) { PERMISSION_GRANTED })
        assertEquals("{\"granted\":true}", page.answer(id).data)
        // Now that both are held, a second call resolves at once without a new request.
        assertEquals("{\"granted\":true}", page.printer("requestPermissions").data)
    }

    @Test
    fun listPairedGivesTheBondedPrintersOnceAllowed() {
        // Rejected before any device is read.
        assertEquals("Izin Bluetooth belum diberikan", page.printer("listPaired").message)

        page.allowBluetooth()
        // Compared as a set below, since bonded devices come from a set with no fixed order.
        shadowOf(adapter).setBondedDevices(setOf(printer("00:11:22:33:44:01", "RPP02N"), printer("00:11:22:33:44:02", null)))
        val devices = JSONObject(page.printer("listPaired").data).getJSONArray("devices")
        assertEquals(
            setOf("""{"name":"RPP02N","address":"00:11:22:33:44:01","transport":"classic"}""",
                """{"name":"(tanpa nama)","address":"00:11:22:33:44:02","transport":"classic"}"""),
            List(devices.length()) { devices.getJSONObject(it).toString() }.toSet())
    }

    @Test
    fun scanBleListsEachPrinterOnceWhenTheDurationEnds() {
        shadowOf(adapter).setEnabled(false)
        // No permission is granted yet, so the adapter check is answered before the permission
        // one.
        assertEquals("Bluetooth belum aktif", page.printer("scanBle").message)

        shadowOf(adapter).setEnabled(true)
        page.allowBluetooth()
        // Started with no durationMs, so it relies on the plugin's default length.
        val earlier = page.send("EscposBluetooth", "scanBle")
        val id = page.send("EscposBluetooth", "scanBle", JSONObject().put("durationMs", 2000))
        // A new scan ends the earlier one, which gets what it found so far.
        assertEquals("{\"devices\":[]}", page.answer(earlier, idle = false).data)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Not idling keeps the 2000 ms scan from ending while its callback is fetched.
        val callback = page.waitFor(idle = false) { scanner.scanCallbacks.firstOrNull() }
        val named = printer("00:11:22:33:44:03", "MTP-II")
        callback.onScanResult(1, ScanResult(named, null, -40, 0))
        callback.onScanResult(1, ScanResult(printer("00:11:22:33:44:04", null), null, -70, 0))
        // Same device again with -30: the result keeps the first sighting's rssi of -40 and lists
        // it once, in first-seen order.
        callback.onScanResult(1, ScanResult(named, null, -30, 0))

        assertEquals(
            """{"devices":[{"name":"MTP-II","address":"00:11:22:33:44:03","transport":"ble","rssi":-40},""" +
                """{"name":"(tanpa nama)","address":"00:11:22:33:44:04","transport":"ble","rssi":-70}]}""",
            page.answer(id).data)
        // The plugin stopped the scan when the duration ended.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
