package id.renvonix.pos

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/**
 * Titik mulai aplikasi: mendaftarkan kedua plugin ke bridge Capacitor, lalu menghitung sekali
 * apakah push siap.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which builds the bridge from them.
        registerPlugin(EscposBluetoothPlugin::class.java)
        registerPlugin(AppEnvPlugin::class.java)
        super.onCreate(savedInstanceState)
        FirebaseReadyState.computeOnce(applicationContext)
    }
}
