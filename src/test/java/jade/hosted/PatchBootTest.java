/*
 * Exercises PatchBoot, which HostedApplication.attachBaseContext runs at each app start. It reads
 * a boot plan saved under files/jade-patch, keeps the APK's code unless the plan was made for this
 * APK and its dex files are written and stamped, and uses a Guard that turns a patch off after
 * failed starts. Each start's outcome is read from its last JadePatch log line. The plan tests
 * write boot files directly to show which contents plan() refuses.
 */
package jade.hosted;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

/** The Java patch boot at each app start, and the plan and guard it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PatchBootTest {
    /**
     * DEX is a 7-character text whose SHA-256 is SHA; OTHER is a second digest for a two-file
     * plan.
     */
    private static final String DEX = "dex\n035", SHA = sha(DEX), OTHER = sha("other");

    @Test public void appStartKeepsTheApkCodeUnlessAVerifiedPatchForThisApkLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "jade-patch");
        root.mkdirs();
        String installed = app.getApplicationInfo().sourceDir;
        // The APK carries Java code, as a device's does.
        File apk = ResourcesTest.apk(new File(app.getFilesDir(), "code.apk"), ZipEntry.STORED, "classes.dex", DEX);
        // Points sourceDir at the built APK; the finally block restores the installed path for
        // other tests.
        app.getApplicationInfo().sourceDir = apk.getPath();
        try {
            assertEquals("Start: no Java patch", start(app));
            // One dex entry with no file yet, the length of DEX and its digest.
            List<PatchBoot.Dex> dex = Collections.singletonList(new PatchBoot.Dex(null, DEX.length(), SHA));
            // The base "1:0/7" does not match this APK, so the start keeps the APK code and drops
            // the plan, which is why plan() is null afterwards.
            PatchBoot.save(root, 4, "1:0/7", dex);
            assertEquals("Start: patch 4 is for another APK; APK Java (the resource check installs this APK's patch)", start(app));
            assertNull(PatchBoot.plan(root));
            // PatchBoot.base(apk) ties the plan to this APK, but its dex file is not written yet,
            // so the start reports it incomplete.
            PatchBoot.save(root, 5, PatchBoot.base(apk), dex);
            assertEquals("Start: patch 5 incomplete; the resource check repairs it", start(app));
            File code = PatchBoot.plan(root).dex.get(0).file;
            ResourcesTest.write(code, DEX.getBytes(UTF_8));
            // Writing the file and stamping it completes the patch, so the next start tries to
            // load it.
            PatchBoot.stamp(code, SHA);
            // Dex loading needs Android's runtime: here, as with a patch that cannot load, it fails.
            assertEquals("Start with the APK's Java code: Patch 5 Java code not loaded; off from the next start", start(app));
            // After the failed load, the Guard has marked patch 5 off, so this start does not try
            // it again.
            assertEquals("Start: patch 5 is off on this device", start(app));
            // No patch booted, so the booted id stays 0.
            assertEquals(0, PatchBoot.bootedId());
        } finally {
            app.getApplicationInfo().sourceDir = installed;
        }
    }

    /** Runs the app's start on its base context and returns what it logged. */
    private static String start(Application app) {
        // Calls attachBaseContext on a new HostedApplication with the app's base context, as at a
        // real start.
        new HostedApplication().attachBaseContext(app.getBaseContext());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JadePatch");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        // For example "Start: no Java patch" when no throwable was logged, otherwise the message
        // followed by ": " and the throwable's message.
        return last.msg + (last.throwable == null ? "" : ": " + last.throwable.getMessage());
    }

    @Test public void planReadsOnlyWellFormedListsAndStampsTieTheFile() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jade-patch");
        root.mkdirs();
        assertNull(PatchBoot.plan(root));
        // Two entries of 3 and 5 bytes; each file's path is dex/<sha>.dex under the root, and
        // key() joins the digests in list order with a comma.
        PatchBoot.save(root, 7, "12:ab/3", Arrays.asList(new PatchBoot.Dex(null, 3, SHA), new PatchBoot.Dex(null, 5, OTHER)));
        PatchBoot.Plan plan = PatchBoot.plan(root);
        assertEquals(7, plan.id);
        assertEquals("12:ab/3", plan.base);
        assertEquals(new File(root, "dex/" + OTHER + ".dex").getCanonicalFile(), plan.dex.get(1).file);
        assertEquals(SHA + "," + OTHER, plan.key());
        // A well-formed boot file: a version line, then tab-separated id, base and dex lines.
        String good = "jade-patch-boot-v2\nid\t7\nbase\t12:ab/3\ndex\t3\t" + SHA + "\n";
        // Each bad variant changes one thing: the old version, id 0, a base without its ":" and
        // "/" parts, a zero size, a digest turned into a "../" path, or no dex lines at all;
        // plan() must throw on every one.
        for (String bad : new String[] {good.replace("-v2", "-v1"), good.replace("id\t7", "id\t0"),
                good.replace("12:ab/3", "12"), good.replace("\t3\t", "\t0\t"), good.replace(SHA, "../" + SHA.substring(3)),
                good.substring(0, good.indexOf("dex")) + "\n"}) {
            // Writes over PatchBoot.BOOT directly, bypassing save.
            PatchBoot.write(new File(root, PatchBoot.BOOT), bad);
            try {
                PatchBoot.plan(root);
                fail("accepted:\n" + bad);
            } catch (IOException expected) {
            }
        }
        File code = plan.dex.get(0).file;
        ResourcesTest.write(code, "abc".getBytes(UTF_8));
        PatchBoot.stamp(code, SHA);
        // A stamp holds only for the stamped size and digest.
        assertTrue(PatchBoot.stamped(code, 3, SHA));
        assertFalse(PatchBoot.stamped(code, 3, OTHER));
        // The stamp also depends on the file's modification time: moving it back 2000 ms makes
        // stamped() false.
        assertTrue(code.setLastModified(code.lastModified() - 2000));
        assertFalse(PatchBoot.stamped(code, 3, SHA));
    }

    @Test public void guardTurnsAPatchOffForGoodAfterThreeCountedStartsWithoutALogin() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jade-patch");
        root.mkdirs();
        PatchBoot.Guard guard = new PatchBoot.Guard(root);
        guard.starting(7);
        guard.starting(7);
        // reached and release each clear the starts counted so far for that id.
        guard.reached(7);
        guard.starting(7);
        guard.starting(7);
        guard.release(7);
        guard.starting(7);
        guard.starting(8);
        // Patch 7 is not yet broken here.
        assertFalse(guard.broken(7));
        guard.starting(7);
        guard.starting(7);
        guard.starting(7);
        // Three more starts of 7 without a login mark it broken.
        assertTrue(guard.broken(7));
        guard.reached(7);
        // Once broken, a later login does not undo it.
        assertTrue(guard.broken(7));
        assertFalse(guard.broken(9));
        // fail marks an id broken at once, without counting starts.
        guard.fail(9);
        assertTrue(guard.broken(9));
        assertEquals("7,9", guard.brokenIds());
    }

    private static String sha(String text) {
        try {
            byte[] data = text.getBytes(UTF_8);
            return ResourcesTest.sha(data, 0, data.length);
        } catch (Exception e) {
            // Rethrown unchecked so that sha can be used in the static field initializer.
            throw new AssertionError(e);
        }
    }
}
