/*
 * A foreground service that fixes screen orientation through a zero-size, invisible overlay window
 * whose LayoutParams.screenOrientation asks the system for an orientation. onCreate subscribes to
 * EventBus, creates the notification manager that receives the button taps, listens for
 * configuration changes and tries to add the overlay. onEvent applies each requested orientation
 * to params, refreshes the notification and pushes params to the window. The overlay exists only
 * with draw-over-apps permission; until then params, windowManager and textView stay null.
 */
package lorvatro.ua.angle.background;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import lorvatro.ua.angle.setup.MainActivity;
import lorvatro.ua.angle.setup.Preferences;

public class RotationService extends Service {
    public static final String ACTION_LANDSCAPE_REVERSE = "action_landscape_reverse",
            ACTION_PORTRAIT = "action_portrait",
            ACTION_LANDSCAPE = "action_landscape",
            ACTION_TOGGLE_LOCK = "action_toggle_lock";
    public static final String SHOW_RATE_US_KEY = "show_rate_us";
    /**
     * Set in onEvent just before a requested change, and cleared by the receiver on the next
     * configuration change, so the service's own rotation is not treated as an outside one.
     */
    private boolean isChangingOrientation;
    private RotationNotificationManager manager;
    /**
     * Null until prepareFloatingWindow gets past the permission check; onEvent and onDestroy test
     * it before touching the overlay.
     */
    WindowManager windowManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A configuration change not caused by this service pins the overlay to whatever the
            // display now shows, if there is an overlay; the flag is cleared in either case.
            if (!isChangingOrientation && params != null)
                NotificationUtils.setOrientation(NotificationUtils.getCurrentOrientation(getApplicationContext()), params);
            isChangingOrientation = false;
        }
    };
    WindowManager.LayoutParams params;
    TextView textView;
    Preferences preferences;

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        manager = new RotationNotificationManager(this);
        preferences = new Preferences(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(receiver, intentFilter);
        prepareFloatingWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Called on every start. With START_STICKY the system can restart the service with a null
        // intent, hence the null check below.
        startForeground(NotificationUtils.NOTIFICATION_ID, manager.createNotification());
        // Any non-null "or" extra forces reverse landscape at start, whatever its value.
        if (intent != null && intent.getStringExtra("or") != null){
            onEvent(new OnChangeOrientationEvent(ACTION_LANDSCAPE_REVERSE));
        }
        return START_STICKY;
    }

    private void prepareFloatingWindow() {

        // Before Android M the overlay permission is granted at install, so only newer versions
        // check it. Returning leaves every field null so that onEvent can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        textView = new TextView(this);
        // With zero size and neither focusable nor touchable, the window takes no input but its
        // orientation request still applies. screenOrientation starts at the LayoutParams default,
        // unspecified, which isRotationLocked treats as locked and the first toggle turns into
        // sensor.
        params = new WindowManager.LayoutParams(0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        //Specify the view position
        params.x = 0;
        params.y = 0;
        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(textView, params);
    }

    @Subscribe
    public void onEvent(OnChangeOrientationEvent event) {
        // Retries the overlay in case permission was granted after onCreate; while it is still
        // missing the event is dropped.
        if (windowManager == null) {
            prepareFloatingWindow();
            if (windowManager == null) {
                return;
            }
        }
        // Every applied event counts, toggles included, but the rating screen opens only on a
        // portrait request.
        preferences.incrementUsageCount();
        if (preferences.shouldShowRateDialog() && event.getOrientation().equals(ACTION_PORTRAIT)) {
            startRateUsFlow();
        }
        // Set before params change so that the receiver skips the configuration change this
        // causes.
        isChangingOrientation = true;
        NotificationUtils.setOrientation(event.getOrientation(), params);
        startForeground(NotificationUtils.NOTIFICATION_ID, manager.updateNotification(event.getOrientation()));
        // Applying params to the attached view is what makes the system rotate.
        windowManager.updateViewLayout(textView, params);
    }

    private void startRateUsFlow() {
        Intent rateUsIntent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context requires NEW_TASK.
        rateUsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rateUsIntent.putExtra(SHOW_RATE_US_KEY, true);
        startActivity(rateUsIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Teardown reverses onCreate: the configuration receiver goes first, then the overlay if
        // one was added, then the EventBus subscription. stopForeground(true) also removes the
        // notification.
        unregisterReceiver(receiver);
        if (windowManager != null) {
            windowManager.removeView(textView);
        }
        EventBus.getDefault().unregister(this);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Any fixed orientation counts as locked; only SCREEN_ORIENTATION_SENSOR, or no overlay at all,
     * is unlocked.
     */
    public boolean isRotationLocked() {
        return params != null && params.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }
}
