/*
 * Setup screen that checks the draw-over-other-apps permission on every resume and switches its UI
 * between two states. The granted state shows the colour toggle and close button and starts
 * RotationService. The not-granted state shows a button that opens PermissionDialogFragment. The
 * colour button flips the white-tint flag held by NotificationUtils and re-runs the permission
 * check. onCreate also registers the notification channel under
 * RotationNotificationManager.CHANNEL_ID and, when the launching intent carries SHOW_RATE_US_KEY,
 * shows the feedback dialog; the static appHasPermission check is shared with the Quick Settings
 * tiles.
 */
package lorvatro.ua.angle.setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import lorvatro.ua.angle.R;
import lorvatro.ua.angle.background.NotificationUtils;
import lorvatro.ua.angle.background.RotationNotificationManager;
import lorvatro.ua.angle.background.RotationService;
import lorvatro.ua.angle.feedback.ContactUsDialogFragment;
import lorvatro.ua.angle.feedback.LeaveFeedbackDialogFragment;

public class MainActivity extends AppCompatActivity {
    private ImageView icEnabled;
    private TextView description;
    private Button setColor;
    private Button showDialog;
    private Button closeButton;

    /**
     * Tag values set on icEnabled to record which icon, disabled or enabled, is currently shown.
     */
    private static final int PERMISSION_NOT_GRANTED = 0;
    private static final int PERMISSION_GRANTED = 1;

    /**
     * Lets the first not-granted check pass without auto-opening the permission dialog; it is
     * cleared then, so every later not-granted check opens it.
     */
    private boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        closeButton = findViewById(R.id.button_close);
        icEnabled = findViewById(R.id.ic_enabled);
        description = findViewById(R.id.description);
        showDialog = findViewById(R.id.button_open_dialog);
        setColor = findViewById(R.id.button_customize);

        Preferences preferences = new Preferences(MainActivity.this);

        // The label is default_color while white tint is forced and custom_color otherwise.
        setColor.setText(getResources()
                .getString(NotificationUtils.isWhiteTintForced(this) ?
                        R.string.default_color :
                        R.string.custom_color));
        setColor.setOnClickListener(v -> {
            // The inverse of the stored flag, read before writing, so the toast below reports the
            // new state: a forced value of true gives false and default_color_enabled.
            boolean colorToBeSet = !NotificationUtils.isWhiteTintForced(MainActivity.this);
            NotificationUtils.forceWhiteTint(MainActivity.this, colorToBeSet);
            setColor.setText(getResources()
                    .getString(NotificationUtils.isWhiteTintForced(MainActivity.this) ?
                            R.string.default_color :
                            R.string.custom_color));
            // Re-applies the permission-dependent UI and, when permission is held, sends another
            // start intent to RotationService.
            handlePermission();
            Toast.makeText(MainActivity.this,
                    getResources()
                            .getString(colorToBeSet ?
                                    R.string.custom_color_enabled :
                                    R.string.default_color_enabled),
                    Toast.LENGTH_LONG)
                    .show();
        });

        showDialog.setOnClickListener(v -> showDialogFragment());
        closeButton.setOnClickListener(v -> finish());

        // Runs on every onCreate; recreating a channel with an existing ID keeps the importance
        // already registered.
        createNotificationChannel();

        // A missing extra defaults to false, so ordinary launches skip the feedback dialog; when
        // it is shown, Preferences records that.
        if (getIntent().getBooleanExtra(RotationService.SHOW_RATE_US_KEY, false)) {
            LeaveFeedbackDialogFragment feedback = new LeaveFeedbackDialogFragment();
            feedback.show(getSupportFragmentManager(), null);
            preferences.showedRateDialog();
        }

        findViewById(R.id.button_contact).setOnClickListener(v -> {
            ContactUsDialogFragment dialogFragment = new ContactUsDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), null);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on each resume picks up a permission granted in system settings while this
        // screen was in the background.
        handlePermission();
    }

    private void handlePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appHasPermission(getApplicationContext())) {
                // Hide the dialog button, show the close and the customize buttons
                setColor.setVisibility(View.VISIBLE);
                description.setText(getResources()
                        .getString(R.string.intro));
                icEnabled.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_enabled, getApplicationContext().getTheme()));
                icEnabled.setTag(PERMISSION_GRANTED);
                closeButton.setVisibility(View.VISIBLE);
                showDialog.setVisibility(View.GONE);

                // Start service
                startService(new Intent(MainActivity.this, RotationService.class));
            } else {
                setColor.setVisibility(View.GONE);
                showDialog.setVisibility(View.VISIBLE);
                description.setText(getResources()
                        .getText(R.string.description_not_enabled));
                icEnabled.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_disabled, getApplicationContext().getTheme()));
                icEnabled.setTag(PERMISSION_NOT_GRANTED);
                closeButton.setVisibility(View.INVISIBLE);

                // Skip the dialog on the first launch, show it afterwards
                if (firstLaunch && !appHasPermission(MainActivity.this)) {
                    firstLaunch = false;
                } else {
                    showDialogFragment();
                }
            }
        } else {
            // Below API 23 there is no runtime overlay permission, so the granted controls are
            // shown and the service is started without changing the icon or description.
            setColor.setVisibility(View.VISIBLE);
            showDialog.setVisibility(View.GONE);
            startService(new Intent(MainActivity.this, RotationService.class));
        }
    }

    private void showDialogFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        PermissionDialogFragment fragment = new PermissionDialogFragment();
        fragment.show(fragmentManager, "PermissionDialog");
    }

    /**
     * True on every version below API 23; otherwise defers to Settings.canDrawOverlays. The tile
     * services call it before acting.
     */
    public static boolean appHasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(context);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    RotationNotificationManager.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // A null sound plus disabled lights and vibration make this channel's notifications
            // silent.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // getSystemService can return null, in which case no channel is registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
