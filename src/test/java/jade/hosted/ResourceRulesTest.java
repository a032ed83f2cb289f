/*
 * Unit tests, without the Robolectric runner, for ArchiveStore, ContentStore and ResourceTransfer.
 * They reuse ResourcesTest's fixtures: an archive index text with a built APK, a content index,
 * and files the local download server serves under ORIGIN. Every refusal is an IOException thrown
 * from a constructor or a call, so each refuse helper expects one.
 */
package jade.hosted;

import static jade.hosted.ResourcesTest.C;
import static jade.hosted.ResourcesTest.MAIN;
import static jade.hosted.ResourcesTest.PATCH;
import static jade.hosted.ResourcesTest.bytes;
import static jade.hosted.ResourcesTest.sha;
import static jade.hosted.ResourcesTest.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;

/** The rules the resource jobs rest on: archive index and reads, content queues, transfers. */
public class ResourceRulesTest {
    private static final String ORIGIN = "https://direct.jade.example";
    /**
     * QUIET and NONE ignore every update, for tests that do not check progress.
     */
    private static final ContentStore.Observer QUIET = (name, state, done, total, error) -> { };
    private static final ResourceTransfer.Progress NONE = (phase, current, total) -> { };

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void archiveIndexRefusesWhatCannotServeEveryByte() throws Exception {
        String index = ResourcesTest.index();
        File apk = ResourcesTest.apk(folder.newFile(), ZipEntry.STORED, ResourcesTest.archive(index));
        // The R line as index() writes it: archive 0's header range starting at C and covering C
        // bytes.
        String header = "R\t0\t" + C + "\t" + C + "\t0\n";
        // Each broken index changes one thing: the version, an archive name, chunk 0 of archive 1
        // made one byte short, archive 1's only chunk line removed, a downloaded chunk (-1) marked
        // 0, the header range made one byte short, or a second range inside the one already
        // listed.
        for (String broken : new String[] {
                index.replace("jade-archive-v2", "jade-archive-v1"),
                index.replace("main.2139", "main.2138"),
                index.replace("C\t1\t0\t700", "C\t1\t0\t699"),
                index.replace("C\t1\t0\t700\t" + sha(PATCH, 0, 700) + "\t-1\n", ""),
                index.replace("\t-1\n", "\t0\n"),
                index.replace(header, "R\t0\t" + C + "\t" + (C - 1) + "\t0\n"),
                index + "R\t0\t" + (C + 10) + "\t10\t0\n"}) {
            refuse(broken, apk);
        }
        // Even the correct index is refused when the APK's entries are DEFLATED rather than
        // STORED.
        refuse(index, ResourcesTest.apk(folder.newFile(), ZipEntry.DEFLATED, ResourcesTest.archive(index)));
    }

    private void refuse(String index, File apk) throws Exception {
        try {
            // The constructor validates the index against the APK; if it is accepted, the store is
            // closed before the test fails.
            new ArchiveStore(new ByteArrayInputStream(index.getBytes(UTF_8)), apk, folder.newFolder(), ORIGIN, QUIET).close();
            fail("accepted:\n" + index);
        } catch (IOException expected) {
        }
    }

    @Test public void archiveReadsCrossChunkAndHeaderBounds() throws Exception {
        String index = ResourcesTest.index();
        File apk = ResourcesTest.apk(folder.newFile(), ZipEntry.STORED, ResourcesTest.archive(index));
        File state = folder.newFolder();
        // Both downloadable chunks were fetched on an earlier start.
        write(new File(state, "chunks/" + sha(MAIN, 2 * C, MAIN.length) + ".data"), Arrays.copyOfRange(MAIN, 2 * C, MAIN.length));
        write(new File(state, "chunks/" + sha(PATCH, 0, 700) + ".data"), PATCH);
        byte[] buffer = new byte[C + 40];
        try (ArchiveStore store = new ArchiveStore(new ByteArrayInputStream(index.getBytes(UTF_8)), apk, state, ORIGIN, QUIET)) {
            // Reading C+40 bytes from offset C-20 spans the end of packaged chunk 0, all of header
            // chunk 1 and 20 bytes of chunk 2, and returns all C+40.
            assertEquals(C + 40, store.read(0, C - 20, buffer, C + 40));
            assertArrayEquals(Arrays.copyOfRange(MAIN, C - 20, 2 * C + 20), buffer);
            // Near the end only 5 bytes remain, so 5 is returned although 20 were asked for; at
            // the end it returns 0.
            assertEquals(5, store.read(0, MAIN.length - 5, buffer, 20));
            assertEquals(0, store.read(0, MAIN.length, buffer, 1));
            assertEquals(700, store.read(1, 0, buffer, 700));
            assertArrayEquals(PATCH, Arrays.copyOf(buffer, 700));
            // Extracts 100 bytes across the chunk 0/1 boundary to a file, which is kept only
            // because the digest matches.
            File video = store.media(0, C - 50, 100, sha(MAIN, C - 50, C + 50));
            assertArrayEquals(Arrays.copyOfRange(MAIN, C - 50, C + 50), Files.readAllBytes(video.toPath()));
            try {
                // Here the offset is shifted by one and the digest belongs to other bytes, so the
                // extraction is refused.
                store.media(0, C - 49, 100, sha(MAIN, C - 48, C + 52));
                fail("an unverified video was kept");
            } catch (IOException expected) {
            }
        }
    }

