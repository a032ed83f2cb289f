package jade.hosted;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.wanmei.zhuxian.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the launcher activity the way a device does, and waits on the UI thread's work. */
public final class Game {
    private Game() {
    }

    /** Runs the UI thread's queue until done holds, for up to 20 s. */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's OBB folder, which Robolectric leaves out. */
    static File obbDir() {
        Application app = RuntimeEnvironment.getApplication();
        File obb = new File(ShadowEnvironment.addExternalDir("device"), "Android/obb/" + app.getPackageName());
        obb.mkdirs();
        return obb;
    }

    /** Creates and resumes UnityPlayerActivity. */
    public static ActivityController<UnityPlayerActivity> start() {
        obbDir();
        UnityPlayer.messages.clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Starts with the OBB files an earlier start installed and verified, and waits for Unity. */
    static ActivityController<UnityPlayerActivity> launched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File obb = obbDir();
        File state = new File(app.getApplicationInfo().dataDir, "no_backup");
        state.mkdirs();
        Field field = HostedResources.class.getDeclaredField("RESOURCES");
        field.setAccessible(true);
        for (ResourceTransfer.Resource resource : (ResourceTransfer.Resource[]) field.get(null)) {
            File file = new File(obb, resource.name);
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                sparse.setLength(resource.size);
            }
            try (FileOutputStream marker = new FileOutputStream(new File(state, resource.name + ".verified"))) {
                marker.write((resource.sha256 + ':' + file.length() + ':' + file.lastModified()).getBytes("UTF-8"));
            }
        }
        ActivityController<UnityPlayerActivity> game = start();
        until("Unity", () -> player(game.get()) != null);
        // The folder outlives the test: a later start must not find unverified files to hash.
        for (File file : obb.listFiles()) file.delete();
        return game;
    }

    /** Launches, reaches the game's login and signs in as a new guest through the login screen. */
    static ActivityController<UnityPlayerActivity> signedIn() throws Exception {
        ActivityController<UnityPlayerActivity> game = launched();
        HostedLogin.login(game.get());
        until("the login screen", () -> field(HostedLogin.class, null, "screen") != null);
        ((View) field(HostedLoginScreen.class, field(HostedLogin.class, null, "screen"), "guest")).performClick();
        until("the sign-in", () -> message("OnLoginSuccess") != null);
        return game;
    }

    /** Ends this start and starts again: the game's login signs in from the saved login, no screen shown. */
    static ActivityController<UnityPlayerActivity> restarted(ActivityController<UnityPlayerActivity> game) throws Exception {
        game.destroy();
        ActivityController<UnityPlayerActivity> next = launched();
        HostedLogin.login(next.get());
        until("the saved sign-in", () -> {
            assertNull(field(HostedLogin.class, null, "screen"));
            return message("OnLoginSuccess") != null;
        });
        return next;
    }

    /** A private field's value, for what the program keeps to itself. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static View player(UnityPlayerActivity activity) {
        try {
            Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            return (View) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last message the game received through the named method, or null. */
    static String message(String method) {
        synchronized (UnityPlayer.messages) {
            for (int index = UnityPlayer.messages.size() - 1; index >= 0; index--) {
                if (UnityPlayer.messages.get(index)[1].equals(method)) return UnityPlayer.messages.get(index)[2];
            }
        }
        return null;
    }

    /** The first view of the given type in the activity's window, or null. */
    static <T extends View> T find(android.app.Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
