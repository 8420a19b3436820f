package id.renvonix.pos

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the web page: starts MainActivity as the launcher does, then posts plugin calls to a
 * MessageHandler of the bridge as the page's JavaScript does. Every answer that the bridge sends back
 * to the page, connectionChange events included, is kept in [answers] as {callbackId, pluginId,
 * methodName, success, data}.
 */
class Page {

    val app: ActivityController<MainActivity> = run {
        // Capacitor checks the WebView's version; Robolectric has no WebView provider to ask.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val answers = CopyOnWriteArrayList<JSONObject>()

    private val bridge = app.get().bridge

    private val handler = object : MessageHandler(bridge, bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            answers += JSONObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
                .put("methodName", call.methodName).put("success", errorResult == null)
                .put("data", JSONObject((errorResult ?: successResult ?: PluginResult()).toString()))
            super.sendResponseMessage(call, successResult, errorResult)
        }
    }

    private var calls = 0

    /** Posts one call and returns its callbackId. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = "page${++calls}"
        handler.postMessage(JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString())
        return id
    }

    /** Waits for the first answer to [id]; see [waitFor]. */
    fun answer(id: String, idle: Boolean = true) =
        waitFor(idle) { answers.firstOrNull { it.getString("callbackId") == id } }

    /**
     * Waits until [what] gives a value. While it waits it idles the main looper, so that the work
     * posted there runs and its clock moves on (a scan's end), unless [idle] is false.
     */
    fun <T> waitFor(idle: Boolean = true, what: () -> T?): T {
        repeat(2000) {
            what()?.let { return it }
            if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        throw AssertionError("waited in vain")
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        answer(send(pluginId, methodName, options))

    fun printer(methodName: String, options: JSONObject = JSONObject()) =
        call("EscposBluetooth", methodName, options)

    /** Grants the Bluetooth permissions of the bt12 alias, as the user would. */
    fun allowBluetooth() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

    /** Adds the page's connectionChange listener; [events] reads what it heard. */
    fun listen() = send("EscposBluetooth", "addListener", JSONObject().put("eventName", "connectionChange"))

    fun events(listener: String) =
        answers.filter { it.getString("callbackId") == listener }.map { it.data }
}

/** What an answer carries: the data of a resolved call, or {message, ...} of a rejected one. */
val JSONObject.data: String get() = getJSONObject("data").toString()

/** The message of a rejected call. */
val JSONObject.message: String get() = getJSONObject("data").getString("message")
