package in.velvanor.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Supplier;

/** Starts MainActivity as the launcher does, does the web page's part, and ends the activity after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;

    @Before
    public void setWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    Intent launch(String link) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return link == null ? intent : intent.putExtra("link", link);
    }

    void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void end() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Posts a plugin call to the bridge as the page's JavaScript does. */
    void post(String pluginId, String methodName, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Idles the main looper until the value is there, for five seconds at most. */
    <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("still waiting after five seconds");
    }

    /** Waits for what the bridge sends back to the page. */
    JSONObject answer() throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        String script = await(() -> {
            String last = webView.getLastEvaluatedJavascript();
            return last != null && last.startsWith(prefix) ? last : null;
        });
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }
}
