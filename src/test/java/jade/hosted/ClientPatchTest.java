/*
 * Runs an archive-mode start under Robolectric with a signed client patch. It builds an APK
 * variant holding tables and a native library, points the loaded package at that variant, serves
 * the patch's downloads from the content folder, and launches the game. The launch must install
 * the patch, lay its table over ResData, and count the start until the login; because the patched
 * code never loads, the patch is then marked broken. Later launches check that without a manifest
 * the APK tables come back, and that a manifest signed with another key or made for another build
 * is refused. The static key, signing and certificate helpers are shared with
 * ClientPatchRulesTest.
 */
package jade.hosted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Log;

import com.wanmei.zhuxian.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The signed client patch of an archive-mode start, from the resource check to the login. */
@RunWith(RobolectricTestRunner.class)
public class ClientPatchTest {
    /**
     * These two locations stand in for what the patch server publishes: the manifest and the
     * content named by hash.
     */
    static final File PATCH = new File(StandInProcess.DATA, "downloads/patch/2139/6.patch");
    static final File CONTENT = new File(StandInProcess.DATA, "downloads/content/2139");

    @Test public void signedPatchLaysItsTablesOverTheApkAndGoesOffWhenItsGameCodeNeverLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyPair signer = keys(), other = keys();
        // The package signer is a certificate of signer's key; a manifest signed with other is
        // later refused against it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(certificate(signer)) };
        byte[] apkCode = new byte[ClientPatch.CHUNK + 10];
        new Random(11).nextBytes(apkCode);
        byte[] code = apkCode.clone();
        code[ClientPatch.CHUNK + 3] ^= 1;   // the patch changes the second block only
        byte[] table = "patch items\n".getBytes("UTF-8"), chunk = { 1, 2, 3 };
        byte[] tail = Arrays.copyOfRange(code, ClientPatch.CHUNK, code.length);
        File apk = new File(app.getCacheDir(), "archive.apk");
        variant(apk, "assets/ResData/EN/Table/Items.txt", "apk items\n".getBytes("UTF-8"),
                "assets/ResData/RU/Table/Names.txt", "apk names\n".getBytes("UTF-8"),
                "lib/arm64-v8a/libil2cpp.so", apkCode);
        // The loaded package's APK path is pointed at the variant so the start reads its entries,
        // and finally restores it.
        Object loaded = PatchBoot.field(app.getBaseContext().getClass(), "mPackageInfo").get(app.getBaseContext());
        Field appDir = PatchBoot.field(loaded.getClass(), "mAppDir");
        Object original = appDir.get(loaded);
        appDir.set(loaded, apk.getPath());
        String sha = sha(code);
        File root = new File(app.getFilesDir(), "jade-patch"), data = app.getExternalFilesDir(null);
        File items = new File(data, "ResData/EN/Table/Items.txt");
        try {
            serve(tail);   // the first block is the APK's own, so the stand-in does not have it
            serve(table);
            serve(chunk);
            // The P line gives patch 7 for build 6; the records are the library with both blocks,
            // one table and one archive chunk, as the log line below counts them.
            publish(signer, "P\t7\t6\tjob patch\nF\t" + ClientPatch.NATIVE + "\t" + code.length + "\t" + sha
                    + "\nB\t0\t" + ClientPatch.CHUNK + "\t" + sha(Arrays.copyOf(code, ClientPatch.CHUNK))
                    + "\nB\t1\t10\t" + sha(tail) + "\nT\tEN/Table/Items.txt\t" + table.length + "\t" + sha(table)
                    + "\nC\t0\t0\t3\t" + sha(chunk) + "\n");
            ActivityController<UnityPlayerActivity> game = launch();
            assertTrue(logged("Client patch 7 active for build 6: game code, 1 tables, 1 archive chunks (job patch)"));
            // The patched library is stored under its own hash in the native folder.
            assertArrayEquals(code, Files.readAllBytes(new File(root, "native/" + sha + ".so").toPath()));
            assertTrue(new File(root, HostedPatch.ACTIVE).isFile());
            // Items.txt comes from the patch, Names.txt keeps the APK's copy, and the resource
            // version names build 6.
            assertEquals("patch items\n", text(items));
            assertEquals("apk names\n", text(new File(data, "ResData/RU/Table/Names.txt")));
            assertEquals("6\n", text(new File(data, "ResVersion.txt")));
            assertTrue(logged("Client patch 7: Unity starts; the start counts until the login"));
            HostedLogin.login(game.get());
            // After the login the patched code has not been loaded, so the patch is switched off
            // from the next start.
            Game.until("the patch settled", () -> logged("Patched game code was not loaded (0 dlopen sites); patch 7 off from the next start"));
            Game.until("the login screen", () -> Game.field(HostedLogin.class, null, "screen") != null);
            ((HostedLoginScreen) Game.field(HostedLogin.class, null, "screen")).dismiss();
            Game.until("the login screen gone", () -> Game.field(HostedLogin.class, null, "screen") == null);
            // The guard keeps patch 7 as broken on disk.
            assertTrue(new PatchBoot.Guard(root).broken(7));
            game.destroy();

            // Without the manifest, the next launch clears the active marker and restores the
            // APK's table.
            assertTrue(PATCH.delete());
            launch().destroy();
            assertTrue(logged("No client patch for build 6"));
            assertFalse(new File(root, HostedPatch.ACTIVE).exists());
            assertEquals("apk items\n", text(items));

            // This manifest is signed with a key that does not match the package signer.
            publish(other, "P\t8\t6\tother key\nT\tEN/Table/Items.txt\t" + table.length + "\t" + sha(table) + "\n");
            launch().destroy();
            assertEquals("Client patch signature does not match", refusal());
            // This one has the right key, but its P line names build 7.
            publish(signer, "P\t9\t7\tother build\nT\tEN/Table/Items.txt\t" + table.length + "\t" + sha(table) + "\n");
            launch().destroy();
            assertEquals("Client patch is for build 7, this APK is build 6", refusal());
            assertTrue(logged("No usable client patch for build 6"));
            assertEquals("apk items\n", text(items));
        } finally {
            // Static state, the APK path and the served files are restored even when an assertion
            // fails.
            fresh();
            appDir.set(loaded, original);
            PATCH.delete();
            for (byte[] served : new byte[][] { tail, table, chunk }) new File(CONTENT, sha(served) + ".data").delete();
        }
    }

    /** A new process: the patch is prepared again and its start counted anew. */
    private static void fresh() throws Exception {
        // prepared goes back to false and current and start to null, as they would be in a new
        // process, so each launch prepares the patch again.
        for (String name : new String[] { "prepared", "current", "start" })
            PatchBoot.field(HostedPatch.class, name).set(null, name.equals("prepared") ? Boolean.FALSE : null);
        ShadowLog.clear();
    }

    private static ActivityController<UnityPlayerActivity> launch() throws Exception {
        fresh();
        ActivityController<UnityPlayerActivity> game = Game.start();
        // Waits until the Unity player exists, by which point the patch steps of the start have
        // run.
        Game.until("Unity", () -> Game.player(game.get()) != null);
        return game;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JadePatch")) if (item.msg.equals(message)) return true;
        return false;
    }

    private static String refusal() {
        // Returns the message of the exception logged with the error "Server patch refused", or
        // null if there was none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JadePatch"))
            if (item.type == Log.ERROR && item.msg.equals("Server patch refused")) return item.throwable.getMessage();
        return null;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String sha(byte[] data) {
        return ClientPatch.sha256(data, data.length);
    }

    private static void serve(byte[] data) throws Exception {
        CONTENT.mkdirs();
        Files.write(new File(CONTENT, sha(data) + ".data").toPath(), data);
    }

    /** The manifest as the patch server publishes it, signed the way ClientPatch verifies it. */
    private static void publish(KeyPair key, String records) throws Exception {
        // The manifest is the header and the records, followed by an S line holding the hex
        // signature over exactly those bytes.
        byte[] payload = (ClientPatch.HEADER + "\n" + records).getBytes("UTF-8");
        PATCH.getParentFile().mkdirs();
        Files.write(PATCH.toPath(), (new String(payload, "UTF-8") + "S\t" + ClientPatch.hex(sign(key, payload)) + "\n").getBytes("UTF-8"));
    }

    static KeyPair keys() throws Exception {
        // A 256-bit EC key pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static byte[] sign(KeyPair key, byte[] data) throws Exception {
        // Signs with SHA256withECDSA over the given bytes.
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    /** A self-signed X.509 v1 certificate of the key, as the APK's signer carries it. */
    static byte[] certificate(KeyPair key) throws Exception {
        byte[] algorithm = der(0x30, ClientPatch.hex("06082a8648ce3d040302"));
        byte[] name = der(0x30, der(0x31, der(0x30, ClientPatch.hex("0603550403"), der(0x0c, "jade".getBytes("UTF-8")))));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes("UTF-8")), der(0x17, "491231235959Z".getBytes("UTF-8")));
        // The body is a DER SEQUENCE of a fixed first field, the algorithm, the same name as
        // issuer and subject, the validity, and the key's encoded public key.
        byte[] body = der(0x30, ClientPatch.hex("020101"), algorithm, name, validity, name, key.getPublic().getEncoded());
        // The certificate is the body, the algorithm, and a BIT STRING whose leading zero byte
        // counts the unused bits, followed by the key's own signature of the body.
        return der(0x30, body, algorithm, der(0x03, new byte[1], sign(key, body)));
    }

    /**
     * Encodes a DER element: the tag, a definite length, then the concatenated parts.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        out.write(tag);
        // Lengths up to 127 take one byte. Up to 255 they take 0x81 and one byte, for example 200
        // becomes 81 C8; above that they take 0x82 and two bytes, for example 300 becomes 82 01
        // 2C, since write keeps only the low byte.
        if (length > 255) out.write(0x82);
        else if (length > 127) out.write(0x81);
        if (length > 255) out.write(length >> 8);
        out.write(length);
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    /** The app's APK in archive mode, with the given extra entries. */
    private static void variant(File target, Object... entries) throws Exception {
        // Copies every entry of the built APK, then appends the given entries and an archive.tsv.
        try (ZipFile app = new ZipFile("target/app.apk");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (Enumeration<? extends ZipEntry> all = app.entries(); all.hasMoreElements();) {
                ZipEntry entry = all.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(app.getInputStream(entry).readAllBytes());
            }
            // archive.tsv lists two archives and one chunk record for each, which puts the variant
            // in archive mode.
            String chunk = "\t0\t1\t" + "0".repeat(64) + "\t-1\n";
            Object[] all = Arrays.copyOf(entries, entries.length + 2);
            all[entries.length] = "jade-hosted/archive.tsv";
            all[entries.length + 1] = ("jade-archive-v2\nA\t0\tmain.2139.com.xp101.jdru.obb\t1\n"
                    + "A\t1\tpatch.2139.com.xp101.jdru.obb\t1\nC\t0" + chunk + "C\t1" + chunk).getBytes("UTF-8");
            // The extra entries are given as pairs of a name followed by its bytes.
            for (int i = 0; i < all.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) all[i]));
                out.write((byte[]) all[i + 1]);
            }
        }
    }
}
