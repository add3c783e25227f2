/*
 * Hosts the Capacitor web bridge, registers the contacts plugin, creates the notification channel
 * that the messaging service posts to, asks for runtime permissions, and opens notification links
 * inside the web view. A static counter is raised in onStart and lowered in onStop. The messaging
 * service reads it through isVisible and skips its own notification while any instance is started.
 * Permission requests are recorded in private preferences, so this code asks for each permission
 * at most once.
 */
package in.velvanor.crm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String PREFS = "sayl_permissions";
    private static final int PERMISSION_REQUEST = 4101;
    /**
     * Static, so every instance of this activity and the messaging service see the same count.
     */
    private static int startedActivities;

    // True while at least one activity instance is started (app in foreground).
    static boolean isVisible() {
        return startedActivities > 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        startedActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clamping at zero stops an unmatched onStop from going negative; otherwise a count of -1
        // followed by one onStart would give 0, and isVisible would wrongly report false.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate because the bridge is built there and only
        // knows plugins registered by that point.
        registerPlugin(SaylContactsPlugin.class);
        super.onCreate(savedInstanceState);
        createAlertChannel();
        requestAppPermissions();
        // Covers a cold start from a notification tap; when the activity already exists, the link
        // arrives through onNewIntent instead.
        routeNotificationTap(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        routeNotificationTap(intent);
    }

    private void createAlertChannel() {
        // Channels exist only from API 26; importance and sound set on an existing channel id are
        // not changed by calling this again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel channel = new NotificationChannel(
                SaylMessagingService.CHANNEL_ID,
                "CRM alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("WhatsApp messages, new leads and reminders");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        manager.createNotificationChannel(channel);
    }

    private void routeNotificationTap(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        // A plain launcher start carries no extras, so nothing is routed.
        if (extras == null) return;
        String link = intent.getStringExtra("link");
        // Only same-site relative paths are accepted.
        if (link == null || !link.startsWith("/") || link.startsWith("//")) return;
        String url = "https://crm.example" + link;
        // The 1200 ms delay gives the bridge time to build its web view, and the lambda re-checks
        // both for null in case they still don't exist.
        getWindow().getDecorView().postDelayed(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) getBridge().getWebView().loadUrl(url);
        }, 1200);
    }

    private void requestAppPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CONTACTS);
        // API 33 splits media access into images and video and adds a notification permission;
        // older versions use the single storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && !prefs.getBoolean("asked_" + permission, false)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        // The flags are written before the dialog appears, whatever the user answers, so a denied
        // permission is never requested here again.
        for (String permission : missing) editor.putBoolean("asked_" + permission, true);
        editor.apply();
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
    }
}
