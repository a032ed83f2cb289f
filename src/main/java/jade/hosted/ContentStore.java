/*
 * Parses a tab-separated content index into entries and keeps a directory cache of the remote
 * (non-packaged) ones, fetched from an HTTPS origin and checked by a Verifier on a pool of daemon
 * worker threads. Workers take jobs through nextEntry from four queues in priority order: direct
 * demand from require, startup content from prefetchRequired, background downloads of missing
 * files, and warming (verifying files already on disk). All mutable state is guarded by the
 * store's own monitor, and wait/notifyAll links the workers with callers blocked in require or
 * awaitStartup. Byte counters are republished as immutable Progress and Readiness snapshots in
 * volatile fields, so readers need no lock. A ServerBusy failure lowers the number of concurrent
 * jobs, which then grows back by one per RAISE_AFTER_MILLIS.
 */
package jade.hosted;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** HTTPS cache shared by automatic warming and direct asset demand. */
public final class ContentStore implements Closeable {
    /**
     * One index line. The path may hold only letters, digits, underscore, space, parentheses, dot,
     * slash and hyphen, and must not start with a slash or contain ".." or an empty segment. The
     * cache file is named by digest plus ".data", not by path, so entries with equal digests map
     * to the same file.
     */
    public static final class Entry {
        public final String path;
        public final ResourceTransfer.Resource resource;
        /**
         * Packaged entries are left out of every byte total, and checkEntry rejects them.
         */
        public final boolean packaged;
        Entry(String path, long size, String digest, boolean packaged) {
            if (!path.matches("[A-Za-z0-9_ ()./-]+") || path.startsWith("/") || path.contains("..")
                    || path.contains("//"))
                throw new IllegalArgumentException("Invalid content path");
            this.path = path;
            this.packaged = packaged;
            resource = new ResourceTransfer.Resource(digest + ".data", size, digest);
        }
    }

    /**
     * Snapshot over all remote entries.
     */
    public static final class Progress {
        public final long downloadedBytes;
        public final long verifiedBytes;
        public final long presentBytes;
        public final long totalBytes;
        public final int percent;
        public final boolean complete;
        public final String error;
        Progress(long downloadedBytes, long verifiedBytes, long presentBytes,
                long totalBytes, String error) {
            this.downloadedBytes = downloadedBytes;
            this.verifiedBytes = verifiedBytes;
            this.presentBytes = presentBytes;
            this.totalBytes = totalBytes;
            this.error = error;
            // Complete means every remote file is on disk at full length; verification is not
            // required. With a total of zero, complete is true and the division below never runs.
            complete = presentBytes == totalBytes;
            // Capped at 99 until complete. Example: 150 of 200 bytes gives 75; 200 of 200 bytes
            // that are not yet present still give 99.
            percent = complete ? 100
                    : (int)Math.min(99L, downloadedBytes * 100 / totalBytes);
        }

        /**
         * Checks run in order, so "ready" wins over "retrying", and "retrying" wins over
         * "checking". "Checking" covers the case where all bytes are downloaded but some file is
         * not yet present.
         */
        public String label() {
            String label = "Extra content: " + percent + '%';
            if (complete) return label + " \u00B7 ready";
            if (error != null) return label + " \u00B7 retrying";
            if (downloadedBytes == totalBytes) return label + " \u00B7 checking";
            return label;
        }
    }

    /**
     * Same counters restricted to the required set; here completion needs every required byte
     * verified, not only present.
     */
    public static final class Readiness {
        public final long downloadedBytes;
        public final long verifiedBytes;
        public final long totalBytes;
        public final boolean complete;
        public final String error;
        Readiness(long downloadedBytes, long verifiedBytes, long totalBytes,
                String error) {
            this.downloadedBytes = downloadedBytes;
            this.verifiedBytes = verifiedBytes;
            this.totalBytes = totalBytes;
            complete = verifiedBytes == totalBytes;
            this.error = error;
        }
    }

    /**
     * Gets state reports for the oldest entry still requested through require; name is null with
     * "Ready" once no request remains.
     */
    public interface Observer {
        void update(String name, String state, long done, long total, String error);
    }

