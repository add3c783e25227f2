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

    /** Waits for what the bridge sends back to the page. */
    JSONObject answer() throws Exception {
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the bridge sent no answer");
    }
}
