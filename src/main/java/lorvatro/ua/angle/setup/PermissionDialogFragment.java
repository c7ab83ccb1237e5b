/*
 * Shows an alert with the overlay-permission message and one positive button. The button opens the
 * system overlay-permission settings screen for this app alone, addressed by a package: URI built
 * from the context's own package name.
 */
package lorvatro.ua.angle.setup;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import lorvatro.ua.angle.R;

/**
 * Asks for the permission to draw over other apps and opens the system screen that grants it.
 */
public class PermissionDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext is called again inside the click lambda, so a tap that arrives after the
        // fragment has detached throws IllegalStateException rather than starting the settings
        // screen.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.app_permission_error)
                .setPositiveButton(R.string.grant_permission, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + requireContext().getPackageName()))))
                .create();
    }
}
