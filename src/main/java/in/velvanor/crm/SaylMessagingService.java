package in.velvanor.crm;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Passes every push message to the Capacitor handler first. It then posts its own notification,
 * but only when the data holds both a title and a body and no MainActivity is started. The
 * notification uses the channel that MainActivity creates, and a tap reopens MainActivity with the
 * optional link extra, which that activity loads into its web view. The optional tag keys both the
 * tap intent and the notification slot, so a message with a repeated tag replaces the earlier one.
 */
public class SaylMessagingService extends MessagingService {
    static final String CHANNEL_ID = "sayl_alerts";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        if (title == null || body == null || MainActivity.isVisible()) return;
        show(title, body, data.get("link"), data.get("tag"));
    }

    private void show(String title, String body, String link, String tag) {
        // From API 33 posting needs a runtime grant; without one the message is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP delivers the tap to a running top instance through onNewIntent instead of
        // stacking a new activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (link != null) open.putExtra("link", link);
        // An equal tag reuses one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new link.
        // Without a tag, the time truncated to int usually gives a fresh request code.
        int requestCode = tag == null ? (int) System.currentTimeMillis() : tag.hashCode();
        PendingIntent content = PendingIntent.getActivity(
                this,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sayl)
                .setColor(ContextCompat.getColor(this, R.color.sayl_brand))
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(content);
        // Notifications with the same tag and id 0 replace each other; with a null tag, every
        // untagged message shares one slot, so each replaces the previous untagged one.
        NotificationManagerCompat.from(this).notify(tag, 0, builder.build());
    }
}
