/*
 * Checks a first launch under Robolectric. Game.start() must show a ResourceScreen whose private
 * background, track and fill art fields, read by reflection, are all set. Once the resource check
 * ends, the status must read "Download game resources" with a "Download" action button.
 */
package jade.hosted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wanmei.zhuxian.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsTheSetupScreenWithItsArt() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.start();
        ResourceScreen screen = Game.find(game.get(), ResourceScreen.class);
        assertNotNull(screen);
        for (String art : new String[] {"background", "track", "fill"}) {
            Field field = ResourceScreen.class.getDeclaredField(art);
            field.setAccessible(true);
            assertNotNull(art, field.get(screen));
        }
        // contentEquals is used because getText returns a CharSequence, not a String.
        Game.until("the resource check", () -> "Download game resources".contentEquals(screen.status.getText()));
        assertEquals("Download", screen.action.getText().toString());
        game.destroy();
    }
}
