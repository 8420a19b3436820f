package id.renvonix.pos

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp

/**
 * Menyimpan apakah Firebase tersedia di build ini. Dihitung lewat
 * computeOnce, lalu dibaca siapa pun lewat properti ready.
 */
object FirebaseReadyState {

    /**
     * Volatile so the plugin's calling thread sees the value computeOnce wrote.
     */
    @Volatile
    var ready: Boolean = false
        private set

    fun computeOnce(context: Context) {
        ready = try {
            FirebaseApp.initializeApp(context)
            // initializeApp can finish without registering an app; only a registered app counts as
            // ready.
            FirebaseApp.getApps(context).isNotEmpty()
        } catch (e: Throwable) {
            // Jika Firebase tidak terkonfigurasi, proses tidak boleh crash — cukup tidak ada push.
            Log.w("FirebaseReadyState", "Firebase tak terkonfigurasi utk build ini, push dinonaktifkan: ${e.message}")
            false
        }
    }
}