    static final int DEFAULT_WORKERS = 4;
    /**
     * After this many milliseconds a lowered worker limit may grow by one.
     */
    private static final long RAISE_AFTER_MILLIS = 30_000;
    /**
     * Decides whether a cached file matches its resource; false makes the worker delete the file
     * and fetch it again. The package-private constructors accept another implementation in place
     * of DEFAULT_VERIFIER.
     */
    interface Verifier {
        boolean valid(File file, ResourceTransfer.Resource resource,
                ResourceTransfer.Progress progress) throws IOException;
    }

    private static final Verifier DEFAULT_VERIFIER = new Verifier() {
        public boolean valid(File file, ResourceTransfer.Resource resource,
                ResourceTransfer.Progress progress) throws IOException {
            return ResourceTransfer.valid(file, resource, progress);
        }
    };
    private final Verifier verifier;
    /**
     * Index order is kept, so the background and warm queues follow index order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final LinkedList<Entry> demandQueue = new LinkedList<Entry>();
    private final LinkedList<Entry> requiredQueue = new LinkedList<Entry>();
    private final LinkedList<Entry> queue = new LinkedList<Entry>();
    private final LinkedList<Entry> warmQueue = new LinkedList<Entry>();
    /**
     * Paths verified since construction; a file found on disk at startup is only present until a
     * worker verifies it.
     */
    private final Set<String> verified = new HashSet<String>();
    private final Set<String> required = new HashSet<String>();
    /**
     * Paths whose final cache file exists with the expected length.
     */
    private final Set<String> present = new HashSet<String>();
    /**
     * Per-path bytes on disk, already clamped to the entry size by setDownloaded.
     */
    private final Map<String, Long> downloaded = new HashMap<String, Long>();
    /**
     * Entry to the worker thread handling it, so an entry has at most one job. release checks the
     * owner before removing a mapping.
     */
    private final Map<Entry, Thread> active = new HashMap<Entry, Thread>();
    /**
     * Count of threads blocked in require per entry; insertion order lets firstRequest name the
     * oldest one.
     */
    private final Map<Entry, Integer> requests = new LinkedHashMap<Entry, Integer>();
    private final List<Thread> workers = new ArrayList<Thread>();
    private final File directory;
    private final String origin;
    private final Observer observer;
    private final ResourceTransfer transfer;
    private final int maxWorkers;
    /**
     * Current cap on concurrent jobs, kept between 1 and maxWorkers; raiseAt is the wall-clock
     * millisecond after which the cap may rise.
     */
    private int allowed;
    private long raiseAt;
    /**
     * Set when a startup wait is abandoned outside background mode; nextEntry then skips
     * requiredQueue until prefetchRequired clears the flag.
     */
    private boolean requiredSuspended;
    private boolean background;
    private boolean closed;
    private long totalBytes;
    private long downloadedBytes;
    private long verifiedBytes;
    private long presentBytes;
    private long requiredTotal;
    private long requiredDownloaded;
    private long requiredVerified;
    /**
     * System.nanoTime value before which no new warm job starts; warming holds the single entry
     * being warmed, if any.
     */
    private long nextWarmAt;
    private Entry warming;
    private String lastError;
    private volatile Progress currentProgress =
        new Progress(0, 0, 0, 0, null);
    private volatile Readiness currentReadiness =
        new Readiness(0, 0, 0, null);

    public ContentStore(InputStream index, File directory, String origin,
            Observer observer) throws IOException {
        this(index, directory, origin, observer, new ResourceTransfer());
    }

    ContentStore(InputStream index, File directory, String origin,
            Observer observer, ResourceTransfer transfer) throws IOException {
        this(index, directory, origin, observer, transfer, DEFAULT_WORKERS);
    }

    ContentStore(InputStream index, File directory, String origin,
            Observer observer, ResourceTransfer transfer, int maxWorkers)
            throws IOException {
        this(index, directory, origin, observer, transfer, maxWorkers,
            DEFAULT_VERIFIER);
    }

