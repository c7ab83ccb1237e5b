/*
 * Tests the main screen as the launcher opens it. Without overlay permission it shows the disabled
 * state, starts no service, and asks for permission only on a later resume. Its enable button
 * leads to this app's overlay settings. With permission it shows the enabled state and starts the
 * rotation service. Customize flips the forced white tint, and close finishes the screen. launch
 * sets the permission before setup, because the screen reads it while being created and resumed.
 * postedNotificationLayout runs the last service the screen started to see which notification
 * layout it produces.
 */
package lorvatro.ua.angle.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.background.NotificationUtils;
import lorvatro.ua.angle.background.RotationService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the screen as the launcher does, with the overlay permission given or not. */
    private ActivityController<MainActivity> launch(boolean overlayPermission) {
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        // The same intent a launcher would send, taken from the package manager, so the manifest's
        // launcher entry is exercised too.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void withoutPermissionShowsDisabledStateAndAsksOnLaterResumes() {
        ActivityController<MainActivity> controller = launch(false);
        MainActivity activity = controller.get();

        assertEquals(app.getString(R.string.description_not_enabled), text(activity, R.id.description));
        ImageView icon = activity.findViewById(R.id.ic_enabled);
        // The icon's tag holds the enabled state as an int, 0 when disabled and 1 when enabled.
        assertEquals(0, icon.getTag());
        assertEquals(R.drawable.ic_disabled, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_open_dialog));
        assertEquals(View.GONE, visibility(activity, R.id.button_customize));
        // Close is INVISIBLE rather than GONE, so it keeps its space in the layout while hidden.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.button_close));
        // No permission dialog appears on the first launch, which is the rule this test pins down.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionDialog"));
        assertNull(shadowOf(app).getNextStartedService());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A later resume without permission adds the dialog under the tag "PermissionDialog", and
        // idling the looper lets that transaction commit.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionDialog"));
    }

    @Test
    public void enableButtonLeadsToOverlaySettingsOfThisApp() {
        MainActivity activity = launch(false).get();
        activity.findViewById(R.id.button_open_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PermissionDialog");
        // requireDialog throws if the fragment has no dialog, so this also checks that a real
        // alert was created.
        AlertDialog alert = (AlertDialog) dialog.requireDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The expected URI spells out the package name, so the test must change if the application
        // id changes.
        assertEquals("package:lorvatro.ua.angle", started.getDataString());
    }

    @Test
    public void withPermissionShowsEnabledStateAndStartsRotationService() {
        MainActivity activity = launch(true).get();

        assertEquals(app.getString(R.string.intro), text(activity, R.id.description));
        ImageView icon = activity.findViewById(R.id.ic_enabled);
        // Tag 1 marks the enabled state, as opposed to the 0 asserted in the disabled test.
        assertEquals(1, icon.getTag());
        assertEquals(R.drawable.ic_enabled, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, visibility(activity, R.id.button_open_dialog));
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_customize));
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_close));
        // Launching with permission alone starts the rotation service, with no button press.
        assertEquals(RotationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void customizeFlipsWhiteTintOfTheNotification() {
        MainActivity activity = launch(true).get();
        Button customize = activity.findViewById(R.id.button_customize);
        assertEquals(app.getString(R.string.custom_color), customize.getText().toString());

        customize.performClick();
        // Each click flips the stored white-tint flag, changes the button label to the other
        // option, and shows a toast naming the new mode.
        assertTrue(NotificationUtils.isWhiteTintForced(app));
        assertEquals(app.getString(R.string.default_color), customize.getText().toString());
        assertEquals(app.getString(R.string.custom_color_enabled), ShadowToast.getTextOfLatestToast());
        // With the tint forced, the service uses the notification_forced layout, and after the
        // second click it uses the plain notification layout.
        assertEquals(R.layout.notification_forced, postedNotificationLayout());

        customize.performClick();
        assertFalse(NotificationUtils.isWhiteTintForced(app));
        assertEquals(app.getString(R.string.custom_color), customize.getText().toString());
        assertEquals(app.getString(R.string.default_color_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(R.layout.notification, postedNotificationLayout());
    }

    /** Runs the service that the screen last started and reads the notification it posts. */
    private int postedNotificationLayout() {
        Intent started = null;
        // Drains the started-service queue and keeps the newest intent, because the queue also
        // holds the start made at launch and earlier ones would show an older tint.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        ServiceController<RotationService> service =
                Robolectric.buildService(RotationService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int layout = shadowOf(notifications).getNotification(101).contentView.getLayoutId();
        // Destroyed before returning, so the next call can build its own service and post
        // notification 101 again.
        service.destroy();
        return layout;
    }

    @Test
    public void closeFinishesTheScreen() {
        MainActivity activity = launch(true).get();
        activity.findViewById(R.id.button_close).performClick();
        // isFinishing is true as soon as finish has been called, so no lifecycle steps need to run
        // before this check.
        assertTrue(activity.isFinishing());
    }
}
