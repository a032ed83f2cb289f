/*
 * Starts a patch's Java code in place of the APK's own dex, guarded by a per-device attempt
 * ledger. plan reads a boot list naming a patch id, the APK fingerprint it targets and its dex
 * files by size and SHA-256. boot checks that fingerprint, the ledger and each file's stamp, then
 * builds a DexClassLoader through reflection and swaps it into the LoadedApk and base context. On
 * success it records the id and key in system properties, which activityCreated and crashed read
 * to count one start per process. Guard keeps "id\tcount" in attempts and moves an id into bad
 * once its count reaches MAX_ATTEMPTS.
 */
package jade.hosted;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Patch boot state and a bounded start-attempt ledger. */
public final class PatchBoot {
    public static final String BOOT = "boot-v2";
    /**
     * LEGACY names an older boot list that save and remove delete; HEADER must be the boot list's
     * first line.
     */
    public static final String LEGACY = "boot", HEADER = "jade-patch-boot-v2", LOADER = "own-class-loader";
    private static final String BOOTED_ID = "jade.patch.booted.id", BOOTED_KEY = "jade.patch.booted.key";
    /**
     * Set by whichever of activityCreated or crashed runs first, so each process records at most
     * one start; both methods synchronize on the class.
     */
    static boolean counted;
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Lowercase hex only; the same value names the dex file on disk.
     */
    private static final String SHA = "[0-9a-f]{64}";

    private PatchBoot() { }

    /**
     * Gives 0 when no patch booted or the property is not 1 to 9 digits; the digit limit keeps
     * parseInt inside int range.
     */
    public static int bootedId() {
        String s = System.getProperty(BOOTED_ID, "0");
        return s.matches("[0-9]{1,9}") ? Integer.parseInt(s) : 0;
    }

    public static String bootedKey() { return System.getProperty(BOOTED_KEY, ""); }

    public static final class Dex {
        public final File file;
        public final long size;
        public final String sha256;
        public Dex(File file, long size, String sha256) {
            this.file = file; this.size = size; this.sha256 = sha256;
        }
    }

    /**
     * One parsed boot list; id is 1 or more, because plan rejects 0, which bootedId uses for none.
     */
    public static final class Plan {
        public final int id;
        public final String base;
        public final List<Dex> dex;
        Plan(int id, String base, List<Dex> dex) {
            this.id = id; this.base = base; this.dex = Collections.unmodifiableList(dex);
        }
        public String key() { return PatchBoot.key(dex); }
    }

    /**
     * Joins hashes with commas in plan order, e.g. "aa..,bb.."; the same files in another order
     * give a different key.
     */
    public static String key(List<Dex> dex) {
        StringBuilder out = new StringBuilder();
        for (Dex one : dex) out.append(out.length() == 0 ? "" : ",").append(one.sha256);
        return out.toString();
    }

    /** Start a verified patch class loader, or leave the normal APK loader active. */
    public static String boot(Object base, File root, ClassLoader parent, File optimize, String[] apkPaths, String[] sharedLibraryLoaders) throws IOException {
        // No boot list means the normal loader stays; a malformed list throws instead.
        Plan plan = plan(root);
        if (plan == null) return "no Java patch";
        // An empty fingerprint never equals a plan base, because plan requires a "size:" prefix.
        String app = apkPaths.length > 0 && apkPaths[0] != null ? base(new File(apkPaths[0])) : "";
        // The list is deleted so later starts skip it at once.
        if (!plan.base.equals(app)) { remove(root); return "patch " + plan.id + " is for another APK; APK Java (the resource check installs this APK's patch)"; }
        Guard ledger = new Guard(root);
        // broken first settles any pending attempt count into the bad list.
        if (ledger.broken(plan.id)) return "patch " + plan.id + " is off on this device";
        // A missing or changed dex file stops here without touching the ledger, leaving the APK
        // loader active.
        for (Dex dex : plan.dex) if (!stamped(dex.file, dex.size, dex.sha256)) return "patch " + plan.id + " incomplete; the resource check repairs it";
        StringBuilder extras = new StringBuilder();
        ClassLoader loader;
        try {
            loader = open(parent, plan.dex, optimize, apkPaths, sharedLibraryLoaders, new File(root, "native"), extras);
            install(base, parent, loader, extras);
        } catch (Throwable t) {
            // Setting the count to MAX_ATTEMPTS makes broken return true on the next start.
            ledger.fail(plan.id);
            throw new IOException("Patch " + plan.id + " Java code not loaded; off from the next start", t);
        }
        // Set only after install succeeds, so starts are counted only for a loader that really
        // took over.
        System.setProperty(BOOTED_ID, Integer.toString(plan.id));
        System.setProperty(BOOTED_KEY, plan.key());
        watchCrashes(root);
        return "patch " + plan.id + " Java code active (" + plan.dex.size() + " dex, own class loader" + extras + ")";
    }

