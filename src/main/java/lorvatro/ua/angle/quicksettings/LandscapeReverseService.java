/*
 * On a tile tap, when MainActivity.appHasPermission passes, sets the rotation state to true and
 * starts RotationService in the foreground with the "or" extra.
 */
package lorvatro.ua.angle.quicksettings;

import android.content.Intent;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import lorvatro.ua.angle.background.NotificationUtils;
import lorvatro.ua.angle.background.RotationService;
import lorvatro.ua.angle.setup.MainActivity;

/**
 * A TileService that starts RotationService in the foreground with the "or" extra
 */
public class LandscapeReverseService extends TileService {
    @Override
    public void onClick() {
        if (MainActivity.appHasPermission(getApplicationContext())) {
            NotificationUtils.setRotationState(this, true);
            Intent intent = new Intent(this, RotationService.class);
            intent.putExtra("or", "or");
            // This tile starts the service by intent, rather than posting an event as the portrait
            // and landscape tiles do.
            ContextCompat.startForegroundService(this, intent);
        }
    }
}
