/*
 * Serves byte-range reads of two hosted archives (index 0 and 1), each split into fixed-size
 * chunks, whose layout comes from a tab-separated index read by the constructor. A read first uses
 * any header range packaged in the APK, then either a reference copy opened by traceOriginals, a
 * stored range inside the APK, or a chunk file fetched through ContentStore. Every chunk touched
 * is recorded in bitsets that saveReadTrace writes out, and close writes that trace one last time.
 * A read-write lock lets reads run together while close waits for all of them and then rejects
 * later calls.
 */
package jade.hosted;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Serves reads of the hosted main and patch OBBs from APK-packaged ranges, downloaded chunks or reference files. */
public final class ArchiveStore implements Closeable {
    /**
     * Each archive is cut into 262144-byte chunks; only the last chunk of an archive may be
     * shorter.
     */
    public static final int CHUNK_BYTES = 1 << 18;
    /**
     * How many chunks after a slow download readAhead will try to prefetch.
     */
    private static final int READ_AHEAD_CHUNKS = 4;

    private final File directory;
    /**
     * Set only by close while it holds the write lock; readers check it under the read lock.
     */
    private boolean closed;
    /**
     * Null until traceOriginals succeeds; once set, chunk reads come from these files instead of
     * the APK or downloads.
     */
    private RandomAccessFile[] reference;
    /**
     * Bumped whenever a new bit is set in reads or waited, guarded by the reads monitor, so
     * saveReadTrace can tell whether anything changed since the last export.
     */
    private long traceVersion;
    private final RandomAccessFile apk;
    private final ContentStore content;
    public final String[] names = new String[2];
    public final long[] sizes = new long[2];
    /**
     * Per archive, one Chunk per CHUNK_BYTES slice, allocated when the archive's A line is parsed.
     */
    private final Chunk[][] chunks = new Chunk[2][];
    /**
     * Per archive, header range start mapped to {length, absolute APK offset}; these ranges take
     * precedence over chunk data on reads.
     */
    private final List<TreeMap<Long,long[]>> headers =
            Arrays.asList(new TreeMap<Long,long[]>(), new TreeMap<Long,long[]>());
    /**
     * Chunk indexes that have been read at least once; waited marks chunks whose download took
     * over 20 ms. Both arrays are guarded by synchronizing on reads.
     */
    private final BitSet[] reads = { new BitSet(), new BitSet() };
    private final BitSet[] waited = { new BitSet(), new BitSet() };
    /**
     * Read lock held by read and media, write lock by close, so close cannot release files while a
     * read is using them.
     */
    private final ReentrantReadWriteLock lifetime = new ReentrantReadWriteLock();
    /**
     * Serializes trace exports so two writers never interleave output or updates to
     * exportedVersions.
     */
    private final Object traceWrites = new Object();
    /**
     * Absolute trace path mapped to the traceVersion last written there, capped at four entries.
     */
    private final LinkedHashMap<String, Long> exportedVersions =
            new LinkedHashMap<String, Long>();

