/*
 * Static helpers shared by RotationService and RotationNotificationManager, built around the four
 * RotationService action strings. getCurrentOrientation turns the display's rotation into one of
 * those strings, setOrientation turns a string into the overlay window's requested orientation,
 * and constructRotationIntent wraps a string in a broadcast PendingIntent for a notification
 * button. The rest picks the lock icon, flips the system auto-rotate setting behind a permission
 * check, and keeps a white-tint flag in the app's private shared preferences.
 */
package lorvatro.ua.angle.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.setup.MainActivity;

public class NotificationUtils {
    /**
     * Used by both startForeground and NotificationManager.notify, so every rebuild replaces the
     * one notification instead of adding another.
     */
    static final int NOTIFICATION_ID = 101;
    private static final String FORCE_TINT_KEY = "FORCE_TINT_KEY";

    /**
     * Every action uses request code 100; the PendingIntents stay distinct because their Intents
     * differ by action. setPackage limits delivery to this app, and FLAG_CANCEL_CURRENT cancels
     * any earlier matching PendingIntent before creating a new one.
     */
    static PendingIntent constructRotationIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * @param lock true disables accelerometer-based auto-rotation, false enables it
     */
    @Deprecated
    public static void setRotationState(final Context context, final boolean lock) {
        // The setting is written only after the permission check passes; a SecurityException from
        // the write is caught and the call returns without a toast.
        if(MainActivity.appHasPermission(context)) {
            try {
               // ACCELEROMETER_ROTATION is 1 for sensor rotation and 0 for locked, hence the
               // inversion of lock.
               Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, lock ? 0 : 1);
            } catch (SecurityException e) {
            }
        } else {
            Toast.makeText(context, R.string.app_permission_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Changes params in place, so the caller must push them with updateViewLayout before the
     * window follows. An action with no case leaves params unchanged.
     */
    static void setOrientation(String orientation, WindowManager.LayoutParams params) {
        switch (orientation) {
            case RotationService.ACTION_PORTRAIT:
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case RotationService.ACTION_LANDSCAPE:
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case RotationService.ACTION_LANDSCAPE_REVERSE:
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case RotationService.ACTION_TOGGLE_LOCK:
                Log.e("wtf",""+params.screenOrientation);
                // Toggle moves between sensor and portrait only: starting from landscape, one
                // toggle gives sensor and a second gives portrait, not landscape.
                if (params.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
                break;
        }
    }

    static String getCurrentOrientation(Context context) {
        // ROTATION_180 has no case and falls into default, so an upside-down display is reported
        // as portrait.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return RotationService.ACTION_LANDSCAPE;
            case Surface.ROTATION_270:
                return RotationService.ACTION_LANDSCAPE_REVERSE;
            case Surface.ROTATION_0:
            default:
                return RotationService.ACTION_PORTRAIT;
        }
    }

    /**
     * Both branches of each API check return the same drawable, so only isRotationLocked changes
     * the result.
     */
    static int getRotationStateIcon(boolean isRotationLocked){
        if (isRotationLocked){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return R.drawable.ic_screen_lock;
            }
            return R.drawable.ic_screen_lock;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return R.drawable.ic_screen_unlock;
            }
            return R.drawable.ic_screen_unlock;
        }
    }

    public static boolean isWhiteTintForced(Context context) {
       return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(FORCE_TINT_KEY,false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isWhiteTintForced sees the new value immediately.
     */
    public static void forceWhiteTint(Context context, boolean enabled) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(FORCE_TINT_KEY,enabled).apply();
    }
}
