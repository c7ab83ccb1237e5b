/*
 * Checks under Robolectric that each button in the rotation service's notification forces the
 * matching orientation on the overlay and reposts notification 101 to show the new state. tap
 * fires the broadcast the notification carries and drains the main looper, so the service's
 * receiver has run before the test asserts. posted reads the current notification back. One test
 * steps through landscape, reverse landscape and portrait, then toggles the lock twice. The @After
 * hook destroys the started service.
 */
package lorvatro.ua.angle.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import lorvatro.ua.angle.R;

@RunWith(RobolectricTestRunner.class)
public class RotationNotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only once a test has started the service, so stopService can skip destroying when a test
     * fails earlier.
     */
    private ServiceController<RotationService> controller;

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    /** Sends the broadcast that the notification's button for this action carries. */
    private void tap(String action) throws PendingIntent.CanceledException {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // With FLAG_NO_CREATE, getBroadcast returns only a PendingIntent that already exists with
        // request code 100 and an equal intent, otherwise null. A notification that never
        // registered this action therefore fails the test with an exception here, instead of a new
        // broadcast being sent.
        PendingIntent.getBroadcast(app, 100, intent, PendingIntent.FLAG_NO_CREATE).send();
        // Broadcasts are delivered on the main looper, so it must be idled before the service's
        // orientation and notification change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        // 101 is the id the service posts its foreground notification under, as
        // RotationServiceTest also asserts.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }

    @Test
    public void buttonsForceTheirOrientationAndRepostTheNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Start flags 0 and start id 1 imitate a single ordinary startService call with no intent.
        controller = Robolectric.buildService(RotationService.class).create().startCommand(0, 1);
        RotationService service = controller.get();

        tap(RotationService.ACTION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, service.params.screenOrientation);
        View content = posted().contentView.apply(app, null);
        assertEquals(app.getColor(R.color.blue), RotationServiceTest.background(content, R.id.ic_landscape));
        // Buttons that are not selected still carry a ColorDrawable, with color 0, so
        // RotationServiceTest.background can cast without a null check.
        assertEquals(0, RotationServiceTest.background(content, R.id.ic_portrait));

        tap(RotationService.ACTION_LANDSCAPE_REVERSE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, service.params.screenOrientation);
        content = posted().contentView.apply(app, null);
        assertEquals(app.getColor(R.color.blue), RotationServiceTest.background(content, R.id.ic_landscape_reverse));

        tap(RotationService.ACTION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, service.params.screenOrientation);

        tap(RotationService.ACTION_TOGGLE_LOCK);
        // Unlocking switches the overlay to SENSOR, so the device rotates freely, and swaps the
        // small icon to the unlock drawable.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, service.params.screenOrientation);
        assertEquals(R.drawable.ic_screen_unlock, posted().getSmallIcon().getResId());

        tap(RotationService.ACTION_TOGGLE_LOCK);
        // Locking again restores PORTRAIT, the last orientation forced before the unlock, and not
        // a fixed default.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, service.params.screenOrientation);
        assertEquals(R.drawable.ic_screen_lock, posted().getSmallIcon().getResId());
    }
}
