/*
 * Checks the client patch rules without a device: manifest parsing and signature checks, building
 * the patched native library from APK blocks plus downloaded ones, the ledger that lets table
 * overlays be removed, the start pauses of Placement, the start counting of Start with
 * PatchBoot.Guard, and ImpactLocalization's copying of APK tables. The fixture is a random APK
 * library of CHUNK + 5 bytes and a patched copy that differs in one byte of its second block. A
 * map keyed by SHA-256 hex stands for the download server, and install records each hash it
 * fetches so tests can see what was downloaded. Manifests are written as text records and signed
 * with an EC key from ClientPatchTest.
 */
package jade.hosted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the client patch rests on: its records, its install, its tables and start counts. */
public class ClientPatchRulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    private static final int CHUNK = ClientPatch.CHUNK;
    private final KeyPair key;
    /**
     * code differs from apk only at byte CHUNK, so block 0 equals the APK's own and only block 1,
     * which is 5 bytes, has to be downloaded.
     */
    private final byte[] apk = new byte[CHUNK + 5], code, table = "patched\n".getBytes(), chunk = { 9, 8 };
    private final Map<String, byte[]> server = new HashMap<>();
    private final List<String> fetched = new ArrayList<>();

    public ClientPatchRulesTest() throws Exception {
        key = ClientPatchTest.keys();
        new java.util.Random(3).nextBytes(apk);
        code = apk.clone();
        code[CHUNK] ^= 1;
        // The server holds block 1 of the patched code, the table and the chunk, but not block 0,
        // which install must take from the APK.
        for (byte[] data : new byte[][] { Arrays.copyOfRange(code, CHUNK, code.length), table, chunk }) server.put(sha(data), data);
    }

    @Test public void parseReadsTheSignedRecordsAndRefusesWhatBreaksThem() throws Exception {
        ClientPatch.Manifest manifest = parse(records());
        // The id 5, the description and build 6 come from the P line that sign() puts before the
        // records.
        assertEquals(5, manifest.id);
        assertEquals("rules", manifest.description);
        assertEquals(code.length, manifest.nativeLibrary.size);
        // CHUNK + 5 bytes split into one full block and one of 5 bytes.
        assertEquals(2, manifest.nativeLibrary.blocks.length);
        assertEquals(5, manifest.nativeLibrary.blocks[1].size);
        assertEquals("EN/Table/Items.txt", manifest.tables.get(0).path);
        // In "C\t1\t4\t2\t<sha>", the 1 and 4 are the archive and index; the 2 matches the chunk's
        // two bytes.
        assertEquals(1, manifest.chunks.get(0).archive);
        assertEquals(4, manifest.chunks.get(0).index);
        // No dex records are given, so the dex key is empty.
        assertEquals("", manifest.dexKey());

        String b0 = "B\t0\t" + CHUNK + "\t" + sha(Arrays.copyOf(code, CHUNK)) + "\n", b1 = "B\t1\t5\t" + sha(code, CHUNK) + "\n";
        String f = "F\t" + ClientPatch.NATIVE + "\t" + code.length + "\t" + sha(code) + "\n";
        String t = "T\tEN/Table/Items.txt\t8\t" + sha(table) + "\n", c = "C\t1\t4\t2\t" + sha(chunk) + "\n";
        // Blocks listed 1 then 0 are refused.
        refused(f + b1 + b0, "Patched file blocks out of order");
        // Only block 0 is followed by another record, so the library's blocks are incomplete.
        refused(f + b0 + t, "Incomplete blocks of " + ClientPatch.NATIVE);
        // A path with a ".." segment is refused as a table record.
        refused(t + "T\tEN/Table/../Items.txt\t8\t" + sha(table) + "\n", "Invalid patched table record");
        // The same archive chunk given twice is refused.
        refused(c + c, "Duplicate patched archive chunk");
        // A metadata file without the native library record is refused.
        refused("F\t" + ClientPatch.METADATA + "\t5\t" + sha(code) + "\nB\t0\t5\t" + sha(code) + "\n", "Patched metadata without its game code");
        // A single classes2.dex counts as an incomplete set of dex files.
        refused("F\tclasses2.dex\t5\t" + sha(code) + "\nB\t0\t5\t" + sha(code) + "\n", "Patched dex files incomplete");
        // A manifest with only its P line and no records is refused.
        refused("", "Empty client patch");
        byte[] tampered = sign(records());
        // One bit flipped inside the signed text must break the signature check.
        tampered[30] ^= 1;
        try {
            ClientPatch.parse(tampered, 6, key.getPublic());
            fail("tampered manifest taken");
        } catch (IOException expected) {
            assertEquals("Client patch signature does not match", expected.getMessage());
        }
    }

    @Test public void installBuildsFromApkBlocksPlusDownloadedOnesOnlyOnce() throws Exception {
        File storage = temporary.newFolder("jade-patch");
        // A file already in the native folder that the manifest does not name must be removed by
        // install.
        File stale = new File(storage, "native/stale.so");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        ClientPatch.Manifest manifest = parse(records());
        ClientPatch.Applied applied = install(manifest, storage);
        // The fetch order is block 1, then the table, then the chunk; block 0 is absent because it
        // came from the APK.
        assertEquals(Arrays.asList(sha(code, CHUNK), sha(table), sha(chunk)), fetched);
        assertArrayEquals(code, Files.readAllBytes(applied.nativeLibrary.toPath()));
        // stamped confirms the marker that records the library's size and hash.
        assertTrue(PatchBoot.stamped(applied.nativeLibrary, code.length, sha(code)));
        assertArrayEquals(table, Files.readAllBytes(applied.tables.get("EN/Table/Items.txt").toPath()));
        assertTrue(new File(applied.chunkFolder, sha(chunk) + ".data").isFile());
        assertFalse(stale.exists());
        // The staging folder for downloaded blocks is empty once the library is assembled.
        assertEquals(0, new File(storage, "blocks").list().length);

        fetched.clear();
        install(manifest, storage);
        // A second install of the same manifest finds everything in place and downloads nothing.
        assertEquals(Collections.emptyList(), fetched);

        // A downloaded block that is not the one the manifest names leaves the patched file as it was.
        new File(applied.nativeLibrary.getPath() + ".ok").delete();
        server.put(sha(code, CHUNK), new byte[5]);
        try {
            install(manifest, storage);
            fail("wrong block taken");
        } catch (IOException expected) {
            assertEquals("Block checksum failed: " + ClientPatch.NATIVE, expected.getMessage());
        }
        assertArrayEquals(code, Files.readAllBytes(applied.nativeLibrary.toPath()));
    }

    @Test public void tablesLedgerRemovesOnlyWhatThePatchWrote() throws Exception {
        File storage = temporary.newFolder("jade-patch"), folder = temporary.newFolder("ResData");
        ClientPatch.Applied applied = install(parse(records()), storage);
        File items = new File(folder, "EN/Table/Items.txt"), names = new File(folder, "RU/Table/Names.txt");
        names.getParentFile().mkdirs();
        Files.write(names.toPath(), "apk\n".getBytes());
        // The written set names the tables the APK copy wrote this start; here it is Names.txt, so
        // only Items.txt comes from the patch.
        ClientPatch.installTables(applied, folder, Collections.singleton("RU/Table/Names.txt"));
        assertArrayEquals(table, Files.readAllBytes(items.toPath()));
        File ledger = new File(folder, ".jade-patch-tables");
        // The ledger lists only the paths the patch wrote, not the APK's Names.txt.
        assertEquals("EN/Table/Items.txt\n", new String(Files.readAllBytes(ledger.toPath())));

        // The APK's copy written over the patch's table stays when the patch is gone.
        ClientPatch.installTables(null, folder, Collections.singleton("EN/Table/Items.txt"));
        // With no patch, Items.txt is in the written set because the APK copy overwrote it; the
        // file stays and only the ledger goes.
        assertTrue(items.exists());
        assertFalse(ledger.exists());
        ClientPatch.installTables(applied, folder, Collections.<String>emptySet());
        ClientPatch.installTables(null, folder, Collections.<String>emptySet());
        // This time no APK copy overwrote Items.txt, so a run without the patch removes it as
        // listed in the ledger, while Names.txt, never listed, remains.
        assertFalse(items.exists());
        assertTrue(names.exists());

        Files.write(applied.tables.get("EN/Table/Items.txt").toPath(), "damaged\n".getBytes());
        try {
            ClientPatch.installTables(applied, folder, Collections.<String>emptySet());
            fail("damaged table taken");
        } catch (IOException expected) {
            assertEquals("Patched table checksum failed: EN/Table/Items.txt", expected.getMessage());
        }
        // The failed install leaves no table in place, but the ledger already names the path.
        assertFalse(items.exists());
        assertEquals("EN/Table/Items.txt\n", new String(Files.readAllBytes(ledger.toPath())));
    }

    @Test public void placementPausesAfterFailedStartsAndDoublesThePause() throws Exception {
        File file = new File(temporary.getRoot(), "placement");
        ClientPatch.Placement placement = new ClientPatch.Placement(file);
        StringBuilder starts = new StringBuilder();
        // Three starts are allowed, then three are paused; after three more allowed starts the
        // pause doubles to six, and then a start is allowed again.
        for (int i = 0; i < 16; i++) starts.append(placement.begin(true) ? 'T' : 'F');
        assertEquals("TTTFFFTTTFFFFFFT", starts.toString());
        placement.reached();
        // reached() resets all three stored fields to zero.
        assertEquals("0\t0\t0", new String(Files.readAllBytes(file.toPath())));
        ClientPatch.Placement automatic = new ClientPatch.Placement(file);
        // With false, begin allowed four starts in a row without a pause.
        for (int i = 0; i < 4; i++) assertTrue(automatic.begin(false));
        Files.write(file.toPath(), "3\t0\t30\n".getBytes());
        // State is read from the file on each begin, so a file written outside this object takes
        // effect on the next call.
        assertFalse(automatic.begin(true));
        assertEquals(47, automatic.paused());
        Files.write(file.toPath(), "x".getBytes());
        // Content that cannot be read as state does not pause the start.
        assertTrue(automatic.begin(true));
    }

    @Test public void startCountsOnceAndSettlesAtTheLogin() throws Exception {
        File root = temporary.getRoot(), attempts = new File(root, "attempts");
        PatchBoot.Guard guard = new PatchBoot.Guard(root);
        ClientPatch.Start start = new ClientPatch.Start(guard);
        // Before guard.starting marks a patch, neither step counts.
        assertFalse(start.resourceCheck(0));
        assertFalse(start.unityStarting(0));
        guard.starting(5);
        // Each Start counts the resource check once; the attempts file then holds the patch id and
        // a count of 0.
        assertTrue(start.resourceCheck(5));
        assertFalse(start.resourceCheck(5));
        assertEquals("5\t0", new String(Files.readAllBytes(attempts.toPath())));
        // Unity starting is also counted once per Start and raises the count to 1.
        assertTrue(start.unityStarting(5));
        assertFalse(start.unityStarting(5));
        assertEquals("5\t1", new String(Files.readAllBytes(attempts.toPath())));
        // The login settles the start once, and a login with true brings the count back to 0
        // without marking the patch broken.
        assertTrue(start.login(5, true));
        assertFalse(start.login(5, false));
        assertEquals("5\t0", new String(Files.readAllBytes(attempts.toPath())));
        assertFalse(guard.broken(5));

        ClientPatch.Start next = new ClientPatch.Start(guard);
        // A new Start's first login with false settles and marks patch 5 broken, after which
        // unityStarting refuses.
        assertTrue(next.login(5, false));
        assertFalse(next.unityStarting(5));
        assertTrue(guard.broken(5));
        assertTrue(new ClientPatch.Start(guard).resourceCheck(5));
        assertEquals("5\t3", new String(Files.readAllBytes(attempts.toPath())));
    }

    @Test public void localizationCopiesMissingOrChangedTablesAndLeavesPatchedOnesToThePatch() throws Exception {
        File apkFile = temporary.newFile("app.apk"), external = temporary.newFolder("external");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apkFile))) {
            // The entries cover an unchanged table, a changed one, a missing one, one the patch
            // supplies, and a file that does not match ClientPatch.TABLE.
            for (String[] entry : new String[][] { { "EN/Table/Same.txt", "same" }, { "RU/Table/Changed.txt", "new" },
                    { "EN/Table/Missing.txt", "missing" }, { "EN/Table/Items.txt", "apk" }, { "EN/Other.bin", "x" } }) {
                out.putNextEntry(new ZipEntry(ImpactLocalization.ASSETS + entry[0]));
                out.write(entry[1].getBytes());
            }
        }
        File root = new File(external, "ResData"), same = new File(root, "EN/Table/Same.txt");
        same.getParentFile().mkdirs();
        new File(root, "RU/Table").mkdirs();
        Files.write(same.toPath(), "same".getBytes());
        // The old timestamp shows later that the unchanged copy was not rewritten.
        same.setLastModified(1000);
        Files.write(new File(root, "RU/Table/Changed.txt").toPath(), "old".getBytes());
        final Set<String> handed = new HashSet<>();
        // patch is static, so the previous value is saved and restored in finally.
        ImpactLocalization.Patch previous = ImpactLocalization.patch;
        ImpactLocalization.patch = new ImpactLocalization.Patch() {
            @Override public Set<String> prepare() { return Collections.singleton("EN/Table/Items.txt"); }
            @Override public void tables(File folder, Set<String> written) {
                assertEquals(root, folder);
                handed.addAll(written);
            }
        };
        try {
            // Four entries match the table pattern; two are copied (Changed and Missing), and one
            // is left to the patch.
            assertEquals("4 tables, 2 copied, 1 from the patch", ImpactLocalization.install(apkFile, external));
        } finally {
            ImpactLocalization.patch = previous;
        }
        // Same.txt counts as written even though it was not rewritten, and Items.txt is absent
        // because the patch supplies it.
        assertEquals(new HashSet<>(Arrays.asList("EN/Table/Same.txt", "RU/Table/Changed.txt", "EN/Table/Missing.txt")), handed);
        assertEquals(1000, same.lastModified());
        assertEquals("new", new String(Files.readAllBytes(new File(root, "RU/Table/Changed.txt").toPath())));
        assertEquals("missing", new String(Files.readAllBytes(new File(root, "EN/Table/Missing.txt").toPath())));
        // Items.txt stays absent because the stub's tables() writes nothing.
        assertFalse(new File(root, "EN/Table/Items.txt").exists());
        assertFalse(new File(root, "EN/Other.bin").exists());

        // The build is written as text followed by a newline.
        assertEquals("ResVersion.txt names build 6", ImpactLocalization.keepResData(external, 6));
        assertEquals("6\n", new String(Files.readAllBytes(new File(external, "ResVersion.txt").toPath())));
    }

    /**
     * The records are the whole library with its size and hash, its two blocks, one table and one
     * archive chunk.
     */
    private String records() {
        return "F\t" + ClientPatch.NATIVE + "\t" + code.length + "\t" + sha(code)
                + "\nB\t0\t" + CHUNK + "\t" + sha(Arrays.copyOf(code, CHUNK)) + "\nB\t1\t5\t" + sha(code, CHUNK)
                + "\nT\tEN/Table/Items.txt\t8\t" + sha(table) + "\nC\t1\t4\t2\t" + sha(chunk) + "\n";
    }

    private byte[] sign(String records) throws Exception {
        // The signed payload is the header, the P line with id 5, build 6 and description "rules",
        // then the records; the S line carries the hex signature of that payload.
        byte[] payload = (ClientPatch.HEADER + "\nP\t5\t6\trules\n" + records).getBytes();
        return (new String(payload) + "S\t" + ClientPatch.hex(ClientPatchTest.sign(key, payload)) + "\n").getBytes();
    }

    private ClientPatch.Manifest parse(String records) throws Exception {
        return ClientPatch.parse(sign(records), 6, key.getPublic());
    }

    private void refused(String records, String message) throws Exception {
        try {
            parse(records);
            fail(message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /** Installs against an APK holding the unpatched code and a server holding the changed blocks. */
    private ClientPatch.Applied install(ClientPatch.Manifest manifest, File storage) throws IOException {
        // The APK opener supplies the unpatched bytes only for NATIVE and null for other paths.
        // The downloader records each hash and writes the server's bytes as <sha256>.data in the
        // given folder, and progress reports are dropped.
        return ClientPatch.install(manifest, storage,
                path -> path.equals(ClientPatch.NATIVE) ? new ByteArrayInputStream(apk) : null,
                (sha256, size, folder, progress) -> {
                    fetched.add(sha256);
                    Files.write(new File(folder, sha256 + ".data").toPath(), server.get(sha256));
                }, (file, done, total) -> { }, 1, Collections.<String>emptySet());
    }

    /**
     * Hex SHA-256 of the whole array.
     */
    private static String sha(byte[] data) {
        return ClientPatch.sha256(data, data.length);
    }

    /**
     * Hex SHA-256 of the bytes from index from to the end, used here for the last block.
     */
    private static String sha(byte[] data, int from) {
        return sha(Arrays.copyOfRange(data, from, data.length));
    }
}
