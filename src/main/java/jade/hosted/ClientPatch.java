/*
 * Checks, downloads and applies signed client patches that replace the APK's native game library,
 * its metadata, its dex files, text tables and numbered archive chunks. parse checks the signature
 * on the last line against a public key and only then reads the tab-separated records into a
 * Manifest. install hashes the installed APK files in 256 KiB blocks and fetches only blocks,
 * tables and chunks that are not already valid, using parallel workers. It then rebuilds each
 * whole file from verified blocks, stamps it and prunes storage; installTables then copies the
 * tables into a game folder that a ledger file tracks. Start and Placement record launch outcomes
 * per run and on disk, and codeLayout and bridge build diagnostic text from memory maps and ABI
 * information.
 */
package jade.hosted;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ClientPatch {
    public static final String NATIVE = "lib/arm64-v8a/libil2cpp.so";
    public static final String METADATA = "assets/bin/Data/Managed/Metadata/global-metadata.dat";
    /**
     * Matches classes.dex and classes2.dex up to classes99.dex; classes1.dex, classes0.dex and
     * names with leading zeros are rejected.
     */
    static final String DEX = "classes(?:[2-9]|[1-9][0-9])?\\.dex";
    public static final String HEADER = "jade-patch-v1";
    /**
     * 256 << 10 is 262144 bytes. It is the block size of whole files and the largest allowed
     * archive chunk, and BLOCK equals it so a block read from the APK lines up with a manifest
     * block.
     */
    public static final int CHUNK = 256 << 10;
    public static final int BLOCK = CHUNK;
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Caps are 4 MiB for the manifest, 512 MiB for the native library, 64 MiB per dex file and 256
     * MiB for metadata.
     */
    static final int MAX_MANIFEST = 4 << 20;
    static final long MAX_NATIVE = 512L << 20;
    static final long MAX_DEX = 64L << 20;
    static final long MAX_METADATA = 256L << 20;
    /**
     * An EN or RU table path: a name of 2 to 64 letters, digits or underscores that starts with a
     * letter, an optional suffix from -1 to -99, then .txt; dots and slashes cannot occur in the
     * name.
     */
    static final String TABLE = "(?:EN|RU)/Table/[A-Za-z][A-Za-z0-9_]{1,63}(?:-[1-9][0-9]?)?\\.txt";
    static final int MAX_TABLE_BYTES = 8 << 20;
    static final int MAX_TABLES = 400;
    static final int MAX_CHUNKS = 4096;
    /**
     * Lowercase only, so a hash taken from a manifest can be compared directly with the output of
     * hex(byte[]).
     */
    private static final String SHA = "[0-9a-f]{64}";

    // summarises the address ranges of the engine libraries found in memory map lines
    public static String codeLayout(BufferedReader reader) throws IOException {
        // Keyed by display name in first-seen order; each value holds {lowest start, highest end}
        // over all mappings of that library.
        Map<String, long[]> libraries = new LinkedHashMap<String, long[]>();
        String line;
        while ((line = reader.readLine()) != null) {
            // A split limit of 6 keeps a path that contains spaces whole in the last field;
            // anonymous mappings have no path field and are skipped.
            String[] fields = line.trim().split("\\s+", 6);
            if (fields.length < 6 || !fields[0].matches("[0-9a-f]{1,16}-[0-9a-f]{1,16}")) {
                continue;
            }
            String path = fields[5];
            // Strips the 10-character " (deleted)" marker so a replaced file is still recognised
            // by its name.
            if (path.endsWith(" (deleted)")) {
                path = path.substring(0, path.length() - 10);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean patch = path.contains("/jade-patch/native/");
            if (!patch && !name.equals("libunity.so") && !name.equals("libmain.so")
                    && !name.equals("libil2cpp.so") && !name.equals("libjadearchive.so")) {
                continue;
            }
            if (patch) {
                // Names longer than 12 characters are shortened, so a 64-digit hash name with
                // ".so" (67 characters) becomes its first 8 characters plus "..".
                name = "patch game code " + (name.length() > 12 ? name.substring(0, 8) + ".." : name);
            }
            int dash = fields[0].indexOf('-');
            // Parsed as unsigned so that addresses with the top bit set do not overflow.
            long start = Long.parseUnsignedLong(fields[0].substring(0, dash), 16);
            long end = Long.parseUnsignedLong(fields[0].substring(dash + 1), 16);
            long[] range = libraries.get(name);
            if (range == null) {
                libraries.put(name, new long[] {start, end});
            } else {
                // The range grows with each mapping of the same library, compared unsigned.
                if (Long.compareUnsigned(start, range[0]) < 0) {
                    range[0] = start;
                }
                if (Long.compareUnsigned(end, range[1]) > 0) {
                    range[1] = end;
                }
            }
        }
        if (libraries.isEmpty()) {
            return "no engine library mapped";
        }
        StringBuilder text = new StringBuilder();
        int low = 0;
        for (Map.Entry<String, long[]> entry : libraries.entrySet()) {
            // A library counts as low when its whole range ends at or below 0x100000000, the 4 GiB
            // mark.
            boolean below = Long.compareUnsigned(entry.getValue()[1], 0x1_0000_0000L) <= 0;
            if (below) {
                low++;
            }
            text.append(text.length() == 0 ? "" : ", ").append(entry.getKey())
                    .append(" 0x").append(Long.toHexString(entry.getValue()[0]))
                    .append("-0x").append(Long.toHexString(entry.getValue()[1]))
                    .append(below ? " (below 4 GB)" : " (above 4 GB)");
        }
        // The mixed note appears only when some, but not all, libraries are low.
        if (low > 0 && low < libraries.size()) {
            text.append("; libraries on both sides of 4 GB");
        }
        return text.toString();
    }

    // describes an x86 device, x86 process or mapped translation bridge; null when none is seen
    public static String bridge(String machine, String[] abis, BufferedReader mappings)
            throws IOException {
        // The ABI list is checked first, and the first entry starting with x86 decides the result.
        if (abis != null) {
            for (String abi : abis) {
                if (abi != null && abi.startsWith("x86")) {
                    return abi + " device";
                }
            }
        }
        if (machine != null && (machine.startsWith("x86") || machine.equals("amd64")
                || machine.equals("i686") || machine.equals("i386"))) {
            return machine + " process";
        }
        String line;
        // A null mappings reader ends the loop at once, so only the ABI and machine checks apply.
        while ((line = mappings != null ? mappings.readLine() : null) != null) {
            // The path starts at the first slash of the line; lines without a slash have no file
            // and are skipped.
            int slash = line.indexOf('/');
            if (slash < 0) {
                continue;
            }
            String path = line.substring(slash).trim();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("libhoudini.so") || name.equals("libndk_translation.so")) {
                return name + " mapped";
            }
            if (path.contains("/arm64/nb/")) {
                return "bridge libraries mapped";
            }
        }
        return null;
    }

    private ClientPatch() {
    }

    /**
     * Returns the offset of the last line, ignoring one trailing newline, after checking that this
     * line is "S", a tab and at least one more character. That offset is the length of the signed
     * payload, including its final newline. Example: "hdr\nS\tab\n" has 9 bytes, end is 8, start
     * is 4, and the result 4 covers "hdr\n". A signature line with nothing before it gives start 0
     * and is rejected.
     */
    static int signedLength(byte[] data) throws IOException {
        int end = data.length;
        if (end > 0 && data[end - 1] == '\n') {
            end--;
        }
        int start = end;
        while (start > 0 && data[start - 1] != '\n') {
            start--;
        }
        if (start == 0 || end - start < 3 || data[start] != 'S' || data[start + 1] != '\t') {
            throw new IOException("Unsigned client patch");
        }
        return start;
    }

    public static Manifest parse(byte[] data, int build, PublicKey key) throws IOException {
        if (data == null || data.length > MAX_MANIFEST) {
            throw new IOException("Invalid client patch size");
        }
        int separator = signedLength(data);
        // The text after "S" and the tab is the hex signature; trim drops the trailing newline.
        String signature = new String(data, separator + 2, data.length - separator - 2, "UTF-8").trim();
        // Needs 16 to 1024 bytes as an even number of lowercase hex digits, so hex(String) later
        // sees well-formed input.
        if (!signature.matches("(?:[0-9a-f]{2}){16,1024}")) {
            throw new IOException("Invalid client patch signature");
        }
        // The signature is verified before any record is read, so no unsigned content reaches the
        // parser.
        if (!verify(Arrays.copyOf(data, separator), hex(signature), key)) {
            throw new IOException("Client patch signature does not match");
        }
        // A limit of -1 keeps the empty string after the payload's final newline, so the last
        // element must be empty.
        String[] lines = new String(data, 0, separator, "UTF-8").split("\n", -1);
        if (!HEADER.equals(lines[0])) {
            throw new IOException("Unsupported client patch");
        }
        if (lines.length < 3 || !lines[lines.length - 1].isEmpty()) {
            throw new IOException("Malformed client patch");
        }
        String[] identity = lines[1].split("\t", -1);
        // Identity is P, an id of 1 to 999999999 (fits an int), a build of 1 to 9999 and a
        // description that cannot contain a tab.
        if (identity.length != 4 || !identity[0].equals("P")
                || !identity[1].matches("[1-9][0-9]{0,8}") || !identity[2].matches("[1-9][0-9]{0,3}")) {
            throw new IOException("Invalid client patch identity");
        }
        int id = Integer.parseInt(identity[1]);
        int patchBuild = Integer.parseInt(identity[2]);
        if (patchBuild != build) {
            throw new IOException("Client patch is for build " + patchBuild + ", this APK is build " + build);
        }
        String description = identity[3];
        LinkedHashMap<String, Whole> files = new LinkedHashMap<String, Whole>();
        LinkedHashMap<String, Table> tables = new LinkedHashMap<String, Table>();
        LinkedHashMap<String, Chunk> chunks = new LinkedHashMap<String, Chunk>();
        // path, size, whole and blocks describe the F record that is still collecting B records;
        // close stores it when the next F, T or C record arrives, or after the loop.
        String path = null;
        String whole = null;
        long size = 0;
        List<Block> blocks = null;
        for (int i = 2; i < lines.length - 1; i++) {
            String[] f = lines[i].split("\t", -1);
            if (f[0].equals("F") && f.length == 4) {
                // && binds tighter than ||, so the path must be one of the three allowed kinds,
                // must not repeat a stored file or the file still open, and the size must be 1 to
                // 10 digits.
                if (!f[1].equals(NATIVE) && !f[1].equals(METADATA) && !f[1].matches(DEX)
                        || files.containsKey(f[1]) || f[1].equals(path)
                        || !f[2].matches("[1-9][0-9]{0,9}") || !f[3].matches(SHA)) {
                    throw new IOException("Invalid patched file record");
                }
                close(files, path, size, whole, blocks);
                path = f[1];
                size = Long.parseLong(f[2]);
                whole = f[3];
                long limit = path.equals(NATIVE) ? MAX_NATIVE
                        : path.equals(METADATA) ? MAX_METADATA : MAX_DEX;
                if (size > limit) {
                    throw new IOException("Patched file too large");
                }
                blocks = new ArrayList<Block>();
            } else if (f[0].equals("B") && f.length == 4) {
                // A B record is accepted only while an F record is open; after T or C, blocks is
                // null.
                if (blocks == null || !f[1].matches("[0-9]{1,5}") || !f[2].matches("[1-9][0-9]{0,6}")
                        || !f[3].matches(SHA)) {
                    throw new IOException("Invalid patched file block");
                }
                int p = Integer.parseInt(f[1]);
                int s = Integer.parseInt(f[2]);
                // Every block is full size except the last. Example: size 600000 expects 262144,
                // 262144, then 600000 - 524288 = 75712. The long multiply avoids int overflow, and
                // an index past the end gives an expected size of zero or less, which no valid
                // size matches.
                long expected = Math.min(CHUNK, size - p * (long) CHUNK);
                // Indices must run 0, 1, 2... with no gaps, so blocks[i].index == i, which install
                // and assemble rely on.
                if (p != blocks.size() || s != expected) {
                    throw new IOException("Patched file blocks out of order");
                }
                blocks.add(new Block(p, s, f[3]));
            } else if (f[0].equals("T") && f.length == 4) {
                // A table record closes any open file, so B records cannot follow it.
                close(files, path, size, whole, blocks);
                path = null;
                whole = null;
                blocks = null;
                // Size is 1 to 8 digits but at most 8 MiB; paths must be unique and there may be
                // at most 400 tables.
                if (!f[1].matches(TABLE) || !f[2].matches("[1-9][0-9]{0,7}") || !f[3].matches(SHA)
                        || Long.parseLong(f[2]) > MAX_TABLE_BYTES || tables.containsKey(f[1])
                        || tables.size() >= MAX_TABLES) {
                    throw new IOException("Invalid patched table record");
                }
                tables.put(f[1], new Table(f[1], Long.parseLong(f[2]), f[3]));
            } else if (f[0].equals("C") && f.length == 5) {
                close(files, path, size, whole, blocks);
                path = null;
                whole = null;
                blocks = null;
                // The archive is 0 or 1, the index has up to 6 digits, the size is 1 to CHUNK
                // bytes, and there may be at most 4096 chunks.
                if (!f[1].matches("[01]") || !f[2].matches("[0-9]{1,6}")
                        || !f[3].matches("[1-9][0-9]{0,6}") || !f[4].matches(SHA)
                        || Integer.parseInt(f[3]) > CHUNK || chunks.size() >= MAX_CHUNKS) {
                    throw new IOException("Invalid patched archive chunk");
                }
                Chunk chunk = new Chunk(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), f[4]);
                // Chunks are unique by archive and index, not by hash, so two positions may share
                // content.
                if (chunks.put(chunk.archive + ":" + chunk.index, chunk) != null) {
                    throw new IOException("Duplicate patched archive chunk");
                }
            } else {
                throw new IOException("Unknown client patch record");
            }
        }
        // Stores the last open file and checks its block count.
        close(files, path, size, whole, blocks);
        int dexCount = 0;
        for (String file : files.keySet()) {
            if (file.matches(DEX)) {
                dexCount++;
            }
        }
        // the dex files must be numbered from classes.dex on without gaps
        for (int i = 1; i <= dexCount; i++) {
            if (!files.containsKey(i == 1 ? "classes.dex" : "classes" + i + ".dex")) {
                throw new IOException("Patched dex files incomplete");
            }
        }
        // Metadata is accepted only together with the native library.
        if (files.containsKey(METADATA) && !files.containsKey(NATIVE)) {
            throw new IOException("Patched metadata without its game code");
        }
        if (files.isEmpty() && tables.isEmpty() && chunks.isEmpty()) {
            throw new IOException("Empty client patch");
        }
        return new Manifest(id, build, description, data, new ArrayList<Whole>(files.values()),
                new ArrayList<Table>(tables.values()), new ArrayList<Chunk>(chunks.values()));
    }

    /**
     * Does nothing when no file is open. Otherwise the block count must equal ceil(size / CHUNK),
     * so 600000 bytes need 3 blocks, which catches a block list cut short.
     */
    private static void close(Map<String, Whole> files, String path, long size,
                              String sha, List<Block> blocks) throws IOException {
        if (path == null) {
            return;
        }
        if (blocks.size() != (int) ((size + CHUNK - 1) / CHUNK)) {
            throw new IOException("Incomplete blocks of " + path);
        }
        files.put(path, new Whole(path, size, sha, blocks.toArray(new Block[0])));
    }

    /**
     * Builds the algorithm name from the key, so an RSA key uses SHA256withRSA and an EC key
     * SHA256withECDSA. Provider errors become IOException; a wrong signature returns false.
     */
    static boolean verify(byte[] payload, byte[] signature, PublicKey key) throws IOException {
        if (key == null) {
            throw new IOException("No client patch key");
        }
        String algorithm = key.getAlgorithm();
        if ("EC".equals(algorithm)) {
            algorithm = "ECDSA";
        }
        try {
            Signature verifier = Signature.getInstance("SHA256with" + algorithm);
            verifier.initVerify(key);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot verify client patch", e);
        }
    }

    public interface Fetcher {
        void fetch(String sha256, long size, File temporary, ResourceTransfer.Progress progress)
                throws IOException;
    }

    /**
     * Builds the download URL from the origin and the hash. fetchAll passes the folder that
     * matches the item's kind as the destination, and the Resource carries the expected name, size
     * and hash.
     */
    public static Fetcher fetcher(final String origin, final ResourceTransfer transfer) {
        return new Fetcher() {
            @Override
            public void fetch(String sha256, long size, File temporary,
                              ResourceTransfer.Progress progress) throws IOException {
                transfer.fetch(new URL(origin + "/downloads/content/2139/"
                                + sha256 + ".data"), temporary,
                        new ResourceTransfer.Resource(sha256 + ".data", size, sha256), progress);
            }
        };
    }

    public interface Base {
        InputStream open(String path) throws IOException;
    }

    /**
     * Each open call opens its own ZipFile. An absent entry closes the archive and returns null;
     * otherwise closing the returned stream also closes the archive, so callers must close it.
     */
    public static Base base(final File apk) {
        return new Base() {
            @Override
            public InputStream open(String path) throws IOException {
                final ZipFile archive = new ZipFile(apk);
                ZipEntry entry = archive.getEntry(path);
                if (entry == null) {
                    archive.close();
                    return null;
                }
                return new FilterInputStream(archive.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            archive.close();
                        }
                    }
                };
            }
        };
    }

    /**
     * One CHUNK-sized slice of a whole file; index is its position and size its exact length.
     */
    public static final class Block {
        public final int index;
        public final int size;
        public final String sha256;

        Block(int index, int size, String sha256) {
            this.index = index;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * A file that replaces an APK entry, checked by its whole-file hash and its ordered blocks.
     */
    public static final class Whole {
        public final String path;
        public final long size;
        public final String sha256;
        public final Block[] blocks;

        Whole(String path, long size, String sha256, Block[] blocks) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
            this.blocks = blocks;
        }

        boolean dex() {
            return path.matches(DEX);
        }

        boolean metadata() {
            return path.equals(METADATA);
        }

        String folder() {
            // Native library and metadata share the "native" folder; only dex files go to "dex".
            return dex() ? "dex" : "native";
        }

        String fileName() {
            // Stored names come from the content hash, so different revisions of a path never
            // clash, and prune can keep them by name.
            return sha256 + (dex() ? ".dex" : metadata() ? ".dat" : ".so");
        }
    }

    public static final class Table {
        public final String path;
        public final long size;
        public final String sha256;

        Table(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    public static final class Chunk {
        public final int archive;
        public final int index;
        public final int size;
        public final String sha256;

        Chunk(int archive, int index, int size, String sha256) {
            this.archive = archive;
            this.index = index;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * A parsed, verified patch. raw holds the signed bytes unchanged.
     */
    public static final class Manifest {
        public final int id;
        public final int build;
        public final String description;
        final byte[] raw;
        public final List<Whole> files;
        public final Whole nativeLibrary;
        public final Whole metadata;
        public final List<Whole> dex;
        public final List<Table> tables;
        public final List<Chunk> chunks;

        /**
         * parse keeps paths unique, so there is at most one metadata file and one native file; any
         * file that is neither dex nor metadata is taken as the native library.
         */
        Manifest(int id, int build, String description, byte[] raw,
                 List<Whole> files, List<Table> tables, List<Chunk> chunks) {
            this.id = id;
            this.build = build;
            this.description = description;
            this.raw = raw;
            this.files = Collections.unmodifiableList(files);
            List<Whole> dexFiles = new ArrayList<Whole>();
            Whole code = null;
            Whole meta = null;
            for (Whole file : files) {
                if (file.dex()) {
                    dexFiles.add(file);
                } else if (file.metadata()) {
                    meta = file;
                } else {
                    code = file;
                }
            }
            nativeLibrary = code;
            metadata = meta;
            dex = Collections.unmodifiableList(dexFiles);
            this.tables = Collections.unmodifiableList(tables);
            this.chunks = Collections.unmodifiableList(chunks);
        }

        /**
         * Joins dex hashes with commas in manifest order, giving "" when the patch has no dex;
         * dexNames reverses this.
         */
        public String dexKey() {
            StringBuilder key = new StringBuilder();
            for (Whole file : dex) {
                key.append(key.length() == 0 ? "" : ",").append(file.sha256);
            }
            return key.toString();
        }
    }

    public static final class Applied {
        public final Manifest manifest;
        public final File nativeLibrary;
        public final File metadata;
        public final File chunkFolder;
        public final Map<String, File> tables;
        public final List<PatchBoot.Dex> dex;

        /**
         * paths maps APK entry paths to installed files; nativeLibrary and metadata stay null when
         * the manifest lacks them.
         */
        Applied(Manifest manifest, Map<String, File> paths, File chunks, Map<String, File> tables) {
            this.manifest = manifest;
            nativeLibrary = manifest.nativeLibrary == null ? null : paths.get(NATIVE);
            metadata = manifest.metadata == null ? null : paths.get(METADATA);
            chunkFolder = chunks;
            this.tables = Collections.unmodifiableMap(tables);
            List<PatchBoot.Dex> files = new ArrayList<PatchBoot.Dex>();
            for (Whole file : manifest.dex) {
                files.add(new PatchBoot.Dex(paths.get(file.path), file.size, file.sha256));
            }
            dex = Collections.unmodifiableList(files);
        }

        public Set<String> tablePaths() {
            return tables.keySet();
        }

        public String dexKey() {
            return PatchBoot.key(dex);
        }
    }

    /**
     * Passes each launch milestone to the guard at most once per instance; an id of 0 means no
     * patch and is always ignored.
     */
    public static final class Start {
        private final PatchBoot.Guard guard;
        private boolean released;
        private boolean counted;
        private boolean recorded;

        public Start(PatchBoot.Guard guard) {
            this.guard = guard;
        }

        /**
         * Releases the guard on the first call only; later calls return false.
         */
        public synchronized boolean resourceCheck(int id) throws IOException {
            if (id == 0 || released) {
                return false;
            }
            released = true;
            guard.release(id);
            return true;
        }

        /**
         * Skipped once the start is counted or a login result is already recorded.
         */
        public synchronized boolean unityStarting(int id) throws IOException {
            if (id == 0 || counted || recorded) {
                return false;
            }
            guard.starting(id);
            counted = true;
            return true;
        }

        /**
         * Records one login outcome: complete calls reached, otherwise fail; only the first call
         * counts.
         */
        public synchronized boolean login(int id, boolean complete) throws IOException {
            if (id == 0 || recorded) {
                return false;
            }
            recorded = true;
            if (complete) {
                guard.reached(id);
            } else {
                guard.fail(id);
            }
            return true;
        }
    }

    /**
     * Keeps three numbers in a file: failed manual starts, starts still to skip, and the last
     * pause length.
     */
    public static final class Placement {
        public static final int LIMIT = 3;
        public static final int MAX_PAUSE = 48;
        private final File file;
        private boolean counted;

        public Placement(File file) {
            this.file = file;
        }

        /**
         * While skips remain, one is used and the start is refused. At LIMIT failures the pause
         * doubles between 3 and 48: from 0 it becomes 3, stored as (0, 2, 3), so this call and the
         * next two are refused; later pauses are 6, 12, 24, then 48. Only manual starts add a
         * failure, and they are cleared by reached.
         */
        public synchronized boolean begin(boolean manual) throws IOException {
            int[] state = read();
            if (state[1] > 0) {
                save(state[0], state[1] - 1, state[2]);
                return false;
            }
            if (state[0] >= LIMIT) {
                int pause = Math.min(MAX_PAUSE, Math.max(LIMIT, state[2] * 2));
                save(0, pause - 1, pause);
                return false;
            }
            if (manual) {
                save(state[0] + 1, 0, state[2]);
                counted = true;
            }
            return true;
        }

        /**
         * Resets all counters only if this instance counted a manual start, so a non-manual launch
         * cannot clear failures.
         */
        public synchronized void reached() throws IOException {
            if (!counted) {
                return;
            }
            counted = false;
            save(0, 0, 0);
        }

        public synchronized int paused() throws IOException {
            return read()[1];
        }

        /**
         * A missing file, a wrong field count or any field outside 0 to 999 reads as all zeros.
         */
        private int[] read() throws IOException {
            if (!file.isFile()) {
                return new int[3];
            }
            String[] numbers = new String(ClientPatch.readAll(file, 64), "UTF-8").trim().split("\t");
            if (numbers.length != 3) {
                return new int[3];
            }
            int[] values = new int[3];
            for (int i = 0; i < 3; i++) {
                if (!numbers[i].matches("[0-9]{1,3}")) {
                    return new int[3];
                }
                values[i] = Integer.parseInt(numbers[i]);
            }
            return values;
        }

        private void save(int failures, int pauses, int pause) throws IOException {
            File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot prepare " + folder.getName());
            }
            ClientPatch.write(file, failures + "\t" + pauses + "\t" + pause);
        }
    }

    // hash the blocks of the installed APK files first, fetch only the blocks that are missing,
    // then build whole files from verified disk/APK blocks
    public static Applied install(Manifest manifest, File storage, Base base, Fetcher fetcher,
                                  ResourceTransfer.Progress progress, int workers) throws IOException {
        return install(manifest, storage, base, fetcher, progress, workers, Collections.<String>emptySet());
    }

    /**
     * Storage folders are created up front; the "blocks" staging folder is created in fetchAll
     * only when something is missing.
     */
    public static Applied install(Manifest manifest, File storage, Base base, Fetcher fetcher,
                                  ResourceTransfer.Progress progress, int workers,
                                  Set<String> keepRevisions) throws IOException {
        directory(storage);
        File nativeDirectory = new File(storage, "native");
        File dexDirectory = new File(storage, "dex");
        File tableDirectory = new File(storage, "tables");
        File stageDirectory = new File(storage, "blocks");
        File chunks = new File(storage, "chunks");
        directory(nativeDirectory);
        directory(dexDirectory);
        directory(tableDirectory);
        directory(chunks);
        LinkedHashMap<String, File> paths = new LinkedHashMap<String, File>();
        LinkedHashMap<Whole, boolean[]> pending = new LinkedHashMap<Whole, boolean[]>();
        LinkedHashMap<String, Long> missing = new LinkedHashMap<String, Long>();
        for (Whole file : manifest.files) {
            File target = new File(new File(storage, file.folder()), file.fileName());
            paths.put(file.path, target);
            // A target that PatchBoot.stamped accepts for this size and hash is reused and needs
            // no blocks.
            if (PatchBoot.stamped(target, file.size, file.sha256)) {
                continue;
            }
            // ready[i] becomes true only when APK block i has the same length and hash as the
            // manifest block.
            boolean[] ready = new boolean[file.blocks.length];
            InputStream apkSource = base.open(file.path);
            if (apkSource != null) {
                try {
                    byte[] block = new byte[BLOCK];
                    // Reads the APK entry block by block in index order, matching block i to the
                    // i-th read; at end of stream the rest stay false.
                    for (Block entry : file.blocks) {
                        int length = readBlock(apkSource, block);
                        if (length <= 0) {
                            break;
                        }
                        ResourceTransfer.checkCancelled();
                        ready[entry.index] = length == entry.size && sha256(block, length).equals(entry.sha256);
                    }
                } finally {
                    apkSource.close();
                }
            }
            for (Block entry : file.blocks) {
                if (!ready[entry.index]) {
                    // Keyed by hash, so identical blocks in any file are downloaded once.
                    missing.put(entry.sha256, (long) entry.size);
                }
            }
            pending.put(file, ready);
        }
        LinkedHashMap<String, File> tables = new LinkedHashMap<String, File>();
        // Hashing existing tables and chunks reports no progress, but still stops on cancellation.
        ResourceTransfer.Progress cancellationOnly = new ResourceTransfer.Progress() {
            @Override
            public void update(String stage, long done, long total) throws IOException {
                ResourceTransfer.checkCancelled();
            }
        };
        for (Table table : manifest.tables) {
            File target = new File(tableDirectory, table.sha256 + ".data");
            tables.put(table.path, target);
            if (!ResourceTransfer.valid(target, new ResourceTransfer.Resource(
                    table.sha256 + ".data", table.size, table.sha256), cancellationOnly)) {
                // The tab suffix routes the download to the tables folder in fetchAll; bare hashes
                // go to the staging folder.
                missing.put(table.sha256 + "\ttable", table.size);
            }
        }
        for (Chunk chunk : manifest.chunks) {
            File target = new File(chunks, chunk.sha256 + ".data");
            if (!ResourceTransfer.valid(target, new ResourceTransfer.Resource(
                    chunk.sha256 + ".data", chunk.size, chunk.sha256), cancellationOnly)) {
                missing.put(chunk.sha256 + "\tchunk", (long) chunk.size);
            }
        }
        long totalBytes = 0;
        for (long size : missing.values()) {
            totalBytes += size;
        }
        if (!missing.isEmpty()) {
            // The progress total is the sum of every missing item's size.
            fetchAll(missing, stageDirectory, tableDirectory, chunks, fetcher, progress, totalBytes, workers);
        }
        // Assembly starts only after every download has finished, so each staged block is on disk.
        for (Map.Entry<Whole, boolean[]> entry : pending.entrySet()) {
            assemble(entry.getKey(), paths.get(entry.getKey().path), entry.getValue(), base, stageDirectory);
        }
        // Staged blocks are only needed for assembly and are removed afterwards.
        for (File block : list(stageDirectory)) {
            delete(block);
        }
        // A null set skips pruning. Any other set, even the empty one from the short overload,
        // keeps only this manifest's files plus the listed names.
        if (keepRevisions != null) {
            Set<String> live = names(manifest);
            live.addAll(keepRevisions);
            prune(storage, live);
        }
        return new Applied(manifest, paths, chunks, tables);
    }

    /**
     * Copies each patched table to folder/path. The ledger lists table paths placed here before,
     * so tables dropped by a later patch, or by a null applied, can be deleted unless keep names
     * them.
     */
    public static void installTables(Applied applied, File folder, Set<String> keep) throws IOException {
        directory(folder);
        File ledger = new File(folder, ".jade-patch-tables");
        // table paths installed earlier, as recorded in the ledger
        Set<String> recorded = new LinkedHashSet<String>();
        if (ledger.isFile()) {
            // Ledger lines that are not valid table paths are ignored.
            for (String line : new String(readAll(ledger, 1048576), "UTF-8").split("\n")) {
                if (line.matches(TABLE)) {
                    recorded.add(line);
                }
            }
        }
        Map<String, File> installed = applied == null ? Collections.<String, File>emptyMap() : applied.tables;
        Map<String, Table> byPath = new HashMap<String, Table>();
        if (applied != null) {
            for (Table table : applied.manifest.tables) {
                byPath.put(table.path, table);
            }
        }
        // record the new paths before touching the files so an interrupted install can be undone
        Set<String> owned = new LinkedHashSet<String>(recorded);
        owned.addAll(installed.keySet());
        if (!owned.equals(recorded)) {
            saveLedger(ledger, owned);
        }
        for (Map.Entry<String, File> entry : installed.entrySet()) {
            Table table = byPath.get(entry.getKey());
            File target = child(folder, entry.getKey());
            // A target with the same size and hash is left as is.
            if (target.isFile() && target.length() == table.size && sha256(target).equals(table.sha256)) {
                continue;
            }
            directory(target.getParentFile());
            // Copies into a temporary file next to the target and checks it before renaming.
            File temporary = new File(target.getPath() + ".jade-patch");
            copy(entry.getValue(), temporary);
            if (!sha256(temporary).equals(table.sha256)) {
                delete(temporary);
                throw new IOException("Patched table checksum failed: " + table.path);
            }
            // If the rename fails, the target is deleted and the rename is tried once more.
            if (!temporary.renameTo(target) && (!target.delete() || !temporary.renameTo(target))) {
                throw new IOException("Cannot install patched table: " + table.path);
            }
        }
        // Previously recorded tables that are missing from this patch are deleted unless keep
        // lists them.
        for (String path : recorded) {
            if (!installed.containsKey(path) && !keep.contains(path)) {
                delete(child(folder, path));
            }
        }
        // With no tables the ledger is removed; otherwise it is narrowed to the installed set,
        // dropping paths that were deleted or kept.
        if (installed.isEmpty()) {
            delete(ledger);
        } else if (!installed.keySet().equals(owned)) {
            saveLedger(ledger, installed.keySet());
        }
    }

    /**
     * Loops because read may return fewer bytes; the result is less than the buffer size only at
     * end of stream, and 0 when nothing is left.
     */
    private static int readBlock(InputStream source, byte[] block) throws IOException {
        int offset = 0;
        while (offset < block.length) {
            int length = source.read(block, offset, block.length - offset);
            if (length < 0) {
                break;
            }
            offset += length;
        }
        return offset;
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[64 << 10];
        try (InputStream input = new FileInputStream(file)) {
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        }
        return hex(digest.digest());
    }

    static String sha256(byte[] data, int length) {
        MessageDigest digest = digest();
        digest.update(data, 0, length);
        return hex(digest.digest());
    }

    /**
     * Downloads every missing item on a pool of 1 to min(workers, items) threads and reports
     * combined progress against total.
     */
    private static void fetchAll(final Map<String, Long> missing, final File blocks, final File tables,
                                 final File chunks, final Fetcher fetcher,
                                 final ResourceTransfer.Progress progress, final long total,
                                 int workers) throws IOException {
        directory(blocks);
        // Shared byte counter for all jobs, guarded by its own monitor.
        final long[] completed = new long[1];
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(workers, missing.size())));
        List<Future<Void>> jobs = new ArrayList<Future<Void>>();
        try {
            for (final Map.Entry<String, Long> work : missing.entrySet()) {
                jobs.add(pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {
                        String key = work.getKey();
                        // Keys start with the 64-digit hash; the suffix, if any, selects the
                        // folder.
                        String sha256 = key.substring(0, 64);
                        File folder = key.endsWith("\ttable") ? tables
                                : key.endsWith("\tchunk") ? chunks : blocks;
                        long size = work.getValue();
                        // mine holds this job's last reported count, so only the difference is
                        // added. Example: reports of 100 then 250 add 100, then 150, and a restart
                        // reporting a lower count subtracts.
                        final long[] mine = new long[1];
                        fetcher.fetch(sha256, size, folder, new ResourceTransfer.Progress() {
                            @Override
                            public void update(String stage, long done, long ignored) throws IOException {
                                ResourceTransfer.checkCancelled();
                                // only download progress advances the bar
                                if (!"Downloading".equals(stage)) {
                                    return;
                                }
                                long current;
                                synchronized (completed) {
                                    completed[0] += done - mine[0];
                                    mine[0] = done;
                                    current = completed[0];
                                }
                                progress.update("Updating", Math.min(current, total), total);
                            }
                        });
                        // Tops the counter up to the full size in case the fetcher reported less
                        // than everything.
                        synchronized (completed) {
                            completed[0] += size - mine[0];
                            mine[0] = size;
                        }
                        return null;
                    }
                }));
            }
            // Waits in submission order and rethrows the first failure; the finally block then
            // interrupts the remaining jobs.
            for (Future<Void> job : jobs) {
                try {
                    job.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Download paused");
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new IOException("Client patch download failed", cause);
                }
            }
            progress.update("Updating", total, total);
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Rebuilds a whole file in a .part file from APK blocks marked ready and staged blocks, checks
     * each block's hash and the whole-file hash, then renames it into place, makes it read-only
     * and stamps it.
     */
    private static void assemble(Whole file, File target, boolean[] ready, Base base, File blocks)
            throws IOException {
        File part = new File(target.getPath() + ".part");
        delete(part);
        MessageDigest digest = digest();
        byte[] block = new byte[BLOCK];
        InputStream apkSource = base.open(file.path);
        try (FileOutputStream output = new FileOutputStream(part)) {
            for (Block entry : file.blocks) {
                ResourceTransfer.checkCancelled();
                // The APK entry is read for every block, not just ready ones, so the stream stays
                // aligned with the block index.
                int length = apkSource == null ? -1 : readBlock(apkSource, block);
                if (ready[entry.index]) {
                    // A ready block is checked again, because the APK may have changed since it
                    // was first hashed.
                    if (length != entry.size || !sha256(block, length).equals(entry.sha256)) {
                        throw new IOException("Installed " + file.path + " changed while patching");
                    }
                } else {
                    File staged = new File(blocks, entry.sha256 + ".data");
                    if (staged.length() != entry.size) {
                        throw new IOException("Missing block of " + file.path);
                    }
                    try (DataInputStream source = new DataInputStream(
                            new FileInputStream(staged))) {
                        source.readFully(block, 0, entry.size);
                    }
                    if (!sha256(block, entry.size).equals(entry.sha256)) {
                        throw new IOException("Block checksum failed: " + file.path);
                    }
                }
                digest.update(block, 0, entry.size);
                output.write(block, 0, entry.size);
            }
            // Synced before the size and hash check and the rename, so the renamed file's contents
            // are on disk.
            output.getFD().sync();
        } finally {
            if (apkSource != null) {
                apkSource.close();
            }
        }
        if (part.length() != file.size || !hex(digest.digest()).equals(file.sha256)) {
            delete(part);
            throw new IOException("Patched file checksum failed: " + file.path);
        }
        // Earlier copies were made read-only, so write access is restored before deleting.
        if (target.exists()) {
            target.setWritable(true);
            delete(target);
        }
        if (!part.renameTo(target)) {
            throw new IOException("Cannot save patched " + file.path);
        }
        target.setReadOnly();
        PatchBoot.stamp(target, file.sha256);
    }

    /**
     * Writes to a .part file and renames it over the target; if the rename fails, the target is
     * deleted and the rename retried.
     */
    static void write(File target, String value) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream output = new FileOutputStream(part)) {
            output.write(value.getBytes("UTF-8"));
            output.getFD().sync();
        }
        if (!part.renameTo(target)) {
            delete(target);
            if (!part.renameTo(target)) {
                throw new IOException("Cannot save " + target.getName());
            }
        }
    }

    /**
     * Rejects files larger than maximum before allocating.
     */
    static byte[] readAll(File file, int maximum) throws IOException {
        if (file.length() > maximum) {
            throw new IOException("Oversized " + file.getName());
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
        }
        return data;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first.
     */
    static String hex(byte[] value) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte item : value) {
            int bits = item & 0xff;
            text.append(digits[bits >>> 4]).append(digits[bits & 15]);
        }
        return text.toString();
    }

    /**
     * Expects an even number of hex digits, as the signature check ensures; an odd final digit
     * would be dropped.
     */
    static byte[] hex(String value) {
        byte[] data = new byte[value.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 << 10];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.getFD().sync();
        }
    }

    /**
     * SHA-256 must be present on every Java platform, so its absence is treated as impossible.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static void directory(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot prepare client patch storage");
        }
    }

    /**
     * A file that is already missing is not an error.
     */
    private static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot remove " + file.getName());
        }
    }

    /**
     * listFiles returns null for a non-folder or on an I/O error; that is treated as empty.
     */
    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void saveLedger(File ledger, Set<String> revisions) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String revision : revisions) {
            text.append(revision).append('\n');
        }
        write(ledger, text.toString());
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the result must lie strictly inside the
     * folder or an IOException is thrown.
     */
    private static File child(File folder, String relative) throws IOException {
        File file = new File(folder, relative).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("Patched table leaves its storage");
        }
        return file;
    }

    // the derived file names owned by the given manifests; null manifests are skipped
    public static Set<String> names(Manifest... manifests) {
        Set<String> names = new HashSet<String>();
        for (Manifest manifest : manifests) {
            if (manifest == null) {
                continue;
            }
            for (Whole file : manifest.files) {
                names.add(file.fileName());
            }
            for (Table table : manifest.tables) {
                names.add(table.sha256 + ".data");
            }
            for (Chunk chunk : manifest.chunks) {
                names.add(chunk.sha256 + ".data");
            }
        }
        return names;
    }

    // dex file names for a comma-separated key of SHA-256 values
    public static Set<String> dexNames(String key) {
        Set<String> names = new HashSet<String>();
        // Entries that are not 64 lowercase hex digits are skipped, so an empty key gives an empty
        // set.
        for (String sha256 : key.split(",")) {
            if (sha256.matches(SHA)) {
                names.add(sha256 + ".dex");
            }
        }
        return names;
    }

    // keep exactly the listed derived files (their .ok stamps included); every other file
    // and subfolder in the storage folders is removed
    public static void prune(File storage, Set<String> keep) throws IOException {
        for (String directoryName : new String[] {"native", "dex", "tables", "chunks"}) {
            // Folder deletes here ignore failure, while file deletes throw.
            for (File file : list(new File(storage, directoryName))) {
                if (file.isDirectory()) {
                    pruneDerived(file, keep);
                    file.delete();
                    continue;
                }
                String name = file.getName();
                // A stamp "x.ok" is kept or removed together with x.
                if (name.endsWith(".ok")) {
                    name = name.substring(0, name.length() - 3);
                }
                if (!keep.contains(name)) {
                    file.setWritable(true);
                    delete(file);
                }
            }
        }
    }

    // inside subfolders only files whose name starts with a kept dex hash survive
    private static void pruneDerived(File folder, Set<String> keep) {
        for (File file : list(folder)) {
            if (file.isDirectory()) {
                pruneDerived(file, keep);
                file.delete();
                continue;
            }
            String name = file.getName();
            if (name.length() >= 64 && name.substring(0, 64).matches(SHA)
                    && keep.contains(name.substring(0, 64) + ".dex")) {
                continue;
            }
            file.delete();
        }
    }

    // remove the boot stamp, every derived file not listed and the staged assembly blocks
    public static void clear(File storage) throws IOException {
        clear(storage, Collections.<String>emptySet());
    }

    public static void clear(File storage, Set<String> keep) throws IOException {
        // The boot stamp is removed before files are pruned.
        PatchBoot.remove(storage);
        prune(storage, keep);
        for (File block : list(new File(storage, "blocks"))) {
            delete(block);
        }
    }
}