    /**
     * Parses the index header line and then A (archive name and size), C (chunk size, hash and
     * location marker) and R (header range) lines, checks that both archives are complete, and
     * builds the ContentStore from the chunks that must be downloaded. Chunk markers mean: 0 is a
     * stored APK entry named after the hash, -1 is a download, -2 is data that must come entirely
     * from header ranges. On any failure the APK is closed before the error is rethrown.
     */
    ArchiveStore(InputStream indexStream, File apkFile, File stateDirectory,
                 String origin, ContentStore.Observer observer,
                 ResourceTransfer transfer) throws IOException {
        directory = stateDirectory;
        apk = new RandomAccessFile(apkFile, "r");
        try {
            // Locations of the APK entries under jade-hosted/, needed to resolve C lines with
            // marker 0 and all R lines.
            Map<String, Long> offsets = storedOffsets(apk);
            // Builds the index text for ContentStore, one line per distinct downloaded hash: hash,
            // size, hash, 0.
            StringBuilder remote = new StringBuilder("jade-content-v1\n");
            Set<String> published = new HashSet<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(indexStream, "UTF-8"));
            try {
                if (!"jade-archive-v2".equals(in.readLine())) throw new IOException("Unsupported archive index");
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.split("\t", -1);
                    if (parts.length == 4 && parts[0].equals("A")) {
                        int index = Integer.parseInt(parts[1]);
                        long length = Long.parseLong(parts[3]);
                        // An archive index may appear once, with a size that fits an int so chunk
                        // counts and offsets stay within int range.
                        if (index < 0 || index > 1 || names[index] != null ||
                                !parts[2].matches("(main|patch)\\.2139\\.com\\.xp101\\.jdru\\.obb") ||
                                length < 1 || length > Integer.MAX_VALUE) throw new IOException("Invalid archive");
                        names[index] = parts[2];
                        sizes[index] = length;
                        // Rounds up: a 600000-byte archive gets (600000 + 262143) / 262144 = 3
                        // chunks, the last holding 600000 - 2 * 262144 = 75712 bytes.
                        chunks[index] = new Chunk[(int)((length + CHUNK_BYTES - 1) / CHUNK_BYTES)];
                    } else if (parts.length == 6 && parts[0].equals("C")) {
                        int index = Integer.parseInt(parts[1]);
                        int chunkIndex = Integer.parseInt(parts[2]);
                        int chunkSize = Integer.parseInt(parts[3]);
                        long encodedOffset = Long.parseLong(parts[5]);
                        long offset;
                        // Marker 0 resolves to the data offset of the stored APK entry
                        // jade-hosted/chunks/<hash>.
                        if (encodedOffset == 0) {
                            Long packaged = offsets.get("jade-hosted/chunks/" + parts[4]);
                            if (packaged == null) throw new IOException("Packaged chunk missing from APK");
                            offset = packaged;
                        } else if (encodedOffset == -2) offset = -2;
                        else if (encodedOffset == -1) offset = -1;
                        else throw new IOException("Invalid packaged chunk marker");
                        // Requires the A line to come first, each chunk to be set once with
                        // exactly its expected size, a 64-hex hash, and an APK-backed chunk to lie
                        // wholly inside the APK file.
                        if (index < 0 || index > 1 || chunks[index] == null ||
                                chunkIndex < 0 || chunkIndex >= chunks[index].length ||
                                chunks[index][chunkIndex] != null ||
                                chunkSize != Math.min(CHUNK_BYTES, sizes[index] - (long)chunkIndex * CHUNK_BYTES) ||
                                !parts[4].matches("[a-f0-9]{64}") ||
                                offset < -2 || offset >= 0 && (offset > apk.length() || chunkSize > apk.length() - offset))
                            throw new IOException("Invalid archive chunk");
                        chunks[index][chunkIndex] = new Chunk(chunkSize, offset, parts[4]);
                        // Only downloaded chunks are listed, and a hash repeated across chunks is
                        // listed once because published rejects duplicates.
                        if (offset == -1 && published.add(parts[4])) remote.append(parts[4]).append('\t')
                                .append(chunkSize).append('\t').append(parts[4]).append("\t0\n");
                    } else if (parts.length == 5 && parts[0].equals("R")) {
                        int index = Integer.parseInt(parts[1]);
                        long start = Long.parseLong(parts[2]);
                        long length = Long.parseLong(parts[3]);
                        long headerOffset = Long.parseLong(parts[4]);
                        // R offsets are relative to the stored entry jade-hosted/headers-<index>,
                        // so that entry must exist.
                        Long location = offsets.get("jade-hosted/headers-" + index);
                        if (location == null || headerOffset < 0) throw new IOException("Packaged archive headers missing");
                        headerOffset += location;
                        // The range must lie inside both its archive and the APK; put returning a
                        // previous value means a second range with the same start.
                        if (index < 0 || index > 1 || sizes[index] == 0 ||
                                start < 0 || length <= 0 || start > sizes[index] ||
                                length > sizes[index] - start ||
                                headerOffset < 0 || headerOffset > apk.length() ||
                                length > apk.length() - headerOffset ||
                                headers.get(index).put(start, new long[] { length, headerOffset }) != null)
                            throw new IOException("Invalid archive header range");
                    } else throw new IOException("Malformed archive index");
                }
            } finally { in.close(); }
            // After parsing, both archives must be declared and every chunk slot filled.
            for (int index = 0; index < 2; index++) {
                if (chunks[index] == null) throw new IOException("Missing archive");
                for (Chunk chunk : chunks[index]) if (chunk == null) throw new IOException("Missing archive chunk");
                long coveredEnd = 0;
                // TreeMap iterates by start, so a start below the previous range's end means two
                // ranges overlap.
                for (Map.Entry<Long, long[]> header : headers.get(index).entrySet()) {
                    if (header.getKey() < coveredEnd) throw new IOException("Overlapping archive header ranges");
                    coveredEnd = header.getKey() + header.getValue()[0];
                }
                // A -2 chunk has no bytes of its own, so every byte of its span must fall in some
                // header range. Example: a chunk spanning 0 to 262144 covered by ranges [0,100000)
                // and [100000,262144) passes, while a range ending at 100000 followed by one
                // starting at 100500 fails at position 100000.
                for (int i = 0; i < chunks[index].length; i++) {
                    if (chunks[index][i].apkOffset != -2) continue;
                    Map.Entry<Long, long[]> header;
                    for (long position = i * (long)CHUNK_BYTES,
                         end = position + chunks[index][i].size;
                         position < end; position = header.getKey() + header.getValue()[0]) {
                        header = headers.get(index).floorEntry(position);
                        if (header == null || header.getKey() + header.getValue()[0] <= position)
                            throw new IOException("Packaged range chunk has a gap");
                    }
                }
            }
            // The ContentStore keeps downloaded chunks under the chunks subdirectory of the state
            // directory.
            content = new ContentStore(new ByteArrayInputStream(remote.toString().getBytes("UTF-8")),
                    new File(directory, "chunks"), origin, observer, transfer);
        } catch (IOException error) {
            apk.close();
            throw error;
        } catch (RuntimeException error) {
            apk.close();
            throw new IOException("Invalid archive index", error);
        }
    }

    /**
     * Blocks until every chunk listed in the startup index is available, reporting through
     * progress, and only then starts background downloading of the rest.
     */
    public void prepareStartup(InputStream indexStream, ResourceTransfer.Progress progress)
            throws IOException {
        content.awaitStartup(startupEntries(indexStream, "jade-startup-v1"),
                content.remoteEntries(), progress);
        content.startBackground();
    }

    /**
     * Reads an index whose first line must equal firstLine, followed by one hash per line; blank
     * lines are skipped. Each hash must be 64 lowercase hex characters and known to the
     * ContentStore, so only downloaded chunks can be startup dependencies. Order is kept and
     * duplicates collapse in the LinkedHashSet.
     */
    private Set<ContentStore.Entry> startupEntries(InputStream indexStream, String firstLine)
            throws IOException {
        LinkedHashSet<ContentStore.Entry> result = new LinkedHashSet<ContentStore.Entry>();
        BufferedReader in = new BufferedReader(new InputStreamReader(indexStream, "UTF-8"));
        try {
            if (!firstLine.equals(in.readLine())) throw new IOException("Invalid startup index");
            String hash;
            while ((hash = in.readLine()) != null) if (!hash.isEmpty()) {
                ContentStore.Entry entry = content.entry(hash);
                if (!hash.matches("[a-f0-9]{64}") || entry == null)
                    throw new IOException("Unknown startup dependency");
                result.add(entry);
            }
            return result;
        } finally { in.close(); }
    }

    /**
     * Same as the full constructor, with a new ResourceTransfer of its own.
     */
    public ArchiveStore(InputStream indexStream, File apkFile, File stateDirectory,
                        String origin, ContentStore.Observer observer) throws IOException {
        this(indexStream, apkFile, stateDirectory, origin, observer,
                new ResourceTransfer());
    }

    /**
     * Finds the ZIP end record in the last 65535 + 22 bytes of the APK, walks the central
     * directory, and returns the data offset of each entry under jade-hosted/chunks/ or
     * jade-hosted/headers-. These entries must be stored uncompressed so their bytes can be read
     * in place.
     */
    static Map<String, Long> storedOffsets(RandomAccessFile apk) throws IOException {
        long length = apk.length();
        if (length < 22) throw new IOException("Invalid APK");
        // 22 is the fixed size of the end record and 65535 the largest comment it can carry, so
        // the record must lie within this tail.
        int tail = (int) Math.min(length, 0xffffL + 22);
        byte[] end = new byte[tail];
        apk.seek(length - end.length);
        apk.readFully(end);
        ByteBuffer footer = ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
        int record = -1;
        // Scanning from the end, a candidate is accepted only if its comment length runs exactly
        // to end of file, which rejects matching bytes that happen to sit inside the comment.
        for (int i = end.length - 22; i >= 0; i--) if (footer.getInt(i) == 0x06054b50 &&
                i + 22 + (footer.getShort(i + 20) & 0xffff) == end.length) { record = i; break; }
        // Both disk-number fields must be zero, which limits this to single-part archives.
        if (record < 0 || footer.getShort(record + 4) != 0 || footer.getShort(record + 6) != 0)
            throw new IOException("Unsupported APK directory");
        int count = footer.getShort(record + 10) & 0xffff;
        long centralOffset = footer.getInt(record + 16) & 0xffffffffL;
        long centralSize = footer.getInt(record + 12) & 0xffffffffL;
        // Caps entry count and directory size before allocating, and requires the directory to lie
        // inside the file.
        if (count > 20000 || centralSize > 16 << 20 || centralOffset > length ||
                centralSize > length - centralOffset)
            throw new IOException("APK directory out of bounds");
        byte[] central = new byte[(int) centralSize];
        apk.seek(centralOffset);
        apk.readFully(central);
        ByteBuffer directory = ByteBuffer.wrap(central).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Long> result = new HashMap<String, Long>();
        // Each central entry is 46 fixed bytes followed by its name, extra field and comment;
        // position advances by that total.
        for (int index = 0, position = 0; index < count; index++) {
            if (position > central.length - 46 || directory.getInt(position) != 0x02014b50)
                throw new IOException("Invalid APK directory entry");
            int nameLength = directory.getShort(position + 28) & 0xffff;
            int extraLength = directory.getShort(position + 30) & 0xffff;
            int commentLength = directory.getShort(position + 32) & 0xffff;
            if (position + 46L + nameLength + extraLength + commentLength > central.length)
                throw new IOException("APK entry exceeds directory");
            String name = new String(central, position + 46, nameLength, "UTF-8");
            if (name.startsWith("jade-hosted/chunks/") || name.startsWith("jade-hosted/headers-")) {
                // A non-zero compression method means the entry's bytes could not be served by
                // direct reads.
                if (directory.getShort(position + 10) != 0)
                    throw new IOException("Starter chunks must be stored for direct reads");
                long header = directory.getInt(position + 42) & 0xffffffffL;
                if (header > length - 30) throw new IOException("Invalid APK local header");
                byte[] fixed = new byte[30];
                apk.seek(header);
                apk.readFully(fixed);
                ByteBuffer local = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN);
                if (local.getInt() != 0x04034b50)
                    throw new IOException("Invalid APK local header signature");
                // Data starts after the 30-byte local header plus the local name and extra
                // lengths, which may differ from those in the central entry, so they are read from
                // the local header.
                long data = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                long dataLength = directory.getInt(position + 24) & 0xffffffffL;
                // The data must fit in the file and each name may map only once.
                if (data > length || dataLength > length - data || result.put(name, data) != null)
                    throw new IOException("Invalid or duplicate starter ZIP entry");
            }
            position += 46 + nameLength + extraLength + commentLength;
        }
        return result;
    }

    /**
     * Creates, if needed, a file named virtual-<index>.archive in the state directory with the
     * archive's declared size, and returns it.
     */
    public File placeholder(int index) throws IOException {
        File result = new File(directory, "virtual-" + index + ".archive");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Archive cache unavailable");
        RandomAccessFile file = new RandomAccessFile(result, "rw");
        try { file.setLength(sizes[index]); } finally { file.close(); }
        return result;
    }

    /**
     * Opens the archive files named in the index under root; both must exist with the declared
     * sizes or any file opened so far is closed and the error is rethrown. On success, later reads
     * are served from these files.
     */
    public void traceOriginals(File root) throws IOException {
        RandomAccessFile[] opened = new RandomAccessFile[2];
        try {
            for (int index = 0; index < 2; index++) {
                opened[index] = new RandomAccessFile(new File(root, names[index]), "r");
                if (opened[index].length() != sizes[index])
                    throw new IOException("Reference archive size differs");
            }
            reference = opened;
        } catch (IOException error) {
            for (RandomAccessFile file : opened) if (file != null) file.close();
            throw error;
        }
    }

    /**
     * Copies up to length bytes from the given archive position into buffer starting at index 0,
     * returning the count, which is 0 at or past the end of the archive.
     */
    public int read(int archive, long position, byte[] buffer, int length) throws IOException {
        lifetime.readLock().lock();
        try { return readOpen(archive, position, buffer, length); }
        finally { lifetime.readLock().unlock(); }
    }

    /**
     * Loops over segments: a header range covering position is read from the APK, otherwise the
     * chunk containing position supplies bytes up to its end or to the next header range,
     * whichever comes first.
     */
    private int readOpen(int archive, long position, byte[] buffer, int length) throws IOException {
        // InterruptedIOException tells callers the store was closed rather than that data is bad.
        if (closed) throw new InterruptedIOException("Game closed");
        if (archive < 0 || archive > 1 || position < 0 || length < 0 || length > buffer.length)
            throw new IOException("Invalid archive read");
        if (position >= sizes[archive]) return 0;
        // Clamps to the archive end, so a read near the end returns fewer bytes than asked for.
        length = (int)Math.min(length, sizes[archive] - position);
        int copied = 0;
        while (copied < length) {
            Map.Entry<Long,long[]> header = headers.get(archive).floorEntry(position);
            // floorEntry finds the last range starting at or before position; it applies only if
            // position is still inside it.
            if (header != null && position - header.getKey() < header.getValue()[0]) {
                long offset = position - header.getKey();
                int take = (int)Math.min(length - copied, header.getValue()[0] - offset);
                traceRange(archive, position, take);
                readAt(apk, offset + header.getValue()[1], buffer, copied, take);
                copied += take;
                position += take;
                continue;
            }
            // Example: position 300000 lies in chunk 1 at offset 300000 - 262144 = 37856.
            int index = (int)(position / CHUNK_BYTES);
            int offset = (int)(position % CHUNK_BYTES);
            Chunk chunk = chunks[archive][index];
            int take = Math.min(length - copied, chunk.size - offset);
            Long nextHeader = headers.get(archive).ceilingKey(position);
            // Stops before the next header range so the next loop pass reads it from the APK; it
            // cannot start at position itself, since floorEntry would have matched it.
            if (nextHeader != null) take = (int)Math.min(take, nextHeader - position);
            // A first read of a chunk bumps the version so the next conditional trace export
            // writes again.
            synchronized (reads) {
                if (!reads[archive].get(index)) {
                    reads[archive].set(index);
                    traceVersion++;
                }
            }
            if (reference != null) {
                readAt(reference[archive], position, buffer, copied, take);
            } else if (chunk.apkOffset >= 0) {
                readAt(apk, chunk.apkOffset + offset, buffer, copied, take);
            } else {
                // A -2 chunk should be fully covered by header ranges, so reaching here means part
                // of it is unreadable.
                if (chunk.apkOffset != -2) {
                    long start = System.nanoTime();
                    // require returns the local file for a downloaded chunk, waiting for it if
                    // necessary.
                    File storedChunk = content.require(content.entry(chunk.hash));
                    // A wait over 20 ms marks the chunk as waited and prefetches the following
                    // chunks, on the assumption that reads continue forward.
                    if (System.nanoTime() - start > 20_000_000) {
                        synchronized (reads) {
                            if (!waited[archive].get(index)) {
                                waited[archive].set(index);
                                traceVersion++;
                            }
                        }
                        readAhead(archive, index);
                    }
                    RandomAccessFile file = new RandomAccessFile(storedChunk, "r");
                    try { file.seek(offset); file.readFully(buffer, copied, take); }
                    finally { file.close(); }
                } else throw new IOException("Packaged archive range is missing");
            }
            copied += take;
            position += take;
        }
        return copied;
    }

    /**
     * Seek and read run under the file's monitor so concurrent readers cannot move the pointer
     * between the two calls.
     */
    private static void readAt(RandomAccessFile file, long offset, byte[] buffer,
                               int target, int length) throws IOException {
        // RandomAccessFile has a single file pointer shared by all reading threads.
        synchronized (file) {
            file.seek(offset);
            file.readFully(buffer, target, length);
        }
    }

    /**
     * With reference files in use no downloads are needed, so background fetching is not started.
     */
    public void startBackground() { if (reference == null) content.startBackground(); }
    public ContentStore.Progress progress() { return content.progress(); }

    /**
     * Returns a file holding bytes [offset, offset + length) of an archive, named by the expected
     * hash, reusing an existing file that still checks out. The method is synchronized, so only
     * one media extraction runs at a time.
     */
    public synchronized File media(int archive, long offset, long length, String hash)
            throws IOException {
        lifetime.readLock().lock();
        try { return mediaOpen(archive, offset, length, hash); }
        finally { lifetime.readLock().unlock(); }
    }

    /**
     * Copies the range through read into a .part file, checks it with ResourceTransfer.valid, and
     * only then renames it over the target, so the target name only ever holds a file that passed
     * the check.
     */
    private File mediaOpen(int archive, long offset, long length, String hash)
            throws IOException {
        if (closed) throw new InterruptedIOException("Game closed");
        if (archive < 0 || archive > 1 || offset < 0 || length <= 0 ||
                length > sizes[archive] - offset || !hash.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid media range");
        File directory = new File(this.directory, "media");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Media cache unavailable");
        ResourceTransfer.Resource resource =
                new ResourceTransfer.Resource(hash + ".mp4", length, hash);
        // The callback reports no progress; it only lets a cancelled transfer stop the check.
        ResourceTransfer.Progress progress = new ResourceTransfer.Progress() {
            @Override public void update(String status, long done, long total) throws IOException {
                ResourceTransfer.checkCancelled();
            }
        };
        File target = new File(directory, resource.name);
        if (ResourceTransfer.valid(target, resource, progress)) return target;
        File temporary = new File(directory, resource.name + ".part");
        // Requires the video size plus a 64 MiB margin to be free before writing.
        if (directory.getUsableSpace() < length + (64L << 20))
            throw new IOException("Not enough storage for this video");
        FileOutputStream out = new FileOutputStream(temporary);
        try {
            byte[] buffer = new byte[1 << 20];
            for (long written = 0; written < length;) {
                int read = read(archive, offset + written, buffer,
                        (int)Math.min(buffer.length, length - written));
                // A zero read means the archive ended before the requested range did.
                if (read <= 0) throw new EOFException("Media range truncated");
                out.write(buffer, 0, read);
                written += read;
            }
            // Flushes to storage before the file is checked and renamed.
            out.getFD().sync();
        } finally { out.close(); }
        // A failed check deletes the .part file so a later call starts over.
        if (!ResourceTransfer.valid(temporary, resource, progress)) {
            if (!temporary.delete()) throw new IOException("Cannot discard corrupt video");
            throw new IOException("Video verification failed");
        }
        if (target.exists() && !target.delete()) throw new IOException("Cannot replace damaged video");
        if (!temporary.renameTo(target)) throw new IOException("Cannot finish saving video");
        return target;
    }

    /**
     * Writes the trace to reads.tsv in the state directory, whether or not it changed.
     */
    public void saveReadTrace() throws IOException {
        saveReadTrace(new File(directory, "reads.tsv"));
    }

    public void saveReadTrace(File target) throws IOException {
        saveReadTrace(target, false);
    }

    /**
     * Returns false without writing when nothing was read since the last export to this same file
     * and the file still exists.
     */
    public boolean saveReadTraceIfChanged(File target) throws IOException {
        return saveReadTrace(target, true);
    }

    /**
     * Collects up to four following chunks that are downloaded ones and asks ContentStore to
     * prefetch them; failures are ignored because this only warms the cache for later reads.
     */
    private void readAhead(int archive, int index) {
        List<ContentStore.Entry> entries = new ArrayList<ContentStore.Entry>();
        for (int next = index + 1; next < chunks[archive].length && next <= index + READ_AHEAD_CHUNKS; next++)
            if (chunks[archive][next].apkOffset == -1) entries.add(content.entry(chunks[archive][next].hash));
        try { if (!entries.isEmpty()) content.prefetchRequired(entries, true); }
        catch (IOException ignored) {}
    }

    /**
     * Marks every chunk that a header-range read overlaps. Example: offset 262000 with length 300
     * marks chunks 0 and 1; a zero length counts as one byte so it marks just the first chunk.
     */
    private void traceRange(int archive, long offset, int length) {
        int first = (int)(offset / CHUNK_BYTES);
        int last = (int)((offset + Math.max(1, length) - 1) / CHUNK_BYTES);
        synchronized (reads) {
            for (int index = first; index <= last; index++)
                if (!reads[archive].get(index)) {
                    reads[archive].set(index);
                    traceVersion++;
                }
        }
    }

    /**
     * Copies the bitsets and version under the reads monitor so reads can continue while the file
     * is written. Each line is archive, chunk index and source, where reference wins over waited,
     * then packaged (in the APK), embedded (header ranges) and downloaded.
     */
    private boolean saveReadTrace(File target, boolean onlyIfChanged) throws IOException {
        synchronized (traceWrites) {
            String key = target.getAbsolutePath();
            long version;
            BitSet[] readSnapshot, waitedSnapshot;
            synchronized (reads) {
                version = traceVersion;
                readSnapshot = new BitSet[] { (BitSet) reads[0].clone(), (BitSet) reads[1].clone() };
                waitedSnapshot = new BitSet[] { (BitSet) waited[0].clone(), (BitSet) waited[1].clone() };
            }
            // Skips when the snapshot version equals the one last exported to this path and the
            // file is still there.
            if (onlyIfChanged && Long.valueOf(version).equals(exportedVersions.get(key)) &&
                    target.isFile()) return false;
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF-8"));
            try {
                for (int archive = 0; archive < 2; archive++) for (int index = readSnapshot[archive].nextSetBit(0);
                     index >= 0; index = readSnapshot[archive].nextSetBit(index + 1))
                        out.println(archive + "\t" + index + "\t" + (reference != null ? "reference" :
                                waitedSnapshot[archive].get(index) ? "waited" :
                                chunks[archive][index].apkOffset >= 0 ? "packaged" :
                                chunks[archive][index].apkOffset == -2 ? "embedded" : "downloaded"));
                // PrintWriter swallows I/O errors, so checkError is the only way to detect a
                // failed write.
                if (out.checkError()) throw new IOException("Cannot save archive read trace");
            } finally { out.close(); }
            exportedVersions.put(key, version);
            // Insertion order makes this drop the path recorded first, keeping at most four.
            if (exportedVersions.size() > 4) exportedVersions.remove(exportedVersions.keySet().iterator().next());
            return true;
        }
    }

    /**
     * Closes the ContentStore, then takes the write lock, which waits for reads and media calls
     * already in progress. A second call returns without doing anything. The final trace is saved
     * before the APK and reference files are closed, and the nested finally blocks close those
     * files even when saving fails.
     */
    @Override public void close() throws IOException {
        content.close();
        lifetime.writeLock().lock();
        try {
            if (closed) return;
            closed = true;
            try { saveReadTrace(); } finally {
                try { apk.close(); } finally {
                    if (reference != null) for (RandomAccessFile file : reference) file.close();
                }
            }
        } finally {
            lifetime.writeLock().unlock();
        }
    }

    /**
     * One chunk slot: its byte count, its location marker (an APK offset, -1 for downloaded, -2
     * for header-range data) and its content hash.
     */
    static final class Chunk {
        final int size; final long apkOffset; final String hash;
        Chunk(int size, long apkOffset, String hash) {
            this.size = size; this.apkOffset = apkOffset; this.hash = hash;
        }
    }
}
