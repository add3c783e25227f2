package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so the real ServiceWorkerController.getInstance()
 * throws. This shadow hands out one controller that keeps the client Capacitor's bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
        return instance;
    }
}