    /**
     * Order matters: the origin is checked first, then the whole index is parsed, and only then is
     * the directory created and scanned. A malformed origin fails in the URL constructor with an
     * IOException subclass. Each index line after the "jade-content-v1" header holds path, size,
     * digest and a 0/1 packaged flag, separated by tabs.
     */
    ContentStore(InputStream in, File directory, String origin,
            Observer observer, ResourceTransfer transfer, int maxWorkers,
            Verifier verifier) throws IOException {
        if (verifier == null) throw new IllegalArgumentException("Verifier required");
        this.verifier = verifier;
        if (maxWorkers < 1)
            throw new IllegalArgumentException("At least one download worker is required");
        this.directory = directory;
        this.origin = origin;
        this.observer = observer;
        this.transfer = transfer;
        this.maxWorkers = maxWorkers;
        allowed = maxWorkers;
        URL parsed = new URL(origin);
        if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null
                || parsed.getQuery() != null || parsed.getRef() != null)
            throw new IOException("HTTPS content origin required");
        try(BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"))) {
            if (!"jade-content-v1".equals(reader.readLine()))
                throw new IOException("Unsupported content index");
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in a tab yields an
                // empty flag that fails the check below instead of a short array.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4
                        || !fields[3].equals("0") && !fields[3].equals("1"))
                    throw new IOException("Invalid content index");
                try {
                    Entry entry = new Entry(fields[0], Long.parseLong(fields[1]),
                        fields[2], fields[3].equals("1"));
                    if (entries.put(entry.path, entry) != null)
                        throw new IOException("Duplicate content path");
                } catch(IllegalArgumentException exception) {
                    throw new IOException("Invalid content entry", exception);
                }
                // Checked after each insert, so the 20,001st entry aborts parsing.
                if (entries.size() > 20_000)
                    throw new IOException("Content index too large");
            }
        }
        if (entries.isEmpty())
            throw new IOException("Empty content index");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Content storage unavailable");
        for (Entry entry : entries.values())
            if (!entry.packaged) {
                totalBytes += entry.resource.size;
                // A file of the right length only counts as present here; workers verify it later.
                if (published(entry))
                    markPresent(entry);
                setDownloaded(entry, cachedBytes(entry));
            }
    }

    /**
     * Length-only check; content is never read here.
     */
    private boolean published(Entry entry) {
        File cached = new File(directory, entry.resource.name);
        return cached.isFile() && cached.length() == entry.resource.size;
    }

    private void markPresent(Entry entry) {
        if (present.add(entry.path))
            presentBytes += entry.resource.size;
    }

    private void markAbsent(Entry entry) {
        if (present.remove(entry.path))
            presentBytes -= entry.resource.size;
    }

    /**
     * A complete cache file counts as its full size; otherwise the ".part" file's length counts,
     * unless it is longer than the resource. Example: size 1000 with a 400-byte part gives 400,
     * and a 1200-byte part gives 0.
     */
    private long cachedBytes(Entry entry) {
        File cached = new File(directory, entry.resource.name);
        if (cached.isFile() && cached.length() == entry.resource.size)
            return entry.resource.size;
        File part = new File(directory, entry.resource.name + ".part");
        long length = part.isFile() ? part.length() : 0;
        return length <= entry.resource.size ? length : 0;
    }

    /**
     * Stores the clamped value and adds only the difference to the totals, so repeated reports
     * never double count. Example: previous 300, new 500 adds 200. The required counter moves only
     * for paths already in the required set.
     */
    private void setDownloaded(Entry entry, long bytes) {
        long clamped = Math.max(0, Math.min(entry.resource.size, bytes));
        Long previous = downloaded.put(entry.path, clamped);
        long delta = clamped - (previous == null ? 0 : previous.longValue());
        downloadedBytes += delta;
        if (required.contains(entry.path)) requiredDownloaded += delta;
        publishProgress();
    }

    /**
     * Idempotent through the set's add result. It also marks the entry present and downloaded in
     * full.
     */
    private void markVerified(Entry entry) {
        if (verified.add(entry.path)) {
            verifiedBytes += entry.resource.size;
            if (required.contains(entry.path))
                requiredVerified += entry.resource.size;
        }
        markPresent(entry);
        setDownloaded(entry, entry.resource.size);
    }

    /**
     * Both snapshots are replaced wholesale, so a reader never sees counters from two different
     * moments in one object.
     */
    private void publishProgress() {
        currentProgress = new Progress(downloadedBytes, verifiedBytes,
            presentBytes, totalBytes, lastError);
        currentReadiness = new Readiness(requiredDownloaded, requiredVerified,
            requiredTotal, lastError);
    }

    /** Fully published files, bytes on disk, and already verified bytes. */
    public Progress progress() {
        return currentProgress;
    }

    public Readiness readiness() { return currentReadiness; }

    /**
     * Returns null for a path that is not in the index.
     */
    public synchronized Entry entry(String path) { return entries.get(path); }

    public synchronized List<Entry> remoteEntries() {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry entry : entries.values())
            if (!entry.packaged) result.add(entry);
        return result;
    }

    /** Starts background downloading and warming of all remaining remote content. */
    public synchronized void startBackground() {
        if (closed) return;
        background = true;
        publishProgress();
        Set<Entry> pending = new HashSet<Entry>(queue);
        Set<Entry> warm = new HashSet<Entry>(warmQueue);
        for (Entry entry : entries.values())
            if (!entry.packaged && !verified.contains(entry.path)
                    && present.contains(entry.path) && !required.contains(entry.path)
                    && !active.containsKey(entry) && warm.add(entry))
                warmQueue.add(entry);
        for (Entry entry : entries.values())
            if (!entry.packaged && !verified.contains(entry.path)
                    && !present.contains(entry.path) && !required.contains(entry.path)
                    && !active.containsKey(entry) && pending.add(entry))
                queue.add(entry);
        startWorkers();
        notifyAll();
    }

    /**
     * Tops the pool up to maxWorkers threads. Workers remove themselves only when closed, so after
     * the first call this normally starts nothing.
     */
    private void startWorkers() {
        if (closed) return;
        while (workers.size() < maxWorkers) {
            Thread worker = new Thread(new Runnable() {
                public void run() { downloadLoop(); }
            }, "jade-content-download-" + workers.size());
            worker.setDaemon(true);
            workers.add(worker);
            worker.start();
        }
    }

    /**
     * Requires the identical Entry object held in this store's map, so an equal-looking Entry from
     * elsewhere is rejected.
     */
    private void checkEntry(Entry entry) throws IOException {
        if (entry == null || entry.packaged || entries.get(entry.path) != entry)
            throw new IOException("Invalid remote content request");
    }

    /** Moves retained startup content ahead of automatic background warming. */
    public void prefetchRequired(Collection<Entry> candidates, boolean front)
            throws IOException {
        synchronized(this) {
            if (closed) throw new InterruptedIOException("Game closed");
            for (Entry entry : candidates) checkEntry(entry);
            requiredSuspended = false;
            List<Entry> missing = new ArrayList<Entry>();
            for (Entry entry : candidates) {
                if (required.add(entry.path)) {
                    requiredTotal += entry.resource.size;
                    Long known = downloaded.get(entry.path);
                    requiredDownloaded += known == null ? 0 : known.longValue();
                    if (verified.contains(entry.path))
                        requiredVerified += entry.resource.size;
                }
                queue.remove(entry);
                if (!verified.contains(entry.path) && !active.containsKey(entry)) {
                    requiredQueue.remove(entry);
                    missing.add(entry);
                }
            }
            // Example: requiredQueue [C] with missing [A, B] becomes [A, B, C] when front is true
            // and [C, A, B] otherwise.
            if (front) requiredQueue.addAll(0, missing);
            else requiredQueue.addAll(missing);
            publishProgress();
            startWorkers();
            notifyAll();
        }
    }

    /** Waits until every given resource is verified. */
    public void awaitAll(Collection<Entry> retained,
            ResourceTransfer.Progress visible) throws IOException {
        awaitStartup(retained, Collections.<Entry>emptyList(), visible);
    }

    /** Waits until required resources are verified and the other pending ones are present. */
    public void awaitStartup(Collection<Entry> required,
            Collection<Entry> pending, ResourceTransfer.Progress visible)
            throws IOException {
        LinkedHashSet<Entry> restore = new LinkedHashSet<Entry>(pending);
        restore.removeAll(new HashSet<Entry>(required));
        List<Entry> restoreMissing = new ArrayList<Entry>();
        synchronized(this) {
            long missingStartup = 0;
            for (Entry entry : required) {
                checkEntry(entry);
                if (!present.contains(entry.path)) {
                    Long known = downloaded.get(entry.path);
                    missingStartup += entry.resource.size
                            - (known == null ? 0 : known.longValue());
                }
            }
            for (Entry entry : restore) {
                checkEntry(entry);
                if (!present.contains(entry.path)) {
                    restoreMissing.add(entry);
                    Long known = downloaded.get(entry.path);
                    missingStartup += entry.resource.size
                            - (known == null ? 0 : known.longValue());
                }
            }
            // 64 MiB headroom plus the missing bytes. Example: 100,000,000 missing bytes need
            // 167,108,864 free and report "0.17 GB". The check is skipped when nothing is missing.
            long reserve = 64L * 1024 * 1024 + missingStartup;
            if (missingStartup > 0 && directory.getUsableSpace() < reserve)
                throw new IOException(String.format(Locale.US,
                    "Free at least %.2f GB of storage to continue.", reserve / 1.0e9));
            // Both calls run under this same monitor (the lock is reentrant), so required entries
            // go to the front and restore entries to the back before any worker sees either.
            prefetchRequired(required, true);
            if (!restoreMissing.isEmpty()) prefetchRequired(restoreMissing, false);
        }
        // Each pass recomputes everything from scratch, woken by notifyAll or after 250 ms.
        // Required entries must be verified, while restore entries only need to be present.
        synchronized(this) {
            try {
                while (true) {
                    if (closed) throw new InterruptedIOException("Game closed");
                    long total = 0;
                    long complete = 0;
                    boolean ready = true;
                    for (Entry entry : required) {
                        total += entry.resource.size;
                        if (verified.contains(entry.path)) {
                            complete += entry.resource.size;
                        } else {
                            // An unfinished entry never counts as fully done.
                            Long known = downloaded.get(entry.path);
                            complete += known == null ? 0 : Math.min(known.longValue(),
                                entry.resource.size - 1);
                            ready = false;
                        }
                    }
                    for (Entry entry : restore) {
                        total += entry.resource.size;
                        if (present.contains(entry.path)) {
                            complete += entry.resource.size;
                        } else {
                            Long known = downloaded.get(entry.path);
                            // Example: a 1000-byte entry with all 1000 bytes downloaded but not
                            // yet present counts as 999.
                            complete += known == null ? 0 : Math.min(known.longValue(),
                                entry.resource.size - 1);
                            ready = false;
                        }
                    }
                    // Once ready, the full total is reported as done.
                    visible.update(ready ? "Ready" : "Preparing", ready
                        ? total : complete, total);
                    if (ready) return;
                    wait(250);
                }
            } catch(InterruptedException exception) {
                Thread.currentThread().interrupt();
                suspendRequired();
                throw new InterruptedIOException("Startup download stopped");
            } catch(InterruptedIOException exception) {
                suspendRequired();
                throw exception;
            }
        }
    }

    /**
     * Does nothing once background mode is on. Otherwise jobs that no require caller waits on are
     * interrupted; their workers then requeue them, and nextEntry leaves requiredQueue alone while
     * suspended.
     */
    private void suspendRequired() {
        if (background) return;
        requiredSuspended = true;
        for (Map.Entry<Entry, Thread> job : active.entrySet())
            if (!requests.containsKey(job.getKey()))
                job.getValue().interrupt();
        notifyAll();
    }

    /** Blocks until one resource is verified, then returns its cache file. */
    public File require(Entry entry) throws IOException {
        synchronized(this) {
            if (closed) throw new InterruptedIOException("Game closed");
            checkEntry(entry);
            if (verified.contains(entry.path))
                return new File(directory, entry.resource.name);
            Integer count = requests.get(entry);
            requests.put(entry, count == null ? 1 : count.intValue() + 1);
            lastError = null;
            publishProgress();
            if (!active.containsKey(entry)) {
                demandQueue.remove(entry);
                demandQueue.addFirst(entry);
                makeRoom();
            }
            startWorkers();
            notifyAll();
            boolean interrupted = false;
            try {
                while (!closed && !verified.contains(entry.path)) {
                    Long known = downloaded.get(entry.path);
                    if (!present.contains(entry.path))
                        observer.update(entry.path, "Waiting", known == null
                            ? 0 : known.longValue(), entry.resource.size, lastError);
                    try { wait(1000); }
                    catch(InterruptedException exception) {
                        interrupted = true;
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Content wait stopped");
                    }
                }
            } finally {
                // Runs on every exit path, so each counted request is released once.
                int remaining = requests.get(entry).intValue() - 1;
                if (remaining == 0) requests.remove(entry);
                else requests.put(entry, remaining);
                notifyAll();
                // When the last waiter leaves through an interrupt, an entry that is neither
                // background nor required work is dropped from demand and its job is stopped.
                if (remaining == 0 && (interrupted || Thread.currentThread().isInterrupted())
                        && !background && !required.contains(entry.path)) {
                    demandQueue.remove(entry);
                    Thread job = active.get(entry);
                    if (job != null) job.interrupt();
                }
                // Tells the observer about the next outstanding request, or "Ready" with a null
                // name once none is left.
                Entry remainingEntry = firstRequest();
                if (remainingEntry == null || !present.contains(remainingEntry.path))
                    observer.update(remainingEntry == null ? null
                        : remainingEntry.path, remainingEntry == null ? "Ready"
                        : "Waiting", 0, remainingEntry == null ? 0
                        : remainingEntry.resource.size, remainingEntry == null
                        ? null : lastError);
            }
            // The loop also ends on close, without a verified file, so that case must throw here.
            if (closed) throw new InterruptedIOException("Game closed");
            return new File(directory, entry.resource.name);
        }
    }

    /**
     * A LinkedHashMap keeps the original insertion position when a key is put again, so this is
     * the oldest entry still being waited on.
     */
    private Entry firstRequest() {
        return requests.isEmpty() ? null : requests.keySet().iterator().next();
    }

    /**
     * Any warm job nobody waits on is interrupted first. If the cap is still reached, one job
     * without waiters is interrupted, preferring non-required work. Example: with active A
     * (required) and B (background), B is chosen. If every job has waiters, nothing is
     * interrupted.
     */
    private void makeRoom() {
        if (warming != null && !requests.containsKey(warming)) {
            Thread job = active.get(warming);
            if (job != null) job.interrupt();
        }
        if (active.size() < allowed) return;
        Map.Entry<Entry, Thread> replacement = null;
        for (Map.Entry<Entry, Thread> job : active.entrySet()) {
            if (requests.containsKey(job.getKey())) continue;
            if (replacement == null || (required.contains(replacement.getKey().path)
                    && !required.contains(job.getKey().path)))
                replacement = job;
        }
        if (replacement != null) replacement.getValue().interrupt();
    }

    /**
     * Verified entries are dropped as they are met; active ones stay queued and are skipped; the
     * first idle entry is removed and returned.
     */
    private Entry take(LinkedList<Entry> queue) {
        Iterator<Entry> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (verified.contains(entry.path)) { iterator.remove(); continue; }
            if (active.containsKey(entry)) continue;
            iterator.remove();
            return entry;
        }
        return null;
    }

    /**
     * Demand first, then required unless suspended, then background downloads. A warm job starts
     * only in background mode, with no other warm job, no pending request, and after the warm
     * delay.
     */
    private Entry nextEntry() {
        Entry entry = take(demandQueue);
        if (entry == null && !requiredSuspended) entry = take(requiredQueue);
        if (entry == null && background) entry = take(queue);
        if (entry == null && background && warming == null
                && requests.isEmpty() && System.nanoTime() >= nextWarmAt) {
            entry = take(warmQueue);
            if (entry != null) warming = entry;
        }
        return entry;
    }

    /**
     * Puts a failed entry back in the queue that matches its current status. An entry that matches
     * none of them (not requested, not required, and no background mode) is dropped.
     */
    private void requeue(Entry entry) {
        if (closed || verified.contains(entry.path)) return;
        if (requests.containsKey(entry)) {
            demandQueue.remove(entry);
            demandQueue.addFirst(entry);
        } else if (required.contains(entry.path)) {
            if (!requiredQueue.contains(entry)) requiredQueue.addFirst(entry);
        } else if (background && present.contains(entry.path)) {
            if (!warmQueue.contains(entry)) warmQueue.addLast(entry);
        } else if (background && !queue.contains(entry))
            queue.addLast(entry);
    }

    /**
     * Each round claims one entry under the lock, processes it outside the lock, and then releases
     * it.
     */
    private void downloadLoop() {
        Thread current = Thread.currentThread();
        while (true) {
            final Entry entry;
            synchronized(this) {
                // Clears any interrupt aimed at the previous job, so it does not abort the next
                // one.
                Thread.interrupted();
                while (true) {
                    if (closed) { workers.remove(current); return; }
                    long now = System.currentTimeMillis();
                    // The cap grows by at most one per RAISE_AFTER_MILLIS.
                    if (allowed < maxWorkers && now >= raiseAt) {
                        allowed++;
                        raiseAt = now + RAISE_AFTER_MILLIS;
                    }
                    if (active.size() < allowed) {
                        Entry candidate = nextEntry();
                        if (candidate != null) {
                            entry = candidate;
                            active.put(entry, current);
                            break;
                        }
                    }
                    // Sleeps until the warm delay ends (nanoseconds rounded up, so 1.5 ms becomes
                    // 2), until the cap may rise, or until notified. Interrupts are ignored here,
                    // and close is seen through the closed flag.
                    try {
                        if (background && warming == null && requests.isEmpty()
                                && !warmQueue.isEmpty())
                            wait(Math.max(1, (nextWarmAt - System.nanoTime()
                                + 999_999) / 1_000_000));
                        else if (allowed < maxWorkers)
                            wait(Math.max(1, raiseAt - now));
                        else
                            wait();
                    } catch(InterruptedException ignore) {}
                }
            }
            try {
                // Only "Downloading" reports update byte counts. The observer hears about this
                // entry only when no request is outstanding, or when this entry is the oldest
                // request and its file is not yet present.
                ResourceTransfer.Progress progress = new ResourceTransfer.Progress() {
                    public void update(String state, long done, long total)
                            throws IOException {
                        ResourceTransfer.checkCancelled();
                        synchronized(ContentStore.this) {
                            if ("Downloading".equals(state))
                                setDownloaded(entry, done);
                            Entry requested = firstRequest();
                            if (requested == null || requested == entry
                                    && !present.contains(requested.path))
                                observer.update(requested == null ? null : requested.path,
                                    state, done, total, null);
                        }
                    }
                };
                File file = new File(directory, entry.resource.name);
                // A valid file skips the network. An invalid one is deleted, and the counters fall
                // back to the partial file before fetching, so resumed bytes are still counted. A
                // fetched file is marked verified without calling the verifier again.
                if (!verifier.valid(file, entry.resource, progress)) {
                    if (file.exists() && !file.delete())
                        throw new IOException("Cannot replace damaged content cache");
                    synchronized(this) {
                        markAbsent(entry);
                        setDownloaded(entry, cachedBytes(entry));
                    }
                    transfer.fetch(new URL(origin + "/downloads/content/2139/"
                        + entry.resource.name), directory,
                        entry.resource, progress);
                }
                synchronized(this) {
                    markVerified(entry);
                    lastError = null;
                    publishProgress();
                    notifyAll();
                }
            } catch(IOException failure) {
                // Bytes are recounted from disk and the entry is requeued before the failure type
                // picks the follow-up.
                synchronized(this) {
                    setDownloaded(entry, cachedBytes(entry));
                    requeue(entry);
                    if (failure instanceof ResourceTransfer.ServerBusy) {
                        // Example: allowed 4 with 3 active gives 2; the result never drops below
                        // 1.
                        allowed = Math.max(1, Math.min(allowed, active.size()) - 1);
                        raiseAt = System.currentTimeMillis() + RAISE_AFTER_MILLIS;
                        // Frees the slot before the pause; the release in the finally block then
                        // finds no mapping owned by this thread and only notifies.
                        release(entry, current);
                        try { wait(250); } catch(InterruptedException ignore) {}
                    } else if (!(failure instanceof InterruptedIOException)) {
                        // The entry stays in active during the five-second wait, which releases
                        // the monitor, so take skips it and no other worker retries it sooner.
                        lastError = failure.getMessage() + " (" + entry.resource.name + ')';
                        publishProgress();
                        Entry requested = firstRequest();
                        observer.update(requested == null ? null : requested.path, "Retry", 0,
                            entry.resource.size, lastError);
                        try { wait(5_000); } catch(InterruptedException ignore) {}
                    }
                }
            } finally {
                synchronized(this) {
                    release(entry, current);
                }
            }
        }
    }

    /**
     * Removes the mapping only if this thread still owns it, so a late call cannot evict a newer
     * claim. Ending a warm job frees the warm slot and delays the next warm pick by 2,000,000
     * nanoseconds.
     */
    private void release(Entry entry, Thread owner) {
        if (active.get(entry) == owner) {
            active.remove(entry);
            if (warming == entry) {
                warming = null;
                nextWarmAt = System.nanoTime() + 2_000_000L;
            }
        }
        notifyAll();
    }

    /**
     * Interrupts workers and wakes every waiter without waiting for the threads to end. Workers
     * exit at their next claim loop, and blocked require and awaitStartup calls throw
     * InterruptedIOException.
     */
    public synchronized void close() {
        closed = true;
        for (Thread worker : workers) worker.interrupt();
        notifyAll();
    }
}
