/*
 * Follows the rating flow. After enough orientation uses, a portrait change makes the rotation
 * service open the main screen with a rate-us flag. That screen shows the leave-feedback dialog,
 * which leads to the positive dialog (store link) or the negative dialog (contact us), and every
 * close icon dismisses its dialog. shown and click are shared with ContactUsDialogFragmentTest.
 * shown idles the main looper before searching the support fragment manager, so committed dialogs
 * are visible and dismissed ones are gone.
 */
package lorvatro.ua.angle.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.background.OnChangeOrientationEvent;
import lorvatro.ua.angle.background.RotationService;
import lorvatro.ua.angle.setup.MainActivity;
import lorvatro.ua.angle.setup.Preferences;
import lorvatro.ua.angle.setup.PreferencesKt;

@RunWith(RobolectricTestRunner.class)
public class RateUsFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen as the rotation service opens it to ask for a rating. */
    private MainActivity openRateUs() {
        Intent intent = new Intent(app, MainActivity.class).putExtra(RotationService.SHOW_RATE_US_KEY, true);
        // Each call builds a new activity, which lets one test walk several branches from a fresh
        // first dialog.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Idling first lets pending fragment adds and removals commit, so the result matches what
        // the user would see.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type. Passing Fragment.class matches any fragment,
            // which is how the tests assert that none remain.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // Null means no fragment of that type is attached, which the tests use to check a dialog
        // was dismissed.
        return null;
    }

    static void click(Fragment dialog, int id) {
        // requireView throws IllegalStateException if the fragment has no view, and a null from
        // shown makes this throw NullPointerException, so a missing dialog fails loudly here.
        dialog.requireView().findViewById(id).performClick();
    }

    @Test
    public void portraitAfterEnoughUsesAsksForARatingOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<RotationService> service =
                Robolectric.buildService(RotationService.class).create().startCommand(0, 1);
        // Exactly USAGE_COUNT_THRESHOLD landscape uses are posted. With the threshold at 5, five
        // landscape events start no activity, and only the next portrait event does.
        for (int use = 0; use < PreferencesKt.USAGE_COUNT_THRESHOLD; use++) {
            EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_LANDSCAPE));
        }
        // getNextStartedActivity removes what it returns, so each check sees only starts made
        // since the last one.
        assertNull(shadowOf(app).getNextStartedActivity());

        EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_PORTRAIT));
        Intent rateUs = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), rateUs.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, rateUs).setup().get();
        assertNotNull(shown(activity, LeaveFeedbackDialogFragment.class));
        // Once the rate-us screen has appeared, the stored preference stops further prompts.
        assertFalse(new Preferences(app).shouldShowRateDialog());

        EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_PORTRAIT));
        // A later portrait change starts nothing, so the prompt appears only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The service is destroyed by hand here, because this class has no @After hook.
        service.destroy();
    }

    @Test
    public void leaveFeedbackLeadsToPositiveOrNegative() {
        MainActivity activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnPositive);
        assertNotNull(shown(activity, PositiveFeedbackDialogFragment.class));
        assertNull(shown(activity, LeaveFeedbackDialogFragment.class));

        activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnNegative);
        assertNotNull(shown(activity, NegativeFeedbackDialogFragment.class));
        assertNull(shown(activity, LeaveFeedbackDialogFragment.class));
    }

    @Test
    public void rateUsOpensTheStorePageAndCloses() {
        MainActivity activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnPositive);
        click(shown(activity, PositiveFeedbackDialogFragment.class), R.id.btnRateUs);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent's data is exactly the app_google_play_link string resource, so editing
        // that resource changes where the button leads.
        assertEquals(app.getString(R.string.app_google_play_link), store.getDataString());
        assertNull(shown(activity, PositiveFeedbackDialogFragment.class));
    }

    @Test
    public void negativeLeadsToContactUs() {
        MainActivity activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnNegative);
        click(shown(activity, NegativeFeedbackDialogFragment.class), R.id.btnLeaveFeedback);

        assertNotNull(shown(activity, ContactUsDialogFragment.class));
        assertNull(shown(activity, NegativeFeedbackDialogFragment.class));
    }

    @Test
    public void closeIconsDismissTheDialogs() {
        MainActivity activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.ivCloseIcon);
        // After a close, no fragment of any kind is left on the screen.
        assertNull(shown(activity, Fragment.class));

        activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnPositive);
        click(shown(activity, PositiveFeedbackDialogFragment.class), R.id.ivCloseIcon);
        assertNull(shown(activity, Fragment.class));

        activity = openRateUs();
        click(shown(activity, LeaveFeedbackDialogFragment.class), R.id.btnNegative);
        click(shown(activity, NegativeFeedbackDialogFragment.class), R.id.ivCloseIcon);
        assertNull(shown(activity, Fragment.class));
    }
}
