/*
 * Builds the service's custom notification, with an auto-rotate toggle and portrait, landscape and
 * reverse-landscape buttons, and also receives those buttons' broadcasts. The constructor makes
 * one PendingIntent per action and registers this receiver on the service. A tap is not handled
 * here; it is forwarded as an OnChangeOrientationEvent, and the service replies by calling
 * updateNotification with that action. The lock icon is read from service.isRotationLocked(), so
 * params have to be changed before the rebuild, as onEvent does by calling setOrientation first.
 */
package lorvatro.ua.angle.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;

import lorvatro.ua.angle.R;

public class RotationNotificationManager extends BroadcastReceiver {
    public static String CHANNEL_ID = "420";
    private final RotationService service;
    /**
     * Built once and reused on every rebuild; each fresh RemoteViews only needs these references.
     */
    private final PendingIntent landscapeIntent, lockToggleIntent, portraitIntent, landscapeReverseIntent;

    public RotationNotificationManager(RotationService rotationService) {
        service = rotationService;
        portraitIntent = NotificationUtils.constructRotationIntent(rotationService.getApplicationContext(), RotationService.ACTION_PORTRAIT);
        landscapeIntent = NotificationUtils.constructRotationIntent(rotationService.getApplicationContext(), RotationService.ACTION_LANDSCAPE);
        landscapeReverseIntent = NotificationUtils.constructRotationIntent(rotationService.getApplicationContext(), RotationService.ACTION_LANDSCAPE_REVERSE);
        lockToggleIntent = NotificationUtils.constructRotationIntent(rotationService.getApplicationContext(), RotationService.ACTION_TOGGLE_LOCK);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RotationService.ACTION_PORTRAIT);
        intentFilter.addAction(RotationService.ACTION_LANDSCAPE);
        intentFilter.addAction(RotationService.ACTION_LANDSCAPE_REVERSE);
        intentFilter.addAction(RotationService.ACTION_TOGGLE_LOCK);
        // Registered on the service's context, so taps on the buttons arrive at onReceive for as
        // long as the service keeps it.
        rotationService.registerReceiver(this, intentFilter);
    }

    public Notification createNotification() {
        // The first notification takes its highlight from the display's actual rotation, since no
        // action has been chosen yet. It is posted here and also returned so that onStartCommand
        // can pass it to startForeground.
        NotificationCompat.Builder builder = createNotificationBuilder(createViewWithIntents(NotificationUtils.getCurrentOrientation(service.getApplicationContext())));
        NotificationManager notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NotificationUtils.NOTIFICATION_ID, builder.build());
        }
        return builder.build();
    }

    /**
     * One RemoteViews serves as both the legacy content and the custom content view; the small
     * icon follows the same locked test as the toggle button.
     */
    private NotificationCompat.Builder createNotificationBuilder(RemoteViews remoteViews) {
        return new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                .setContent(remoteViews)
                .setCustomContentView(remoteViews).setSmallIcon(service.isRotationLocked() ? R.drawable.ic_screen_lock : R.drawable.ic_screen_unlock)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOngoing(false);
    }

    /**
     * The forced-tint layout is chosen when the flag is set. Exactly one of the three orientation
     * buttons gets the blue background: for ACTION_LANDSCAPE, ic_landscape is blue and the other
     * two are transparent. Toggle names no orientation, so it recurses once with the display's
     * rotation, which always comes back as one of the three.
     */
    private RemoteViews createViewWithIntents(String currentOrientation) {
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), NotificationUtils.isWhiteTintForced(service.getApplicationContext()) ? R.layout.notification_forced :  R.layout.notification);
        switch (currentOrientation) {
            case RotationService.ACTION_PORTRAIT:
                remoteViews.setInt(R.id.ic_portrait, "setBackgroundResource", R.color.blue);
                remoteViews.setInt(R.id.ic_landscape, "setBackgroundResource", R.color.transparent);
                remoteViews.setInt(R.id.ic_landscape_reverse, "setBackgroundResource", R.color.transparent);
                break;
            case RotationService.ACTION_LANDSCAPE:
                remoteViews.setInt(R.id.ic_portrait, "setBackgroundResource", R.color.transparent);
                remoteViews.setInt(R.id.ic_landscape, "setBackgroundResource", R.color.blue);
                remoteViews.setInt(R.id.ic_landscape_reverse, "setBackgroundResource", R.color.transparent);
                break;
            case RotationService.ACTION_LANDSCAPE_REVERSE:
                remoteViews.setInt(R.id.ic_portrait, "setBackgroundResource", R.color.transparent);
                remoteViews.setInt(R.id.ic_landscape, "setBackgroundResource", R.color.transparent);
                remoteViews.setInt(R.id.ic_landscape_reverse, "setBackgroundResource", R.color.blue);
                break;
            case RotationService.ACTION_TOGGLE_LOCK:
                return createViewWithIntents(NotificationUtils.getCurrentOrientation(service.getApplicationContext()));
        }
        // Icons and click intents are set on every rebuild because each RemoteViews starts from a
        // bare layout.
        remoteViews.setImageViewResource(R.id.ic_auto_rotate, NotificationUtils.getRotationStateIcon(service.isRotationLocked()));
        remoteViews.setImageViewResource(R.id.ic_portrait, R.drawable.ic_portrait);
        remoteViews.setImageViewResource(R.id.ic_landscape, R.drawable.ic_landscape);
        remoteViews.setImageViewResource(R.id.ic_landscape_reverse, R.drawable.ic_landscape_reverse);
        remoteViews.setOnClickPendingIntent(R.id.ic_auto_rotate, lockToggleIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_portrait, portraitIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_landscape, landscapeIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_landscape_reverse, landscapeReverseIntent);
        return remoteViews;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The action is always one of the four in the filter. The service's @Subscribe method,
        // with the library's default posting mode, runs synchronously inside this call.
        EventBus.getDefault().post(new OnChangeOrientationEvent(intent.getAction()));
    }

    /**
     * state is the action just applied, so the highlight follows the request before the display
     * has turned.
     */
    public Notification updateNotification(String state) {
        NotificationCompat.Builder builder = createNotificationBuilder(createViewWithIntents(state));

        NotificationManager notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NotificationUtils.NOTIFICATION_ID, builder.build());
        }

        return builder.build();
    }
}
