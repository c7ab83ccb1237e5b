/*
 * Drives the rotation service under Robolectric and checks four behaviours. On start it adds the
 * overlay and posts a silent foreground notification. It ignores the configuration change its own
 * forced rotation causes but pins later rotations. With no overlay permission it runs without an
 * overlay until a change arrives after the grant. On destroy it removes the overlay. start
 * launches the main screen first and feeds the service the intent that screen started, so the
 * service sees the same extras it gets in real use. background is shared with
 * RotationNotificationManagerTest.
 */
package lorvatro.ua.angle.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.setup.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RotationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RotationService> controller;

    /** Grants the overlay permission and starts the service the way the main screen does. */
    private RotationService start() {
        // Permission must be granted before the activity is built, because the main screen starts
        // the service only when overlays are allowed.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Start flags 0 and start id 1 stand for one ordinary start with the captured intent.
        controller = Robolectric.buildService(RotationService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void startAddsOverlayAndPostsForegroundNotification() {
        RotationService service = start();

        assertTrue(EventBus.getDefault().isRegistered(service));
        assertTrue(service.textView.isAttachedToWindow());
        // The overlay view is zero by zero, so it can hold a screen orientation without covering
        // any content.
        assertEquals(0, service.params.width);
        assertEquals(0, service.params.height);
        // The service listens for configuration changes, which is how it notices rotations it did
        // not cause.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel id "420" must match the one the notification uses below, and its sound must
        // be null so reposting the notification on every change stays silent.
        assertNull(notifications.getNotificationChannel("420").getSound());
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(notifications).getNotification(101);
        assertEquals("420", notification.getChannelId());
        assertEquals(R.drawable.ic_screen_lock, notification.getSmallIcon().getResId());
        View content = notification.contentView.apply(app, null);
        // Portrait is highlighted by default after a start through the main screen, and the other
        // two buttons hold color 0.
        assertEquals(app.getColor(R.color.blue), background(content, R.id.ic_portrait));
        assertEquals(0, background(content, R.id.ic_landscape));
        assertEquals(0, background(content, R.id.ic_landscape_reverse));
    }

    static int background(View content, int id) {
        // Reads the color of the view's ColorDrawable background. The cast throws if a layout ever
        // gives that view another drawable type, and findViewById throws on a missing id.
        return ((ColorDrawable) content.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void onlyRotationsNotCausedByTheServicePinTheOverlay() {
        RotationService service = start();
        EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_PORTRAIT));
        // The display now reports ROTATION_90, which the service should read as landscape on the
        // next change it counts.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The first configuration change after the service forces portrait counts as one it caused
        // itself, so portrait stays.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, service.params.screenOrientation);

        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The second change is treated as a rotation by the user, and ROTATION_90 pins the overlay
        // to LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, service.params.screenOrientation);
    }

    @Test
    public void withoutPermissionRunsWithoutOverlayUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        // The start intent carries an extra keyed "or". Without permission the service still
        // starts, and params stays null even after a configuration change, so no overlay has been
        // built.
        Intent reverse = new Intent(app, RotationService.class).putExtra("or", "or");
        controller = Robolectric.buildService(RotationService.class, reverse).create().startCommand(0, 1);
        RotationService service = controller.get();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.params);

        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, the next orientation event builds and attaches the overlay
        // and applies its orientation.
        EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_LANDSCAPE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.textView.isAttachedToWindow());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, service.params.screenOrientation);
    }

    @Test
    public void destroyRemovesOverlay() {
        RotationService service = start();
        controller.destroy();
        // Cleared so the @After hook does not destroy the same controller a second time.
        controller = null;
        assertFalse(service.textView.isAttachedToWindow());
    }
}
