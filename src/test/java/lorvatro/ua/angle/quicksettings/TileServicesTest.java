/*
 * Checks the quick-settings tiles against the rotation service. The portrait and landscape tiles
 * change the orientation of a service that is already running. The reverse-landscape tile starts
 * the service, whose started intent leads to REVERSE_LANDSCAPE. With the overlay permission
 * revoked, no tile changes the orientation or starts the service. Each tile is built and has
 * onClick called directly on it, and the rotation service is destroyed in @After.
 */
package lorvatro.ua.angle.quicksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import lorvatro.ua.angle.background.RotationService;

@RunWith(RobolectricTestRunner.class)
public class TileServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RotationService> controller;

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    private RotationService startRotationService(Intent intent) {
        // A null intent gives a plain start with no orientation request, so params begins at
        // SCREEN_ORIENTATION_UNSPECIFIED.
        controller = Robolectric.buildService(RotationService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** The overlay's orientation; the layout params are the service's own, outside this package. */
    private static int orientation(RotationService service) {
        // The field is read by name at run time, so renaming params in the service fails here when
        // the test runs, not when it compiles.
        WindowManager.LayoutParams params = ReflectionHelpers.getField(service, "params");
        return params.screenOrientation;
    }

    @Test
    public void portraitAndLandscapeTilesForceTheirOrientation() {
        ShadowSettings.setCanDrawOverlays(true);
        RotationService service = startRotationService(null);
        Robolectric.setupService(PortraitService.class).onClick();
        // The tile acts on the service already running, and no second RotationService is started
        // for it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(service));
        Robolectric.setupService(LandscapeService.class).onClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(service));
    }

    @Test
    public void landscapeReverseTileStartsServiceInReverseLandscape() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupService(LandscapeReverseService.class).onClick();
        // The reverse tile's effect is seen only after its started intent is fed to a new service,
        // because no service runs before the click.
        RotationService service = startRotationService(shadowOf(app).getNextStartedService());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, orientation(service));
    }

    @Test
    public void tilesChangeNothingWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        RotationService service = startRotationService(null);
        // Revoked after the start, so the service is running while the tiles have no permission to
        // act.
        ShadowSettings.setCanDrawOverlays(false);

        Robolectric.setupService(PortraitService.class).onClick();
        Robolectric.setupService(LandscapeService.class).onClick();
        Robolectric.setupService(LandscapeReverseService.class).onClick();
        // UNSPECIFIED is the value from the null-intent start, which shows that none of the three
        // clicks reached the service.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation(service));
        // An empty started-service queue shows that the reverse tile started nothing either.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
