package nextapp.systempanel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does: the manifest's launcher activity, printing the screen's
 * text and writing a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsHomeWithOverviewAndBar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity home = controller.get();
        // The first load is done when the list's spinner has been replaced.
        Screens.waitForLoad(home, "the process list");
        String text = Screens.text(home);
        File png = Screens.capture(home, "home");
        controller.pause();
        System.out.println("== Home screen ==\n" + text + "== Picture: " + png.getAbsolutePath());
        for (String expected : new String[] {"CPU", "Memory", "Storage", "Refresh", "End all", "Menu"}) {
            assertTrue(expected + " missing from:\n" + text, text.contains(expected));
        }
    }
}