    /** Counts the booted patch's start once, at the first activity. */
    public static synchronized String activityCreated(File root) throws IOException {
        int id = bootedId();
        if (counted || id == 0) return null;
        counted = true;
        new Guard(root).starting(id);
        return "patch " + id + " start counted (first activity)";
    }

    /**
     * Chains to the previous default handler; errors from crashed are swallowed so that handler
     * still runs.
     */
    static void watchCrashes(final File root) {
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable failure) {
                try { crashed(root); } catch (Throwable ignored) { }
                if (old != null) old.uncaughtException(thread, failure);
            }
        });
    }

    /** Counts the booted patch's start when the process crashes before any activity. */
    public static synchronized String crashed(File root) throws IOException {
        int id = bootedId();
        if (counted || id == 0) return null;
        counted = true;
        new Guard(root).starting(id);
        return "patch " + id + " start counted (crash before the first activity)";
    }

    static ClassLoader open(ClassLoader old, List<Dex> planned, File optimized, String[] apkPaths, String[] sharedLibraryLoaders, File nativeDir, StringBuilder extras) throws Exception {
        // Relies on BaseDexClassLoader internals; other app loaders are refused.
        Class<?> base = Class.forName("dalvik.system.BaseDexClassLoader");
        if (!base.isInstance(old)) throw new IllegalStateException("App class loader is not a BaseDexClassLoader");
        if (!optimized.isDirectory() && !optimized.mkdirs()) throw new IOException("Cannot prepare the patch code cache");
        Object pathList = field(base, "pathList").get(old);
        Set<String> apk = new HashSet<String>();
        // Canonical paths let the loop below tell the APK's own dex entries apart from others.
        for (String apkPath : apkPaths) if (apkPath != null) apk.add(new File(apkPath).getCanonicalPath());
        StringBuilder path = new StringBuilder();
        // Patch dex come first, so the new loader searches them before any entry appended later.
        for (Dex dex : planned) path.append(path.length() == 0 ? "" : File.pathSeparator).append(dex.file.getPath());
        Method name = Class.forName("dalvik.system.DexFile").getMethod("getName");
        Object[] dexElements = (Object[]) field(pathList.getClass(), "dexElements").get(pathList);
        int added = 0;
        for (Object element : dexElements) {
            Object file = field(element.getClass(), "dexFile").get(element);
            String from = file == null ? null : (String) name.invoke(file);
            // Entries without a DexFile and the APK's own dex are left out, so APK classes come
            // from the patch instead.
            if (from == null || apk.contains(new File(from).getCanonicalPath())) continue;
            path.append(File.pathSeparator).append(from);
            added++;
        }
        // Runtimes without a sharedLibraryLoaders field get shared libraries as plain dex path
        // entries, skipping paths already present.
        if (optional(base, "sharedLibraryLoaders") == null) {
            Set<String> known = new HashSet<String>(Arrays.asList(path.toString().split(File.pathSeparator)));
            for (String one : sharedLibraryLoaders == null ? new String[0] : sharedLibraryLoaders) {
                if (one == null || apk.contains(new File(one).getCanonicalPath()) || !known.add(one)) continue;
                path.append(File.pathSeparator).append(one);
                extras.append(", shared library on the dex path: ").append(new File(one).getName());
                added++;
            }
        }
        String nativePath = libraryPath(field(pathList.getClass(), "nativeLibraryDirectories").get(pathList), nativeDir);
        ClassLoader replacement = (ClassLoader) Class.forName("dalvik.system.DexClassLoader")
                .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                .newInstance(path.toString(), optimized.getPath(), nativePath, old.getParent());
        Object fresh = field(base, "pathList").get(replacement);
        // Every path entry must open; e.g. 2 patch dex plus 1 added entry expect 3 elements, and
        // fewer aborts boot.
        int opened = Array.getLength(field(fresh.getClass(), "dexElements").get(fresh));
        if (opened != planned.size() + added) throw new IllegalStateException("Patch dex files not opened: " + opened + "/" + (planned.size() + added));
        // Runtimes with that field keep the old loader's shared library loaders by copying the
        // field values.
        if (optional(base, "sharedLibraryLoaders") != null) copy(old, replacement, "sharedLibraryLoaders", "sharedLibraryLoadersAfter");
        return replacement;
    }

    /**
     * Takes an array or Iterable of directories and appends the patch directory last, e.g. "/a",
     * "/b" and "/p" give "/a:/b:/p" with ':' as separator.
     */
    static String libraryPath(Object value, File patchNative) {
        StringBuilder out = new StringBuilder();
        for (Object one : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value) {
            out.append(one).append(File.pathSeparator);
        }
        // No app directories means native libraries could not resolve, so boot fails.
        if (out.length() == 0) throw new IllegalStateException("App native library paths not found");
        return out.append(patchNative.getPath()).toString();
    }

    static void install(Object base, ClassLoader old, ClassLoader patched, StringBuilder extras) throws Exception {
        // The optional fields are replaced only while they still hold the old loader.
        Object loaded = field(base.getClass(), "mPackageInfo").get(base);
        if (loaded == null) throw new IllegalStateException("No LoadedApk behind the base context");
        Field packageLoader = field(loaded.getClass(), "mClassLoader");
        // Refuses if some other code has already replaced the package loader.
        if (packageLoader.get(loaded) != old) throw new IllegalStateException("LoadedApk holds another class loader");
        Field fallback = optional(loaded.getClass(), "mDefaultClassLoader");
        Field context = optional(base.getClass(), "mClassLoader");
        boolean fallbackOld = fallback != null && fallback.get(loaded) == old;
        boolean contextOld = context != null && context.get(base) == old;
        packageLoader.set(loaded, patched);
        if (fallbackOld) fallback.set(loaded, patched);
        if (contextOld) context.set(base, patched);
        if (fallback == null) extras.append(", LoadedApk default loader unchanged");
        // If the context still answers another loader, every field set above is restored before
        // failing.
        if (base.getClass().getMethod("getClassLoader").invoke(base) != patched) {
            packageLoader.set(loaded, old);
            if (fallbackOld) fallback.set(loaded, old);
            if (contextOld) context.set(base, old);
            throw new IllegalStateException("The base context still answers the APK's class loader");
        }
        // Only the calling thread's context loader changes.
        Thread.currentThread().setContextClassLoader(patched);
    }

    /**
     * Copies each named field present on both objects, skipping names missing on either side, and
     * returns how many were copied.
     */
    static int copy(Object from, Object to, String... names) throws Exception {
        int copied = 0;
        for (String name : names) {
            Field source = optional(from.getClass(), name), target = optional(to.getClass(), name);
            if (source == null || target == null) continue;
            target.set(to, source.get(from));
            copied++;
        }
        return copied;
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field out = optional(type, name);
        if (out == null) throw new NoSuchFieldException(type.getName() + "." + name);
        return out;
    }

    /**
     * Walks up the superclass chain, so the nearest declaration wins when a subclass redeclares a
     * name.
     */
    static Field optional(Class<?> type, String name) {
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field out = at.getDeclaredField(name);
                out.setAccessible(true);
                return out;
            } catch (NoSuchFieldException ignored) { }
        }
        return null;
    }

    /**
     * Fingerprint is APK length, then CRC hex and size of classes.dex, classes2.dex and so on
     * until the first missing number; e.g. "1000:1a2b/500,ff/20".
     */
    public static String base(File apk) throws IOException {
        StringBuilder out = new StringBuilder().append(apk.length());
        try (ZipFile zip = new ZipFile(apk)) {
            for (int i = 1; ; i++) {
                ZipEntry entry = zip.getEntry(i == 1 ? "classes.dex" : "classes" + i + ".dex");
                if (entry == null) break;
                out.append(i == 1 ? ":" : ",").append(Long.toHexString(entry.getCrc()))
                    .append('/').append(entry.getSize());
            }
        }
        return out.toString();
    }

    /**
     * Format: header, "id\t<n>", "base\t<fingerprint>", then "dex\t<size>\t<sha>" lines; blank
     * lines are skipped, any other bad line throws, and the file is capped at 64 KiB.
     */
    public static Plan plan(File root) throws IOException {
        File meta = new File(root, BOOT);
        if (!meta.isFile()) return null;
        String[] lines = new String(readAll(meta, 65536), "UTF-8").split("\n");
        if (lines.length < 4 || !HEADER.equals(lines[0])) throw new IOException("Invalid patch boot list");
        String[] id = lines[1].split("\t", -1), base = lines[2].split("\t", -1);
        if (id.length != 2 || !id[0].equals("id") || !id[1].matches("[1-9][0-9]{0,8}")) throw new IOException("Invalid patch boot id");
        if (base.length != 2 || !base[0].equals("base") || !base[1].matches("[0-9]{1,12}:[0-9a-f/,]{1,400}")) throw new IOException("Invalid patch boot base");
        List<Dex> dex = new ArrayList<Dex>();
        // Each dex resolves to dex/<sha>.dex under root.
        File dexRoot = new File(root, "dex").getCanonicalFile();
        for (int i = 3; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            String[] one = lines[i].split("\t", -1);
            if (one.length != 3 || !one[0].equals("dex") || !one[1].matches("[1-9][0-9]{0,9}") || !one[2].matches(SHA)) throw new IOException("Invalid patch boot line");
            dex.add(new Dex(new File(dexRoot, one[2] + ".dex"), Long.parseLong(one[1]), one[2]));
        }
        if (dex.isEmpty()) throw new IOException("Patch boot list without dex");
        return new Plan(Integer.parseInt(id[1]), base[1], dex);
    }

    /**
     * Removes the legacy list first, then writes the new one through write's rename.
     */
    public static void save(File root, int id, String base, List<Dex> dex) throws IOException {
        delete(new File(root, LEGACY));
        StringBuilder out = new StringBuilder(HEADER).append("\nid\t").append(id).append("\nbase\t").append(base).append('\n');
        for (Dex one : dex) out.append("dex\t").append(one.size).append('\t').append(one.sha256).append('\n');
        write(new File(root, BOOT), out.toString());
    }

    public static void remove(File root) throws IOException {
        delete(new File(root, BOOT));
        delete(new File(root, LEGACY));
    }

    /**
     * A stamp holds "sha:length:lastModified", so any size or timestamp change invalidates the
     * file without re-hashing it.
     */
    public static boolean stamped(File file, long size, String sha256) throws IOException {
        File stamp = new File(file.getPath() + ".ok");
        if (!file.isFile() || file.length() != size || !stamp.isFile()) return false;
        return (sha256 + ":" + file.length() + ":" + file.lastModified())
                .equals(new String(readAll(stamp, 256), "UTF-8"));
    }

    /**
     * Call only once the file is final; a later change to its timestamp makes stamped fail.
     */
    public static void stamp(File file, String sha256) throws IOException {
        write(new File(file.getPath() + ".ok"), sha256 + ":" + file.length() + ":" + file.lastModified());
    }

    /**
     * Synced before the rename so a crash leaves either the old file or the complete new one; if
     * the rename fails, the target is deleted and the rename retried once.
     */
    static void write(File file, String text) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(text.getBytes("UTF-8"));
            out.getFD().sync();
        }
        if (!part.renameTo(file)) { delete(file); if (!part.renameTo(file)) throw new IOException("Cannot save " + file.getName()); }
    }

    static byte[] readAll(File file, int max) throws IOException {
        // Size is checked before allocating, so max bounds memory use.
        if (file.length() > max) throw new IOException("Oversized " + file.getName());
        byte[] out = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { in.readFully(out); }
        return out;
    }

    /**
     * A missing file is not an error.
     */
    static void delete(File file) throws IOException { if (file.exists() && !file.delete()) throw new IOException("Cannot remove " + file.getName()); }

    /**
     * attempts holds one "id\tcount" line for the latest patch; bad holds one disabled id per
     * line.
     */
    public static final class Guard {
        private final File attempts, bad;
        public Guard(File root) { attempts = new File(root, "attempts"); bad = new File(root, "bad"); }

        public synchronized boolean broken(int id) throws IOException {
            settle();
            if (!bad.isFile()) return false;
            String[] lines = new String(readAll(bad, 65536), "UTF-8").split("\n");
            // Exact line match, so id 1 does not match a line "12".
            for (String one : lines) if (one.equals(Integer.toString(id))) return true;
            return false;
        }

        public synchronized void starting(int id) throws IOException {
            settle();
            int[] last = last();
            // Same id increments, another id restarts at 1: "7\t2" then starting(7) gives "7\t3",
            // and the next settle marks 7 bad; starting(8) gives "8\t1".
            write(attempts, id + "\t" + ((last != null && last[0] == id ? last[1] : 0) + 1));
        }

        /**
         * Resets the count to 0, replacing any other id's entry.
         */
        public synchronized void reached(int id) throws IOException { write(attempts, id + "\t0"); }

        /** Takes back one counted start unless the patch is already marked bad. */
        public synchronized void release(int id) throws IOException {
            // Does not settle first, and never takes the count below 0.
            if (bad.isFile()) {
                String[] lines = new String(readAll(bad, 65536), "UTF-8").split("\n");
                for (String one : lines) if (one.equals(Integer.toString(id))) return;
            }
            int[] last = last();
            if (last != null && last[0] == id && last[1] > 0) write(attempts, id + "\t" + (last[1] - 1));
        }

        public synchronized void fail(int id) throws IOException {
            // settle then moves the id into bad immediately.
            write(attempts, id + "\t" + MAX_ATTEMPTS);
            settle();
        }

        public synchronized String brokenIds() throws IOException {
            settle();
            // Ids joined by commas, e.g. "3,7"; empty when none.
            return bad.isFile() ? new String(readAll(bad, 65536), "UTF-8").trim().replace('\n', ',') : "";
        }

        private void settle() throws IOException {
            int[] last = last();
            if (last == null || last[1] < MAX_ATTEMPTS) return;
            String text = bad.isFile() ? new String(readAll(bad, 65536), "UTF-8") : "";
            // Newlines around both sides make the duplicate check match whole lines only; the
            // attempts file is left as is.
            if (!("\n" + text).contains("\n" + last[0] + "\n")) write(bad, text + last[0] + "\n");
        }

        private int[] last() throws IOException {
            if (!attempts.isFile()) return null;
            String[] one = new String(readAll(attempts, 64), "UTF-8").trim().split("\t");
            // Missing or malformed content counts as no earlier attempt.
            if (one.length != 2 || !one[0].matches("[1-9][0-9]{0,8}") || !one[1].matches("[0-9]{1,3}")) return null;
            return new int[] { Integer.parseInt(one[0]), Integer.parseInt(one[1]) };
        }
    }
}
