package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in (a Robolectric shadow) for the WebView's service-worker controller, which Robolectric
 * cannot give: it has no WebView provider. Capacitor's Bridge hands it the client that sends
 * service-worker requests to the bridge's local server; this one keeps that client.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {

    companion object {
        private val controller = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                this.client = client
            }

            // Nothing calls it; a WebView provider would hand out its own settings.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no WebView provider")
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
