package in.velvanor.crm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, and ends it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;

    @Before
    public void setWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    MainActivity start(String link) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (link != null) launch.putExtra("link", link);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    @After
    public void end() {
        if (controller != null) controller.pause().stop().destroy();
    }
}
