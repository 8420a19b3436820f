/*
 * Bridges JavaScript to ESC/POS thermal printers over Bluetooth Classic, Bluetooth LE or a TCP
 * socket, keeping at most one active connection in shared fields selected by the transport field.
 * JavaScript scans or lists devices, calls connect, then sends base64 print data through write.
 * Each connect first tears down any previous connection. Stream transports open and write on
 * background threads, while BLE connect and write advance through GATT callbacks: connect resolves
 * only after MTU negotiation and service discovery find a writable characteristic, and each write
 * is split into chunks that are sent one after another as each write callback arrives. Connection
 * changes, including failures, are reported to JavaScript as connectionChange events.
 */
package id.renvonix.pos

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.LinkedHashMap
import java.util.UUID

import kotlin.collections.ArrayDeque

/**
 * EscposBluetoothPlugin — Capacitor plugin untuk scan & kirim print job
 * ESC/POS ke printer thermal, via TIGA transport:
 *
 *   • classic  — Bluetooth Classic (SPP / RFCOMM).
 *   • ble      — Bluetooth Low Energy (GATT).
 *   • net      — Printer jaringan via TCP socket (host:port, default 9100). WiFi/LAN.
 *
 * Method (JS) : isEnabled, status, requestPermissions, listPaired, scanBle,
 *               connect, disconnect, write.
 * Event (JS)  : connectionChange { connected, address?, transport? }.
 *
 * Data cetakan dikirim base64 dari JS; native tulis raw ke stream / karakteristik.
 */
@CapacitorPlugin(
    name = "EscposBluetooth",
    permissions = [
        Permission(
            alias = "bt12",
            strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN]
        ),
        Permission(
            alias = "btLegacy",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        )
    ]
)
/**
 * All connection state lives in this instance; isConnected and write read the transport field to
 * decide which set of fields applies.
 */
class EscposBluetoothPlugin : Plugin() {

    companion object {
        // Layanan SPP (Serial Port Profile) standar untuk Bluetooth Classic printer.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // Default ukuran chunk BLE bila MTU belum dinegosiasi.
        private const val DEFAULT_BLE_CHUNK = 20
        // MTU yang diminta saat konek BLE.
        private const val BLE_MTU_REQUEST = 512
        /**
         * Passed to Socket.connect so an unreachable network printer fails after 8 seconds instead
         * of blocking the worker thread indefinitely.
         */
        private const val NET_CONNECT_TIMEOUT_MS = 8000

        // Pola UUID karakteristik tulis yang umum dipakai printer BLE generik.
        private val PREFERRED_WRITE_CHARS = setOf(
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"), // Generic thermer
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), // HM-10 serial
            UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"), // ISSC serial
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")  // Nordic UART (write)
        )