    @Test public void contentStoreServesDemandThenRequiredThenBackground() throws Exception {
        byte[][] data = {bytes(100, 7), bytes(200, 8), bytes(300, 9)};
        // Each content index line is name, size, SHA-256 and a flag; logo.png is the only entry
        // with 1, which marks it packaged.
        StringBuilder index = new StringBuilder("jade-content-v1\nlogo.png\t5\t" + sha(bytes(5, 1), 0, 5) + "\t1\n");
        List<File> served = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            names.add(sha(data[i], 0, data[i].length));
            // Items a, b and c have 100, 200 and 300 bytes from seeds 7, 8 and 9, and each is
            // served under its digest.
            index.append("abc".charAt(i)).append('\t').append(data[i].length).append('\t').append(names.get(i)).append("\t0\n");
            served.add(ResourcesTest.serve(data[i]));
        }
        File directory = folder.newFolder();
        // a was cached by an earlier start but is damaged: present until checked.
        write(new File(directory, sha(data[0], 0, 100) + ".data"), bytes(100, 10));
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // taken opens when the first transfer starts; that transfer then waits on a latch nobody
        // releases until it is interrupted, which it reports as InterruptedIOException.
        CountDownLatch taken = new CountDownLatch(1);
        ContentStore store = new ContentStore(new ByteArrayInputStream(index.toString().getBytes(UTF_8)), directory, ORIGIN,
                QUIET, new ResourceTransfer(), 1, (file, resource, progress) -> {
            order.add(String.valueOf("abc".charAt(names.indexOf(resource.sha256))));
            if (order.size() == 1) {
                taken.countDown();
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException preempted) {
                    throw new InterruptedIOException();
                }
            }
            return ResourceTransfer.valid(file, resource, progress);
        });
        try {
            assertEquals("Extra content: 16%", store.progress().label());
            try {
                // Packaged entries are never downloaded, so require() throws for logo.png.
                store.require(store.entry("logo.png"));
                fail("a packaged resource was downloaded");
            } catch (IOException expected) {
            }
            // The background job takes b first and blocks, and only then is c marked required.
            store.startBackground();
            taken.await();
            store.prefetchRequired(Collections.singletonList(store.entry("c")), false);
            // Demanding a preempts b and re-downloads a, because the cached copy fails
            // verification; the verified bytes are returned.
            assertArrayEquals(data[0], Files.readAllBytes(store.require(store.entry("a")).toPath()));
            // Polls every 20 ms and gives up after 20 seconds.
            for (long end = System.currentTimeMillis() + 20000; !store.progress().complete; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) fail("background content not complete: " + order);
            }
            // The order b, a, c, b shows demand first, then the required c, then the interrupted
            // background b started again.
            assertEquals(Arrays.asList("b", "a", "c", "b"), order);
            assertEquals("Extra content: 100% · ready", store.progress().label());
        } finally {
            store.close();
            for (File file : served) file.delete();
        }
    }

    @Test public void transferResumesWithExactlyTheMissingBytesAndRefusesWhatItCannotTrust() throws Exception {
        // local's 400 bytes differ from the server's first 400, so whole (local's 400 plus server
        // bytes 400 to 999) is what comes back only if the transfer asks for the missing bytes
        // alone.
        byte[] server = bytes(1000, 11), local = bytes(400, 12), whole = Arrays.copyOf(local, 1000);
        System.arraycopy(server, 400, whole, 400, 600);
        File served = write(new File(StandInProcess.DATA, "downloads/transfer/r.bin"), server);
        URL url = new URL(ORIGIN + "/downloads/transfer/r.bin");
        try {
            // Only the bytes after the local 400 are fetched; a partial longer than the file starts over.
            assertArrayEquals(whole, fetch(url, 1000, sha(whole, 0, 1000), local));
            // A 1100-byte partial is longer than the 1000 expected, so it is dropped and the whole
            // file is fetched.
            assertArrayEquals(server, fetch(url, 1000, sha(server, 0, 1000), bytes(1100, 13)));
            String sha = sha(server, 0, 1000);
            // Plain http is refused before any request.
            refuse(new URL("http://direct.jade.example/downloads/transfer/r.bin"), 1000, sha, null, "HTTPS required");
            // Without a partial, a 1000-byte answer for an expected 1200 is a size mismatch.
            refuse(url, 1200, sha, null, "Unexpected resource size");
            // With a 400-byte partial, the answer for the rest of an expected 1200 does not fit,
            // so the resume is refused.
            refuse(url, 1200, sha, local, "Invalid resume response");
            refuse(new URL(ORIGIN + "/downloads/transfer/none.bin"), 1000, sha, null, "Download server returned HTTP 404. Please retry.");
            // The bytes arrive complete but their digest is not the expected one, so verification
            // fails.
            refuse(url, 1000, sha(whole, 0, 1000), null, "Resource verification failed. Tap Retry to download it again.");
        } finally {
            served.delete();
        }
    }

    private byte[] fetch(URL url, long size, String sha256, byte[] part) throws Exception {
        File directory = folder.newFolder();
        // Leaves an optional partial as r.bin.part in a fresh folder.
        if (part != null) write(new File(directory, "r.bin.part"), part);
        new ResourceTransfer().fetch(url, directory, new ResourceTransfer.Resource("r.bin", size, sha256), NONE);
        // After success the partial must be gone and the result sits at r.bin.
        assertFalse(new File(directory, "r.bin.part").exists());
        return Files.readAllBytes(new File(directory, "r.bin").toPath());
    }

    private void refuse(URL url, long size, String sha256, byte[] part, String message) throws Exception {
        try {
            fetch(url, size, sha256, part);
            fail(message);
        } catch (IOException expected) {
            // The exact message is checked, since it is the text the resource screen shows.
            assertEquals(message, expected.getMessage());
        }
    }
}
