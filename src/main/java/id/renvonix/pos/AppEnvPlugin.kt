/*
 * Reports to the web layer, through the Capacitor plugin AppEnv, whether Firebase initialized, by
 * reading the flag that FirebaseReadyState computes.
 */
package id.renvonix.pos

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AppEnv")
class AppEnvPlugin : Plugin() {

    @PluginMethod
    fun isPushReady(call: PluginCall) {
        val ret = JSObject()
        // This stays false until computeOnce has run and found at least one Firebase app, so an
        // early call reports not ready.
        ret.put("ready", FirebaseReadyState.ready)
        call.resolve(ret)
    }
}
