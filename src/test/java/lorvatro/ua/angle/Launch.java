package lorvatro.ua.angle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the launcher's part under Robolectric, which stands in for the device.
 * It launches the activity that the manifest names for MAIN/LAUNCHER and saves what its window
 * shows to target/main-screen.png. Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Follows whatever the manifest names for MAIN/LAUNCHER. If no such activity exists this
        // is null, and the next line fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through resume and makes it visible, so the decor view has
        // been laid out and has a size.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unlaid window fails here rather than
        // giving an empty picture.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, which is the project root under
        // Maven.
        File screen = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in " + screen.getAbsolutePath());
    }
}