        /**
         * These strings are what JavaScript passes as the transport option and what comes back in
         * device lists, status and connectionChange events.
         */
        const val TRANSPORT_CLASSIC = "classic"
        const val TRANSPORT_BLE = "ble"
        const val TRANSPORT_NET = "net"
    }

    /**
     * Looked up on every access; it is null on devices without Bluetooth, which each Bluetooth
     * entry point checks first.
     */
    private val adapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    // ---- Bluetooth Classic ----
    private var socket: BluetoothSocket? = null
    /**
     * Shared by the classic and network transports, so writeStream can serve both without knowing
     * which one opened it.
     */
    private var outputStream: OutputStream? = null

    // ---- Printer jaringan (TCP) ----
    private var netSocket: Socket? = null

    // ---- BLE ----
    private var gatt: BluetoothGatt? = null
    /**
     * A non-null writeChar is what marks a BLE link as usable; it is set only after service
     * discovery succeeds.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Bytes per BLE write, derived from the negotiated MTU and reset to 20 whenever a BLE link is
     * started or closed.
     */
    private var bleChunkSize = DEFAULT_BLE_CHUNK
    private var scanCallback: ScanCallback? = null
    private var scanner: BluetoothLeScanner? = null
    /**
     * The pending scanBle promise; null means no scan is waiting for results.
     */
    private var scanCall: PluginCall? = null
    /**
     * Keyed by device address so repeat advertisements are ignored, and insertion-ordered so
     * devices are returned in the order first seen.
     */
    private val scanResults = LinkedHashMap<String, JSObject>()

    // State antre tulis BLE satu per satu (lanjut di callback onCharacteristicWrite).
    private var writeQueue: ArrayDeque<ByteArray>? = null
    /**
     * Non-null while a BLE print job is in flight; writeBle refuses a second job until this is
     * cleared.
     */
    private var writeCall: PluginCall? = null
    /**
     * Non-null while a BLE connect is still in progress, which lets a disconnect callback tell a
     * failed connect from a dropped live link.
     */
    private var connectCall: PluginCall? = null

    /**
     * Set to host:port for network printers and to the MAC address for Bluetooth.
     */
    private var connectedAddress: String? = null
    /**
     * Set at the start of each connect attempt, before any socket exists, so isConnected inspects
     * the fields of the transport being attempted.
     */
    private var transport: String = TRANSPORT_CLASSIC

    /**
     * Main-looper handler used only to schedule the scan timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ends the current scan successfully with whatever devices were collected so far.
     */
    private val scanTimeout = Runnable { finishScan(null) }

    // ---- Izin ----

    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later use the runtime Bluetooth permissions, matching the bt12 alias
            // declared on the class.
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            // Older versions need fine location for BLE scanning, matching the btLegacy alias.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun hasAllPermissions(): Boolean =
        requiredPermissions().all {
            // Every required permission must be granted; one missing permission makes the whole
            // check false.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Skips the system prompt when everything is already granted.
        if (hasAllPermissions()) {
            val ret = JSObject()
            ret.put("granted", true)
            return call.resolve(ret)
        }
        // The alias must follow the same SDK split as requiredPermissions or the prompt would ask
        // for the wrong set.
        val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bt12" else "btLegacy"
        requestPermissionForAlias(alias, call, "permsCallback")
    }

    @PermissionCallback
    private fun permsCallback(call: PluginCall) {
        val ret = JSObject()
        // Resolves with the actual state rather than rejecting, so a denial reaches JavaScript as
        // granted false.
        ret.put("granted", hasAllPermissions())
        call.resolve(ret)
    }

    // ---- Status ----

    @PluginMethod
    fun isEnabled(call: PluginCall) {
        val a = adapter
        val ret = JSObject()
        // False both when there is no adapter and when Bluetooth is switched off.
        ret.put("enabled", a != null && a.isEnabled)
        call.resolve(ret)
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val ret = JSObject()
        val connected = isConnected()
        ret.put("connected", connected)
        // Address and transport are only included while a connection is live.
        if (connected) {
            ret.put("address", connectedAddress)
            ret.put("transport", transport)
        }
        call.resolve(ret)
    }

    private fun isConnected(): Boolean = when (transport) {
        // BLE counts as connected only after discovery found a write characteristic, not merely
        // when the GATT link is up.
        TRANSPORT_BLE -> gatt != null && writeChar != null
        // A network socket must be both connected and not yet closed.
        TRANSPORT_NET -> netSocket?.let { it.isConnected && !it.isClosed } == true
        else -> socket?.isConnected == true
    }

    // ---- Bluetooth Classic: daftar yang sudah dipasangkan ----

    @PluginMethod
    fun listPaired(call: PluginCall) {
        val a = adapter
        // Checks run in this order, so a device without Bluetooth reports that instead of a
        // permission error.
        if (a == null) return call.reject("Perangkat tidak punya Bluetooth")
        if (!hasAllPermissions()) return call.reject("Izin Bluetooth belum diberikan")

        try {
            val arr = JSArray()
            // Every bonded device is tagged classic, whatever radio it actually uses.
            for (d in a.bondedDevices) {
                val o = JSObject()
                o.put("name", d.name ?: "(tanpa nama)")
                o.put("address", d.address)
                o.put("transport", TRANSPORT_CLASSIC)
                arr.put(o)
            }
            val ret = JSObject()
            ret.put("devices", arr)
            call.resolve(ret)
        } catch (e: SecurityException) {
            call.reject("Izin Bluetooth ditolak: ${e.message}")
        }
    }

    // ---- BLE: scan ----

    @SuppressLint("MissingPermission")
    @PluginMethod
    fun scanBle(call: PluginCall) {
        val a = adapter
        if (a == null) return call.reject("Perangkat tidak punya Bluetooth")
        if (!a.isEnabled) return call.reject("Bluetooth belum aktif")
        if (!hasAllPermissions()) return call.reject("Izin Bluetooth belum diberikan")
        // The LE scanner is null when the hardware lacks BLE support or Bluetooth is off.
        val s = a.bluetoothLeScanner
            ?: return call.reject("Perangkat tidak mendukung BLE scan")

        // A scan already waiting is resolved with its results so far before its list is cleared
        // for the new scan.
        finishScan(null)
        // Also stops a scanner left running when no scan call was pending, because finishScan
        // returns early in that case.
        stopScanQuietly()
        scanResults.clear()
        scanCall = call
        scanner = s

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                addScanResult(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                for (r in results) addScanResult(r)
            }

            override fun onScanFailed(errorCode: Int) {
                // Scan failures reject the pending call through the same single path as the
                // timeout.
                finishScan("Scan BLE gagal (kode $errorCode)")
            }
        }
        scanCallback = cb

        // Tidak filter service UUID → printer BLE tipe generik bisa terdeteksi.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // If startScan throws, clearing scanCall keeps a later timeout or failure callback from
        // resolving a call already rejected here.
        try {
            s.startScan(null, settings, cb)
        } catch (e: SecurityException) {
            scanCall = null
            return call.reject("Izin BLE scan ditolak: ${e.message}")
        } catch (e: Exception) {
            scanCall = null
            return call.reject("Gagal memulai scan BLE: ${e.message}")
        }

        // Berhenti otomatis setelah durasi (default 6 detik).
        val duration = (call.getInt("durationMs") ?: 6000).coerceIn(1000, 30000)
        // Cancels the timer from any earlier scan so it cannot cut this new scan short.
        mainHandler.removeCallbacks(scanTimeout)
        mainHandler.postDelayed(scanTimeout, duration.toLong())
    }

    @SuppressLint("MissingPermission")
    private fun addScanResult(result: ScanResult) {
        val device = result.device ?: return
        val address = device.address ?: return
        // Only the first sighting of an address is kept; later results do not update its name or
        // RSSI.
        if (scanResults.containsKey(address)) return
        // Falls back to the advertised name when the device name is null or reading it is refused.
        val name = try {
            device.name ?: result.scanRecord?.deviceName
        } catch (e: SecurityException) {
            result.scanRecord?.deviceName
        }
        val o = JSObject()
        o.put("name", name ?: "(tanpa nama)")
        o.put("address", address)
        o.put("transport", TRANSPORT_BLE)
        o.put("rssi", result.rssi)
        scanResults[address] = o
    }

    private fun finishScan(error: String?) {
        // Returns without doing anything when no scan is pending, so a timeout after a rejection
        // or an earlier finish has no effect.
        val call = scanCall ?: return
        // Cleared before stopping and resolving, so any callback arriving during this work sees no
        // pending call.
        scanCall = null
        stopScanQuietly()
        if (error != null) {
            call.reject(error)
            return
        }
        val arr = JSArray()
        for (d in scanResults.values) arr.put(d)
        val ret = JSObject()
        ret.put("devices", arr)
        call.resolve(ret)
    }

    @SuppressLint("MissingPermission")
    private fun stopScanQuietly() {
        val s = scanner
        val cb = scanCallback
        // Stopping needs both the scanner and the exact callback instance that was registered.
        if (s != null && cb != null) {
            try {
                s.stopScan(cb)
            } catch (_: Exception) {
            }
        }
        // Clearing the callback makes a second stop a no-op; the scanner reference is kept until
        // the next scan replaces it.
        scanCallback = null
    }

    // ---- Koneksi: classic / ble / net ----

    @PluginMethod
    fun connect(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrEmpty()) {
            return call.reject("Parameter 'address' wajib diisi")
        }
        // A missing transport option means Bluetooth Classic.
        val t = call.getString("transport") ?: TRANSPORT_CLASSIC

        // Network printers skip the adapter and permission checks; the address is used as a host
        // name or IP.
        if (t == TRANSPORT_NET) return connectNet(call, address)

        val a = adapter
        if (a == null) return call.reject("Perangkat tidak punya Bluetooth")
        if (!hasAllPermissions()) return call.reject("Izin Bluetooth belum diberikan")

        when (t) {
            TRANSPORT_BLE -> connectBle(call, a, address)
            else -> connectClassic(call, a, address)
        }
    }

    private fun connectNet(call: PluginCall, host: String) {
        // Port 9100 is used when no port option is given.
        val port = call.getInt("port") ?: 9100
        // Socket.connect blocks, so the whole connect runs on a new thread and settles the call
        // from there.
        Thread {
            try {
                // Old connections are closed first; this also clears connectedAddress, which is
                // set again only once the connect succeeds.
                closeAllQuietly()
                transport = TRANSPORT_NET
                val sock = Socket()
                sock.connect(InetSocketAddress(host, port), NET_CONNECT_TIMEOUT_MS)
                netSocket = sock
                // Stored in the shared outputStream so writeStream works unchanged for network
                // printers.
                outputStream = sock.getOutputStream()
                connectedAddress = "$host:$port"
                emitConnectionChange(true, connectedAddress, TRANSPORT_NET)
                val ret = JSObject()
                ret.put("connected", true)
                call.resolve(ret)
            } catch (e: Exception) {
                // Every failure cleans up and emits a disconnected event, even if nothing was
                // connected before.
                closeAllQuietly()
                emitConnectionChange(false, null, null)
                call.reject("Gagal terhubung ke printer jaringan: ${e.message}")
            }
        }.start()
    }

    @SuppressLint("MissingPermission")
    private fun connectClassic(call: PluginCall, a: BluetoothAdapter, address: String) {
        Thread {
            try {
                closeAllQuietly()
                transport = TRANSPORT_CLASSIC
                val device = a.getRemoteDevice(address)
                // Any running discovery is stopped first because it slows down the RFCOMM connect.
                a.cancelDiscovery()
                val s = openSocket(device)
                socket = s
                outputStream = s.outputStream
                connectedAddress = address
                emitConnectionChange(true, address, TRANSPORT_CLASSIC)
                val ret = JSObject()
                ret.put("connected", true)
                call.resolve(ret)
            } catch (e: Exception) {
                closeAllQuietly()
                emitConnectionChange(false, null, null)
                call.reject("Gagal terhubung ke printer: ${e.message}")
            }
        }.start()
    }

    @SuppressLint("MissingPermission")
    private fun openSocket(device: BluetoothDevice): BluetoothSocket {
        try {
            // Three attempts in order: secure SPP socket, insecure SPP socket, then the hidden
            // createRfcommSocket on channel 1. Each failed socket is closed by connectOrClose
            // before the next try, and only the last attempt's exception reaches connectClassic.
            return device.createRfcommSocketToServiceRecord(SPP_UUID).also { connectOrClose(it) }
        } catch (e: Exception) {
            try {
                return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    .also { connectOrClose(it) }
            } catch (e2: Exception) {
                // Fallback reflection (channel 1).
                val m = device.javaClass.getMethod(
                    "createRfcommSocket",
                    Int::class.javaPrimitiveType
                )
                // Reflection or cast failures here propagate like connect failures and end the
                // whole connect.
                return (m.invoke(device, 1) as BluetoothSocket).also { connectOrClose(it) }
            }
        }
    }

    /** A socket whose connect throws is closed before the exception goes on. */
    @SuppressLint("MissingPermission")
    private fun connectOrClose(s: BluetoothSocket) {
        try {
            s.connect()
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            // Rethrowing lets openSocket move on to its next socket variant.
            throw e
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectBle(call: PluginCall, a: BluetoothAdapter, address: String) {
        // Runs on the calling thread because connectGatt returns immediately; the outcome arrives
        // later in gattCallback, which settles the call stored in connectCall.
        try {
            closeAllQuietly()
            transport = TRANSPORT_BLE
            // Stored before the link exists so onServicesDiscovered can report the address when it
            // resolves.
            connectedAddress = address
            connectCall = call
            bleChunkSize = DEFAULT_BLE_CHUNK
            val device = a.getRemoteDevice(address)
            // autoConnect is false for a direct attempt, and TRANSPORT_LE forces an LE link even
            // on dual-mode printers.
            gatt = device.connectGatt(
                context, false, gattCallback, BluetoothDevice.TRANSPORT_LE
            )
        } catch (e: Exception) {
            // connectCall is cleared before cleanup so the call is rejected exactly once, here.
            connectCall = null
            closeAllQuietly()
            call.reject("Gagal memulai koneksi BLE: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Minta MTU lebih besar, lalu discover service.
                    var asked = false
                    try {
                        // requestMtu returns false when the request could not start; a thrown
                        // exception leaves asked false as well.
                        asked = g.requestMtu(BLE_MTU_REQUEST)
                    } catch (_: Exception) {
                    }
                    // When no MTU request is pending, discovery starts here; otherwise
                    // onMtuChanged starts it after the MTU reply.
                    if (!asked) {
                        try {
                            g.discoverServices()
                        } catch (e: Exception) {
                            failConnect("Gagal discover service BLE: ${e.message}")
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A pending connectCall means the link dropped before setup finished, so the
                    // connect promise is rejected.
                    if (connectCall != null) {
                        failConnect("Koneksi BLE terputus (status $status)")
                    } else {
                        // Terputus setelah terhubung → bersihkan state & kabari JS.
                        failPendingWrite("Koneksi BLE terputus")
                        // A drop after setup rejects any print job, clears GATT state and tells
                        // JavaScript the printer is gone.
                        closeBleQuietly()
                        emitConnectionChange(false, null, null)
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3) {
                // Three bytes of each ATT packet are header. For example MTU 185 gives 182-byte
                // chunks, MTU 23 gives 20, and MTU 517 gives 514, capped to 512.
                bleChunkSize = (mtu - 3).coerceIn(DEFAULT_BLE_CHUNK, 512)
            }
            try {
                // Discovery proceeds even when the MTU change failed, leaving the chunk size at
                // 20.
                g.discoverServices()
            } catch (e: Exception) {
                failConnect("Gagal discover service BLE: ${e.message}")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect("Service discovery BLE gagal (status $status)")
                return
            }
            val ch = findWritableChar(g)
            if (ch == null) {
                failConnect("Printer BLE tak punya karakteristik tulis yang dikenal")
                return
            }
            writeChar = ch
            val call = connectCall
            // Cleared before resolving so any later disconnect is treated as a drop of a live
            // link.
            connectCall = null
            emitConnectionChange(true, connectedAddress, TRANSPORT_BLE)
            val ret = JSObject()
            ret.put("connected", true)
            call?.resolve(ret)
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // A failed write rejects the current job but leaves the connection open.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failPendingWrite("Tulis BLE gagal (status $status)")
                return
            }
            // Each acknowledged chunk triggers the next one, which keeps only one GATT write
            // outstanding at a time.
            writeNextChunk()
        }
    }

    /** Cari karakteristik dengan properti WRITE / WRITE_NO_RESPONSE — prioritaskan UUID dikenal. */
    private fun findWritableChar(g: BluetoothGatt): BluetoothGattCharacteristic? {
        // The first pass looks only for known printer UUIDs across all services; the second
        // accepts the first writable characteristic in service order.
        for (svc in g.services) {
            for (c in svc.characteristics) {
                if (PREFERRED_WRITE_CHARS.contains(c.uuid) && isWritable(c)) return c
            }
        }
        for (svc in g.services) {
            for (c in svc.characteristics) {
                if (isWritable(c)) return c
            }
        }
        return null
    }

    private fun isWritable(c: BluetoothGattCharacteristic): Boolean {
        val w = BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        // Either write property is enough; writeNextChunk picks the actual write type later.
        return (c.properties and w) != 0
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Resolves and emits a disconnected event even when nothing was connected.
        closeAllQuietly()
        emitConnectionChange(false, null, null)
        call.resolve()
    }

    // ---- Tulis print job ----

    @PluginMethod
    fun write(call: PluginCall) {
        val dataBase64 = call.getString("dataBase64")
            ?: return call.reject("Parameter 'dataBase64' wajib diisi")

        // The connection check comes before decoding, so an unconnected printer is reported before
        // bad base64.
        if (!isConnected()) return call.reject("Printer belum terhubung")

        val bytes: ByteArray = try {
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: Exception) {
            return call.reject("Data base64 tidak valid: ${e.message}")
        }

        if (transport == TRANSPORT_BLE) {
            writeBle(call, bytes)
        } else {
            writeStream(call, bytes)
        }
    }

    /** Tulis blob ke OutputStream (Classic & Net). */
    private fun writeStream(call: PluginCall, bytes: ByteArray) {
        // The stream is captured before the thread starts, so a connection closed meanwhile makes
        // the write fail rather than use a null stream.
        val out = outputStream ?: return call.reject("Printer belum terhubung")
        Thread {
            try {
                out.write(bytes)
                out.flush()
                val ret = JSObject()
                ret.put("ok", true)
                call.resolve(ret)
            } catch (e: Exception) {
                // A failed write or flush treats the connection as dead and closes it.
                closeAllQuietly()
                emitConnectionChange(false, null, null)
                call.reject("Gagal mengirim data ke printer: ${e.message}")
            }
        }.start()
    }

    /** Potong data jadi chunk MTU lalu kirim satu per satu. */
    @SuppressLint("MissingPermission")
    private fun writeBle(call: PluginCall, bytes: ByteArray) {
        // Only one BLE print job can run at a time.
        if (writeCall != null) return call.reject("Masih ada proses cetak berjalan")
        // Clamped again so the chunk size stays between 20 and 512 bytes.
        val chunk = bleChunkSize.coerceIn(DEFAULT_BLE_CHUNK, 512)
        val q = ArrayDeque<ByteArray>()
        var i = 0
        // For example 50 bytes with a 20-byte chunk size become chunks of 20, 20 and 10.
        while (i < bytes.size) {
            val end = minOf(i + chunk, bytes.size)
            q.add(bytes.copyOfRange(i, end))
            i = end
        }
        // Empty data has nothing to send and resolves at once, with no job state set.
        if (q.isEmpty()) {
            val ret = JSObject()
            ret.put("ok", true)
            return call.resolve(ret)
        }
        writeCall = call
        writeQueue = q
        // Sends only the first chunk; the rest follow from onCharacteristicWrite.
        writeNextChunk()
    }

    @SuppressLint("MissingPermission")
    private fun writeNextChunk() {
        val g = gatt
        val ch = writeChar
        val q = writeQueue
        // Returns silently when the link or job was cleared, for example by a disconnect between
        // callbacks.
        if (g == null || ch == null || q == null) return

        val next = q.removeFirstOrNull()
        // An empty queue means the final chunk was acknowledged, so the job is cleared and
        // resolved.
        if (next == null) {
            // Semua chunk terkirim.
            val call = writeCall
            writeCall = null
            writeQueue = null
            val ret = JSObject()
            ret.put("ok", true)
            call?.resolve(ret)
            return
        }

        // Pilih write type berdasarkan properti yang didukung karakteristik.
        val supportsWrite =
            (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        // Acknowledged writes are chosen whenever supported; write-without-response is used only
        // when it is the sole option.
        val writeType = if (supportsWrite)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        val ok = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the call returns a status code, which is compared with
                // GATT_SUCCESS.
                g.writeCharacteristic(ch, next, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    ch.writeType = writeType
                    ch.value = next
                    // Older versions take the value and write type from the characteristic and
                    // return a boolean.
                    g.writeCharacteristic(ch)
                }
            }
        } catch (e: Exception) {
            false
        }

        // Rejects the job when the write could not be queued; the link is left open.
        if (!ok) failPendingWrite("Gagal menulis chunk BLE")
    }

    // ---- Helper ----

    private fun failConnect(message: String) {
        val call = connectCall
        // Cleared before closing, so the disconnect that follows is not treated as another failed
        // connect.
        connectCall = null
        closeBleQuietly()
        emitConnectionChange(false, null, null)
        call?.reject(message)
    }

    private fun failPendingWrite(message: String) {
        // Job state is cleared before rejecting, so repeated calls reject at most once.
        val call = writeCall
        writeCall = null
        writeQueue = null
        call?.reject(message)
    }

    private fun emitConnectionChange(connected: Boolean, address: String?, transport: String?) {
        val data = JSObject()
        data.put("connected", connected)
        // Address and transport are left out of disconnected events, since callers pass null then.
        if (address != null) data.put("address", address)
        if (transport != null) data.put("transport", transport)
        notifyListeners("connectionChange", data)
    }

    private fun closeClassicQuietly() {
        // The stream is closed before its socket; failures are ignored so cleanup always reaches
        // the null assignments.
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
    }

    @SuppressLint("MissingPermission")
    private fun closeBleQuietly() {
        // Disconnect then close releases the GATT client; both are guarded so the state below is
        // always reset.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        writeChar = null
        bleChunkSize = DEFAULT_BLE_CHUNK
        // Any BLE job still in flight is rejected whenever the link is torn down.
        failPendingWrite("Koneksi BLE ditutup")
    }

    private fun closeNetQuietly() {
        // Closing the socket's stream also closes the socket; the explicit close below covers the
        // case where the stream could not be fetched.
        try { netSocket?.getOutputStream()?.close() } catch (_: Exception) {}
        try { netSocket?.close() } catch (_: Exception) {}
        netSocket = null
    }

    /**
     * Closes every transport regardless of which one is active, which is why each connect can
     * start with this call.
     */
    private fun closeAllQuietly() {
        closeClassicQuietly()
        closeBleQuietly()
        closeNetQuietly()
        // Nulled here as well because closeNetQuietly leaves the shared stream field set.
        outputStream = null
        connectedAddress = null
    }

    override fun handleOnDestroy() {
        // Stops scanning and drops every connection when the plugin is destroyed.
        stopScanQuietly()
        closeAllQuietly()
        super.handleOnDestroy()
    }
}
