/*
 * Tests the contact-us dialog opened from the main screen's contact button. Send stays disabled
 * and grey until the feedback field has text. Sending starts a SENDTO mailto intent to the support
 * address with the subject and typed text, then closes the dialog. The close icon also dismisses
 * it. It reuses RateUsFlowTest's shown and click helpers, which idle the main looper so fragment
 * transactions have committed before each check.
 */
package lorvatro.ua.angle.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.setup.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactUsDialogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own freshly set-up
     * main screen.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private ContactUsDialogFragment openFromMainScreen() {
        activity.findViewById(R.id.button_contact).performClick();
        // shown idles the looper first, because showing a dialog fragment commits asynchronously.
        return RateUsFlowTest.shown(activity, ContactUsDialogFragment.class);
    }

    private static int background(Button button) {
        // The Robolectric shadow records which drawable resource a drawable was inflated from,
        // which tells the grey and red backgrounds apart.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void sendIsGreyAndDisabledUntilTextIsTyped() {
        ContactUsDialogFragment dialog = openFromMainScreen();
        Button send = dialog.requireView().findViewById(R.id.btnSend);
        assertFalse(send.isEnabled());
        assertEquals(R.drawable.bg_grey_rounded_27dp, background(send));

        ((EditText) dialog.requireView().findViewById(R.id.etFeedback)).setText("Works well");
        // Typing alone enables Send and swaps in the red background, with no separate call needed,
        // so the dialog reacts to text changes as they happen.
        assertTrue(send.isEnabled());
        assertEquals(R.drawable.bg_red_rounded_27dp, background(send));
    }

    @Test
    public void sendMailsTheTypedTextToSupportAndCloses() {
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        // Registers an activity for ACTION_SENDTO with the mailto scheme and the DEFAULT category,
        // so a mail intent resolves to an activity in this environment.
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        ContactUsDialogFragment dialog = openFromMainScreen();
        ((EditText) dialog.requireView().findViewById(R.id.etFeedback)).setText("Works well");
        RateUsFlowTest.click(dialog, R.id.btnSend);

        // The mail intent is read from the activity, not from the application, because the dialog
        // starts it through its host screen.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        // The address is followed by "?", so query parameters come after it in the mailto URI,
        // while subject and body are also checked as extras.
        assertTrue(uri.getSchemeSpecificPart().startsWith(app.getString(R.string.support_email) + "?"));
        assertEquals(app.getString(R.string.support_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A null result means no ContactUsDialogFragment remains in the support fragment manager
        // after sending.
        assertNull(RateUsFlowTest.shown(activity, ContactUsDialogFragment.class));
    }

    @Test
    public void closeIconDismissesIt() {
        RateUsFlowTest.click(openFromMainScreen(), R.id.ivCloseIcon);
        assertNull(RateUsFlowTest.shown(activity, ContactUsDialogFragment.class));
    }
}
