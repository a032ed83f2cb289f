/*
 * Robolectric tests that start UnityPlayerActivity through Game and drive the resource stage
 * before Unity in three modes: OBB download, archive reads through HostedArchive, and content
 * resolution through HostedContent. A fourth test times the start cover. The file also holds
 * fixtures that ResourceRulesTest and PatchBootTest share: built APKs, seeded data, served files
 * and SHA-256 hex. install swaps the loaded APK path by reflection, and clean() puts it back after
 * each test.
 */
package jade.hosted;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wanmei.zhuxian.UnityPlayerActivity;
import com.wm.shh.zx.PlatformHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The resource jobs before Unity, each from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Chunk size taken from ArchiveStore, so the fixtures follow whatever size it uses.
     */
    static final int C = ArchiveStore.CHUNK_BYTES;
    /** A small main archive (packaged, header-covered and downloaded chunk) and patch archive (one downloaded chunk). */
    static final byte[] MAIN = bytes(2 * C + 1000, 1), PATCH = bytes(700, 2);

    /**
     * The field, the object and the original path saved by install, so clean() can restore them.
     */
    private Field appDir;
    private Object loaded, packaged;

    /** The OBB folder outlives the test, and its partial downloads must not reach another. */
    @After public void clean() throws Exception {
        for (File file : Game.obbDir().listFiles()) file.delete();
        // Restores only when install ran during this test.
        if (appDir != null) appDir.set(loaded, packaged);
    }

    @Test public void obbModeAsksThenDownloadEndsInRetryWhenTheServerLacksTheFiles() throws Exception {
        ActivityController<UnityPlayerActivity> game = Game.start();
        ResourceScreen screen = Game.find(game.get(), ResourceScreen.class);
        Game.until("the prompt", () -> "Download game resources".contentEquals(screen.status.getText()));
        // An earlier start left partial downloads, so the resume needs little free space.
        for (ResourceTransfer.Resource resource : (ResourceTransfer.Resource[]) Game.field(HostedResources.class, null, "RESOURCES")) {
            try (RandomAccessFile part = new RandomAccessFile(new File(game.get().getObbDir(), resource.name + ".part"), "rw")) {
                part.setLength(resource.size - 1);
            }
        }
        // The server lacks the files, so the download ends with Retry and the 404 message.
        screen.action.performClick();
        Game.until("the refusal", () -> "Retry".contentEquals(screen.action.getText()));
        assertEquals("Resources are not ready yet", screen.status.getText().toString());
        assertEquals("Download server returned HTTP 404. Please retry.", screen.detail.getText().toString());
        // The server's log shows that the main OBB was actually requested.
        assertTrue(new String(Files.readAllBytes(new File("target/stand-in.log").toPath()), UTF_8)
                .contains("GET /downloads/resources/2139/main.2139.com.xp101.jdru.obb 404"));
        game.destroy();
    }

    @Test public void archiveModeServesTheEngineFromPackagedHeaderAndDownloadedChunks() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] video = Arrays.copyOfRange(MAIN, 2 * C - 100, 2 * C + 300);
        // Besides the archive, the APK lists chunk 2 as needed at startup and maps intro.mp4 to
        // 400 bytes at 2C-100 of archive 0, crossing from chunk 1 into chunk 2.
        File apk = install(apk(new File(files, "archive.apk"), ZipEntry.STORED, archive(index(),
                "jade-hosted/startup.tsv", "jade-startup-v1\n" + sha(MAIN, 2 * C, MAIN.length) + "\n",
                "jade-hosted/media.tsv", "jade-media-v1\nintro.mp4\t0\t" + (2 * C - 100) + "\t400\t" + sha(video, 0, 400) + "\n")));
        // Only chunk 2 is served; the patch chunk is not.
        File served = serve(Arrays.copyOfRange(MAIN, 2 * C, MAIN.length));
        // The patch chunk is cached from an earlier start, but damaged.
        write(new File(files, "jade-archives-2139/chunks/" + sha(PATCH, 0, 700) + ".data"), bytes(700, 3));
        ActivityController<UnityPlayerActivity> game = Game.start();
        ResourceScreen screen = (ResourceScreen) Game.field(HostedPatch.class, null, "screen");
        Game.until("Unity", () -> Game.player(game.get()) != null);
        assertEquals("Game content · 0 / 0 MB · 100%", screen.detail.getText().toString());
        byte[] read = new byte[20];
        // 20 bytes across the end of packaged chunk 0 and the start of header chunk 1.
        assertEquals(20, HostedArchive.read(0, C - 10, read, 20));
        assertArrayEquals(Arrays.copyOfRange(MAIN, C - 10, C + 10), read);
        String uri = "jar:file://" + apk + "!/assets/Video/intro.mp4";
        // jniCall turns the video's jar URI into a file path whose bytes are the extracted video.
        assertArrayEquals(video, Files.readAllBytes(new File(PlatformHelper.jniCall(uri, uri)).toPath()));
        // The patch chunk's cached copy is damaged and nothing serves it, so this read waits until
        // destroy ends it, and join then returns.
        Thread reader = new Thread(() -> HostedArchive.read(1, 0, new byte[700], 700));
        reader.start();
        Game.until("the waiting overlay", () -> shown(game.get(), "Waiting for the download connection.")
                && shown(game.get(), "Extra content: 58% · retrying"));
        game.destroy();
        reader.join();
        // reads.tsv lists archive, chunk and where each read came from: 0/0 from the APK, 0/1 from
        // the header entry, 0/2 and 1/0 downloaded.
        assertEquals("0\t0\tpackaged\n0\t1\tembedded\n0\t2\tdownloaded\n1\t0\tdownloaded\n",
                new String(Files.readAllBytes(new File(files, "jade-archives-2139/reads.tsv").toPath()), UTF_8));
        served.delete();
    }

    @Test public void contentModeMapsResourceUrlsToTheApkOrAVerifiedDownload() throws Exception {
        byte[] extra = bytes(300, 4);
        install(apk(new File(RuntimeEnvironment.getApplication().getFilesDir(), "content.apk"), ZipEntry.STORED,
                "jade-hosted/content.tsv", "jade-content-v1\nui/a.png\t10\t" + sha(bytes(10, 5), 0, 10) + "\t1\nui/b.png\t300\t"
                        + sha(extra, 0, 300) + "\t0\nui/c.png\t200\t" + sha(bytes(200, 6), 0, 200) + "\t0\n"));
        File served = serve(extra);
        ActivityController<UnityPlayerActivity> game = Game.start();
        Game.until("Unity", () -> Game.player(game.get()) != null);
        assertEquals("jar:file://" + game.get().getPackageCodePath() + "!/assets/ResData/ui/a.png",
                HostedContent.resolve("Assets/ResData/ui/a.png"));
        // A listed but unpackaged entry, even named by an https URL, resolves to a verified
        // downloaded file.
        assertArrayEquals(extra, Files.readAllBytes(new File(HostedContent.resolve("https://cdn/ResData/ui/b.png")).toPath()));
        // Paths outside ResData are returned unchanged.
        assertEquals("Music/theme.ogg", HostedContent.resolve("Music/theme.ogg"));
        try {
            // A ResData path missing from the index throws.
            HostedContent.resolve("Assets/ResData/ui/d.png");
            fail("an unlisted resource resolved");
        } catch (IOException expected) {
        }
        // c.png is not served, so this resolve waits until destroy; the IOException it then throws
        // is expected.
        Thread reader = new Thread(() -> {
            try {
                HostedContent.resolve("Assets/ResData/ui/c.png");
            } catch (IOException closed) {
            }
        });
        reader.start();
        Game.until("the waiting overlay", () -> shown(game.get(), "Waiting for the download connection.")
                && shown(game.get(), "Extra content: 60% · retrying"));
        game.destroy();
        reader.join();
        served.delete();
    }

    @Config(qualifiers = "land")
    @Test public void startCoverLiftsAtTheLoginStoringItsTimeOrAfter90Seconds() throws Exception {
        // Resets ResourceSplash's static entry state, so each launch counts as a fresh start.
        ResourceSplash.restartEntry();
        ActivityController<UnityPlayerActivity> game = Game.launched();
        ResourceSplash cover = Game.find(game.get(), ResourceSplash.class);
        // 2000 ms of frames before the login, then 2500 more, after which the cover has left the
        // window.
        frames(game.get(), 0, 2000);
        ResourceSplash.loginReached();
        frames(game.get(), 2500, 100);
        assertNull(cover.getParent());
        long measured = game.get().getSharedPreferences("jade.start", Context.MODE_PRIVATE).getLong("loginMillis", 0);
        // The stored login time is the 2000 ms before loginReached, within 100 ms.
        assertEquals(2000, measured, 100);
        game.destroy();

        // The next start runs its bar against the measured time (at least 4 s): 47 % after 2 s.
        ResourceSplash.restartEntry();
        game = Game.launched();
        cover = Game.find(game.get(), ResourceSplash.class);
        frames(game.get(), 0, 2000);
        // 86 s pass without frames, yet progress still shows the 2 s value (470 ± 10), so the bar
        // moves only when a frame is drawn.
        frames(game.get(), 0, 86000);
        assertEquals(470, (int) Game.field(ResourceScreen.class, cover, "progress"), 10);
        // 2 + 86 + 1.5 s is 89.5 s, still short of 90 s, so the cover stays.
        frames(game.get(), 1500, 0);
        assertTrue(cover.isAttachedToWindow());
        // The further 1.5 s passes 90 s and the cover lifts; with no login this start, the stored
        // time is unchanged.
        frames(game.get(), 1500, 100);
        assertNull(cover.getParent());
        assertEquals(measured, game.get().getSharedPreferences("jade.start", Context.MODE_PRIVATE).getLong("loginMillis", 0));
        game.destroy();
        ResourceSplash.restartEntry();
    }

    /**
     * Robolectric draws no frames: the test draws the window every 250 ms of the looper clock for
     * the given time, then lets the clock run on without frames.
     */
    private static void frames(Activity activity, long drawn, long idle) {
        View window = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size, so a full window draw fits it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long at = 0; at <= drawn; at += 250) {
            // The first draw happens at time 0 without advancing the clock, so drawn = 2000 gives
            // 9 draws at 0, 250, …, 2000 ms.
            if (at > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            window.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idle));
    }

    /** Points the app at another package file, as a device does after installing that APK variant. */
    File install(File apk) throws Exception {
        Object base = RuntimeEnvironment.getApplication().getBaseContext();
        // Reaches the base context's mPackageInfo and its mAppDir, and keeps the original value
        // for clean().
        loaded = PatchBoot.field(base.getClass(), "mPackageInfo").get(base);
        appDir = PatchBoot.field(loaded.getClass(), "mAppDir");
        packaged = appDir.get(loaded);
        appDir.set(loaded, apk.getPath());
        return apk;
    }

    /** The archive index of MAIN and PATCH. */
    static String index() throws Exception {
        // Two A lines name archives 0 and 1 with their sizes. C lines give archive, chunk, size,
        // digest and a source code matching reads.tsv: 0 for the chunk in the APK, -2 for chunk 1
        // covered by the R range, -1 for downloaded chunks.
        return "jade-archive-v2\nA\t0\tmain.2139.com.xp101.jdru.obb\t" + MAIN.length
                + "\nA\t1\tpatch.2139.com.xp101.jdru.obb\t700\n"
                + "C\t0\t0\t" + C + "\t" + sha(MAIN, 0, C) + "\t0\n"
                + "C\t0\t1\t" + C + "\t" + sha(MAIN, C, 2 * C) + "\t-2\n"
                + "C\t0\t2\t1000\t" + sha(MAIN, 2 * C, MAIN.length) + "\t-1\n"
                + "C\t1\t0\t700\t" + sha(PATCH, 0, 700) + "\t-1\n"
                + "R\t0\t" + C + "\t" + C + "\t0\n";
    }

    /** The APK entries for an archive index: the index, the packaged chunk and headers, and more. */
    static Object[] archive(String index, Object... more) throws Exception {
        // The first six slots hold the index, chunk 0 stored under its digest, and the header
        // range bytes as headers-0; copyOf pads the array to fit the extra pairs.
        Object[] entries = Arrays.copyOf(new Object[] {"jade-hosted/archive.tsv", index,
                "jade-hosted/chunks/" + sha(MAIN, 0, C), Arrays.copyOfRange(MAIN, 0, C),
                "jade-hosted/headers-0", Arrays.copyOfRange(MAIN, C, 2 * C)}, 6 + more.length);
        System.arraycopy(more, 0, entries, 6, more.length);
        return entries;
    }

    /** target/app.apk with the named entries (text or bytes) added, STORED or compressed. */
    static File apk(File file, int method, Object... entries) throws IOException {
        try (ZipFile base = new ZipFile("target/app.apk");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Copies every entry of target/app.apk as STORED, then adds the given name/content
            // pairs with the chosen method.
            for (ZipEntry entry : Collections.list(base.entries())) {
                put(out, entry.getName(), base.getInputStream(entry).readAllBytes(), ZipEntry.STORED);
            }
            for (int i = 0; i < entries.length; i += 2) {
                put(out, (String) entries[i], entries[i + 1] instanceof String
                        ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1], method);
            }
        }
        return file;
    }

    private static void put(ZipOutputStream out, String name, byte[] data, int method) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(method);
        // A STORED entry needs size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream throws a ZipException.
        if (method == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    /** Puts data on the stand-in at /downloads/content/2139/<sha256>.data. */
    static File serve(byte[] data) throws Exception {
        // Files are served by their digest, so content and archive chunks are found by SHA-256.
        return write(new File(StandInProcess.DATA, "downloads/content/2139/" + sha(data, 0, data.length) + ".data"), data);
    }

    static File write(File file, byte[] data) throws IOException {
        // Creates any missing parent folders first, so nested chunk and download paths can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        // A fixed seed gives the same bytes on every run, so digests and fixtures agree.
        new Random(seed).nextBytes(data);
        return data;
    }

    static String sha(byte[] data, int from, int to) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Hashes data[from, to), with to exclusive.
        digest.update(data, from, to - from);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all.
        for (byte one : digest.digest()) hex.append(String.format("%02x", one));
        return hex.toString();
    }

    /** Whether a shown text in the activity's window starts with the given text. */
    private static boolean shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static boolean shown(View view, String text) {
        // Hidden views and their subtrees are skipped; the search is depth-first and stops at the
        // first match.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shown(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
