package in.velvanor.crm;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

public class SaylMessagingServiceTest extends AppTest {
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("crm@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(SaylMessagingService.class).onMessageReceived(message.build());
    }

    @Test
    public void showsAPushInTheBackgroundThatOpensItsLink() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        receive("title", "New lead", "body", "Asha asked for a quote", "link", "/leads/9", "tag", "lead-9");
        Notification shown = notifications.getNotification("lead-9", 0);
        assertEquals("sayl_alerts", shown.getChannelId());
        assertEquals("New lead", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Asha asked for a quote", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_sayl, shown.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.sayl_brand), shown.color);
        assertNotNull(shown.getLargeIcon());

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/leads/9", open.getStringExtra("link"));
        MainActivity activity = start(open);
        ShadowLooper.idleMainLooper(1200, MILLISECONDS);
        assertEquals("https://crm.example/leads/9", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        end();

        receive("title", "New lead", "body", "Asha called back", "tag", "lead-9");
        assertEquals(1, notifications.size());
        assertEquals("Asha called back", notifications.getNotification("lead-9", 0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void showsNothingWithoutTitleBodyOrGrant() {
        receive("title", "New lead", "body", "No grant");
        grant(Manifest.permission.POST_NOTIFICATIONS);
        receive("body", "No title");
        receive("title", "No body");
        assertEquals(0, notifications.size());
    }

    @Test
    public void handsEveryPushToThePageInTheForeground() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        start(launch(null));
        post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        receive("title", "New lead", "body", "While open", "tag", "lead-10");
        assertEquals(0, notifications.size());
        assertEquals("While open", answer().getJSONObject("data").getJSONObject("data").getString("body"));
    }
}
