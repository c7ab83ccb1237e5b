/*
 * On a tile tap, when MainActivity.appHasPermission passes, sets the rotation state to true and
 * posts an OnChangeOrientationEvent with ACTION_PORTRAIT on the default EventBus.
 */
package lorvatro.ua.angle.quicksettings;

import android.service.quicksettings.TileService;

import org.greenrobot.eventbus.EventBus;

import lorvatro.ua.angle.background.NotificationUtils;
import lorvatro.ua.angle.background.OnChangeOrientationEvent;
import lorvatro.ua.angle.background.RotationService;
import lorvatro.ua.angle.setup.MainActivity;

/**
 * A TileService that override orientation of screen with action_portrait
 */
public class PortraitService extends TileService {

    @Override
    public void onClick() {
        // Without the permission the tap is ignored and the rotation state is left unchanged.
        if (MainActivity.appHasPermission(getApplicationContext())) {
            NotificationUtils.setRotationState(this, true);
            EventBus.getDefault().post(new OnChangeOrientationEvent(RotationService.ACTION_PORTRAIT));
        }
    }
}
