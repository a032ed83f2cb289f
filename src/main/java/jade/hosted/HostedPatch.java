/*
 * Fetches a signed client patch manifest for the app's build number at startup, verifies it
 * against the APK signer's public key, installs it, and hands its game code, metadata and archive
 * chunks to the native archive reader; if any of this fails, the APK state stays active. attach
 * must run first because it stores the activity and screen that every later step reads. prepare
 * then runs the startup pass once per process and sets current. A patch whose Java code differs
 * from the code this process booted is only staged for the next start. unityStarting and
 * loginReached drive a start guard that counts a patched start and marks a patch as failed when
 * the login shows its game code or metadata was not used. After the login, a daemon thread repeats
 * the check every 30 minutes, and it only stages patches.
 */
package jade.hosted;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import jade.hosted.ClientPatch.Applied;
import jade.hosted.ClientPatch.Base;
import jade.hosted.ClientPatch.Chunk;
import jade.hosted.ClientPatch.Fetcher;
import jade.hosted.ClientPatch.Manifest;
import jade.hosted.ClientPatch.Placement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Client-Patch des Hosted Mode: zur Startzeit wird der Patch vom Patchserver
 * geholt, gegen den APK-Signer geprueft, installiert und an den Archive-Reader
 * uebergeben. Ohne verwendbaren Patch bleibt der APK-Zustand aktiv.
 * Der Start-Guard zaehlt den Start, sobald Unity startet ({@link #unityStarting()}),
 * und verbucht ihn, sobald die Anmeldung erreicht ist ({@link #loginReached()}).
 */
public final class HostedPatch implements ImpactLocalization.Patch {

    /** Positionen im App-Verzeichnis unter getFilesDir()/jade-patch. */
    static final String ACTIVE = "current.patch";       // signierter Manifest-Bytestream des aktiven Patches
    static final String PENDING = "next.patch";         // heruntergeladener Patch, wartet auf den Folgestart

    /** Abstand der Hintergrundprüfung nach dem Start und zwischen den Prüfungen. */
    static final long CHECK_FIRST = 120_000, CHECK_EVERY = 1_800_000;

    /** Wie lange nach dem Unity-Start auf das Laden des Patch-Spiel-Codes gewartet wird. */
    static final long LOADED_WITHIN = 60_000;

    private static final String TAG = "JadePatch";

    /** Der fuer diesen Start aktive Patch, oder null. */
    public static ClientPatch.Applied current() { return current; }

    /** Installs the singleton as the patch seam. */
    static void attach(Activity activity, ResourceScreen view) {
        // When this has not been set, run returns at once and no patch is active for this process.
        HostedPatch.activity = activity;
        HostedPatch.screen = view;
        ImpactLocalization.patch = instance;
    }

    // --- Patch seam of ImpactLocalization ----------------------------------

    @Override public synchronized java.util.Set<String> prepare() throws IOException {
        // prepared is set only after run returns normally. If run throws InterruptedIOException, a
        // later prepare call runs the whole pass again.
        if (!prepared) {
            run();
            prepared = true;
        }
        Applied applied = current;
        // The table paths come from the patch that run chose. Without one, the caller gets an
        // empty set.
        return applied == null ? Collections.emptySet() : applied.tablePaths();
    }

    /**
     * installTables is also called when no patch is active, and an IOException then only logs a
     * warning. With an active patch, a failure marks that patch failed in the guard. guard is
     * never null here, because run assigns it before any patch can become current.
     */
    @Override public void tables(File patchroot, java.util.Set<String> written) {
        Applied applied = current;
        try {
            ClientPatch.installTables(applied, patchroot, written);
        } catch (IOException e) {
            if (applied == null) Log.w(TAG, "Cannot remove former patch tables", e);
            else {
                Log.e(TAG, "Client patch " + applied.manifest.id
                        + " tables not applied; off from the next start", e);
                try { guard.fail(applied.manifest.id); } catch (IOException ignored) { }
            }
        }
        // keepResData gets the parent of the patch table folder and the build number, or -1
        // without an activity. Its result is only logged, and a failure does not stop this start.
        Activity ctx = activity;
        try {
            Log.i(TAG, "Game tables: "
                    + ImpactLocalization.keepResData(patchroot.getParentFile(), ctx == null ? -1 : build(ctx)));
        } catch (Exception e) {
            Log.w(TAG, "Resource version file not written; this start shows the APK's table copies", e);
        }
    }

    /**
     * Created anew by each run, and read by address to send the IDs this device has marked broken.
     */
    private static volatile PatchBoot.Guard guard;
    private static volatile ClientPatch.Applied current;
    /**
     * Created lazily by state and then reused for the rest of the process.
     */
    private static volatile ClientPatch.Start start;
    private static volatile Activity activity;
    private static volatile ResourceScreen screen;
    private static volatile ClientPatch.Placement placing;   // Platzierung, bis die Anmeldung erreicht ist
    private static volatile boolean placementAsked;         // Platzierung beim Archive-Reader angefragt
    private static volatile boolean checking;
    private static volatile boolean prepared;              // der Bestand ist umgesetzt (einmal je Prozess)
    /**
     * This flag is not volatile, and it is only read and written inside the synchronized place.
     */
    private static boolean placeTried;                     // Platzierung einmal je Prozess versucht
    private static boolean layoutAtLogin;                  // Codelage beim Login bereits geloggt
    private static volatile boolean unreachable;           // Patchserver aus dieser Startsitzung nicht erreichbar

    /**
     * Only instance exists. The background thread calls check on it, so check and prepare share
     * the same monitor and never overlap.
     */
    private static final HostedPatch instance = new HostedPatch();

    /**
     * Time of the last progress repaint, used to throttle repaints to about four per second.
     */
    private long lastPaint;

    private HostedPatch() { }

    /**
     * Startup pass: it reads the build number and signer key, loads the installed records, asks
     * the server, and ranks the candidates. It then installs one patch for this start's Java code
     * and possibly one for the next start, saves the records, prunes files and hands the active
     * patch to the native reader.
     */
    private void run() throws InterruptedIOException {
        // current is cleared first, so every early return below leaves this start on the APK
        // state.
        current = null;
        Activity ctx = activity;
        if (ctx == null) return;
        File root = new File(ctx.getFilesDir(), "jade-patch");
        String origin = HostedRoute.origin();
        try {
            int build = build(ctx);
            if (build < 1) {
                Log.i(TAG, "No build number in versionName; no client patch");
                return;
            }
            PublicKey key = signer(ctx);
            guard = new PatchBoot.Guard(root);
            // The guard's start state is created here before any counting, and it reports whether
            // the booted patch's Java code runs the resource check.
            if (state(root).resourceCheck(PatchBoot.bootedId()))
                Log.i(TAG, "Start: patch " + PatchBoot.bootedId() + " Java code runs the resource check; the start counts again when Unity starts");

            // 404: kein Patch fuer diesen Build, der Bestand wird zurueckgezogen.
            unreachable = false;
            // This is the key of the Java code this process booted with. The candidate loops
            // compare each manifest's dexKey against it.
            String running = PatchBoot.bootedKey();
            // Each record is parsed again and checked against the build and the key. An unusable
            // or missing record becomes null and drops out of the candidate list.
            Manifest installedCurrent = record(new File(root, ACTIVE), build, key);
            Manifest installedNext = record(new File(root, PENDING), build, key);
            byte[] bytes;
            try {
                bytes = download(address(origin, build, installedCurrent));
            } catch (FileNotFoundException absent) {
                // A 404 from the server withdraws both records. Passing true clears the files
                // named by the booted key instead of removing the boot record.
                withdraw(root, true);
                Log.i(TAG, "No client patch for build " + build
                        + (!running.isEmpty()
                        ? "; this start keeps its patch Java code, the next start runs the APK's" : ""));
                return;
            } catch (InterruptedIOException interrupted) {
                // InterruptedIOException is an IOException, so this catch must come before the
                // generic one; otherwise a cancellation would be treated as the server being
                // unreachable.
                throw interrupted;
            } catch (IOException e) {
                // Patchserver voruebergehend nicht erreichbar: der installierte Bestand geht
                // vor, der naechste Lauf prueft erneut
                unreachable = true;
                Log.w(TAG, "Patch server unreachable; keeping the installed patch", e);
                bytes = null;
            }

            // Candidates are in priority order: the server's manifest first, then the pending
            // record, then the active record, and an ID already in the list is skipped. Example:
            // server 7, pending 7, active 5 gives the list [7, 5].
            List<Manifest> manifests = new ArrayList<>();
            if (bytes != null) {
                try { manifests.add(ClientPatch.parse(bytes, build, key)); }
                catch (IOException e) { Log.e(TAG, "Server patch refused", e); }
            }
            for (Manifest installed : new Manifest[] { installedNext, installedCurrent }) {
                if (installed == null) continue;
                boolean known = false;
                for (Manifest m : manifests) if (m.id == installed.id) { known = true; break; }
                if (!known) manifests.add(installed);   // installierte Patches bleiben Kandidaten
            }
            // This removes any candidate that the guard has marked broken after failed starts on
            // this device.
            for (Iterator<Manifest> i = manifests.iterator(); i.hasNext();) {
                int id = i.next().id;
                if (guard.broken(id)) {
                    Log.w(TAG, "Patch " + id + " is off on this device (start failures)");
                    i.remove();
                }
            }

            Base base = ClientPatch.base(new File(ctx.getPackageCodePath()));
            Fetcher fetcher = ClientPatch.fetcher(origin, new ResourceTransfer());
            Applied bootCurrent = null, bootNext = null;
            // By default every candidate may serve as the next-start patch. Finding a patch for
            // this start narrows that to the entries ranked before it.
            int keepThrough = manifests.size();

            // Zuerst ein Patch mit dem Java-Code dieses Starts; davor liegende Patches
            // mit anderem Java-Code gelten fuer den naechsten Start
            for (int i = 0; i < manifests.size() && bootCurrent == null; i++)
                if (manifests.get(i).dexKey().equals(running)) {
                    bootCurrent = install(manifests.get(i), root, base, fetcher,
                            progress(), 4);
                    if (bootCurrent != null) keepThrough = i;  // nur davor liegende Patches kommen als Folgebestand in Frage
                }
            // Example: with [9 (other dex), 8 (running dex), 5], patch 8 becomes current and
            // keepThrough is 1, so only 9 is tried for the next start. If no patch can run this
            // start, any candidate with a different dexKey may be staged.
            for (int i = 0; i < keepThrough && bootNext == null; i++)
                if (!manifests.get(i).dexKey().equals(running))
                    bootNext = install(manifests.get(i), root, base, fetcher,
                            progress(), 4);
            // The records are written before pruning, so prune runs against the file set of both
            // chosen patches.
            remember(root, bootCurrent, bootNext);
            // The files named by both chosen manifests and by the running dex key are kept. Other
            // files under root are passed to prune.
            ClientPatch.prune(root, keep(bootCurrent, bootNext, running));

            if (bootNext != null)
                Log.i(TAG, "Client patch " + bootNext.manifest.id
                        + " installed; it needs other Java code and applies at the next start");
            if (bootCurrent == null) {
                Log.i(TAG, manifests.isEmpty()
                        ? "No usable client patch for build " + build
                        : "No client patch for this start's Java code; starting the APK state");
                return;
            }

            // hand runs before current is assigned. If the native reader refuses the patch, the
            // exception reaches the catch below and current stays null.
            hand(bootCurrent);
            current = bootCurrent;
            Manifest m = bootCurrent.manifest;
            Log.i(TAG, "Client patch " + m.id + " active for build " + build + ": "
                    + (m.nativeLibrary != null ? "game code, " : "")
                    + (m.metadata != null ? "metadata, " : "")
                    + (m.dex.isEmpty() ? "" : "Java code, ") + m.tables.size()
                    + " tables, " + m.chunks.size() + " archive chunks"
                    + " (" + m.description + ")");
        } catch (InterruptedIOException cancelled) {
            // prepared stays false, so a later prepare call repeats the pass.
            current = null;
            throw cancelled;
        } catch (Throwable t) {
            current = null;
            Log.e(TAG, "Client patch skipped; starting the APK state", t);
        }
    }

    /**
     * An IOException turns into null, so the candidate loops in run move on to the next manifest.
     * Cancellation is still passed up to the caller.
     */
    private static ClientPatch.Applied install(Manifest manifest, File root, Base base,
            Fetcher fetcher, ResourceTransfer.Progress progress, int maxFetches) throws InterruptedIOException {
        try {
            return ClientPatch.install(manifest, root, base, fetcher, progress, maxFetches, null);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException e) {
            Log.e(TAG, "Client patch " + manifest.id + " could not be installed", e);
            return null;
        }
    }

    /**
     * Writes or deletes both records. The boot record follows the pending patch if there is one,
     * otherwise the installed one, and it is removed when that patch has no Java code.
     */
    private void remember(File root, Applied installed, Applied pending) throws IOException {
        put(new File(root, ACTIVE), installed == null ? null : installed.manifest);
        put(new File(root, PENDING), pending == null ? null : pending.manifest);
        Applied dex = pending != null ? pending : installed;
        if (dex == null || dex.dex.isEmpty()) PatchBoot.remove(root);
        else PatchBoot.save(root, dex.manifest.id,
                PatchBoot.base(new File(activity.getPackageCodePath())), dex.dex);
    }

    /**
     * The dex names of the running key are kept, so pruning does not remove the Java code files
     * tied to this process's boot key.
     */
    private static java.util.Set<String> keep(Applied installed, Applied pending, String running) {
        java.util.Set<String> keep = ClientPatch.names(
                installed == null ? null : installed.manifest,
                pending == null ? null : pending.manifest);
        keep.addAll(ClientPatch.dexNames(running));
        return keep;
    }

    /**
     * Both records are always dropped. The flag chooses between clearing the booted key's dex
     * files (the startup pass) and removing the boot record (the background check).
     */
    private static void withdraw(File root, boolean clearBooted) throws IOException {
        put(new File(root, ACTIVE), null);
        put(new File(root, PENDING), null);
        if (clearBooted) ClientPatch.clear(root, ClientPatch.dexNames(PatchBoot.bootedKey()));
        else PatchBoot.remove(root);
    }

    // --- Hintergrundprüfung ---------------------------------------------------

    /** Daemon-Faden: der naechste Start nimmt den Patch, dieser Start bleibt unveraendert. */
    static void startChecks() {
        // checking is set before the thread starts, so later calls from the login return early.
        if (checking || activity == null) return;
        checking = true;
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The first check runs 2 minutes after the first login, then one every 30
                    // minutes. Each check holds the instance lock.
                    Thread.sleep(CHECK_FIRST);
                    for (;;) { instance.check(); Thread.sleep(CHECK_EVERY); }
                } catch (InterruptedException ignored) {
                    // This restores the interrupt flag, and the loop ends with the thread.
                    Thread.currentThread().interrupt();
                }
            }
        }, "JadePatchCheck");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Stages a newer server patch for the next start. It never changes current or what this
     * process has loaded.
     */
    private synchronized void check() {
        Activity ctx = activity;
        if (ctx == null) return;
        File root = new File(ctx.getFilesDir(), "jade-patch");
        String origin = HostedRoute.origin();
        try {
            int build = build(ctx);
            if (build < 1) return;
            PublicKey key = signer(ctx);
            PatchBoot.Guard bootGuard = new PatchBoot.Guard(root);
            Applied installed = current;
            Manifest pending = record(new File(root, PENDING), build, key);
            byte[] bytes;
            try {
                // have reports the active patch, not the pending one.
                bytes = download(address(origin, build,
                        installed == null ? null : installed.manifest));
            } catch (FileNotFoundException absent) {
                // Server ohne Patch: Bestand fuer den naechsten Start zurueckziehen
                if (new File(root, ACTIVE).exists() || new File(root, PENDING).exists()
                        || new File(root, "boot-v2").exists()) {
                    Log.i(TAG, "Client patch withdrawn; the next start runs the APK state");
                }
                withdraw(root, false);
                return;
            }
            // A refused manifest throws, and the catch at the end logs a warning only.
            Manifest fetched = ClientPatch.parse(bytes, build, key);
            if (bootGuard.broken(fetched.id)) return;
            // The server offers the active patch again. Any pending patch is then dropped, and the
            // boot record falls back to the active patch.
            if (installed != null && fetched.id == installed.manifest.id) {
                if (pending != null) {   // stornierter Folgebestand: den aktiven Patch behalten
                    remember(root, installed, null);
                    Log.i(TAG, "Pending client patch " + pending.id
                            + " withdrawn; patch " + fetched.id + " stays");
                }
                return;
            }
            // A patch that is already pending is not downloaded again.
            if (pending != null && pending.id == fetched.id) return;

            // The background install shows no progress and uses a fetch limit of 2 instead of the
            // 4 used at startup.
            Applied boot = ClientPatch.install(fetched, root,
                ClientPatch.base(new File(ctx.getPackageCodePath())),
                ClientPatch.fetcher(origin, new ResourceTransfer()), quiet(), 2, null);
            remember(root, installed, boot);
            ClientPatch.prune(root, keep(installed, boot, PatchBoot.bootedKey()));
            Log.i(TAG, "Client patch " + fetched.id + " downloaded; it applies at the next start");
        } catch (Throwable t) {
            // ohne Auswirkung: der aktive und der vom naechsten Lauf verwendete Patch bleiben gueltig
            Log.w(TAG, "Background patch check failed; the next start checks again", t);
        }
    }

    // --- Start-Guard ----------------------------------------------------------

    private static synchronized ClientPatch.Start state(File root) {
        if (start == null) start = new ClientPatch.Start(new PatchBoot.Guard(root));
        return start;
    }

    /**
     * This is the active patch's ID, or else the ID of the patch whose Java code this process
     * booted. Callers treat 0 as no patch.
     */
    private static int running() {
        Applied applied = current;
        return applied != null ? applied.manifest.id : PatchBoot.bootedId();
    }

    // --- Spielstart und Login -------------------------------------------------

    /** Vor dem Unity-Start: Platzierung anfragen und den Start fuer den laufenden Patch zaehlen. */
    static void unityStarting() {
        // The placement request runs even when no patch is running.
        place();
        Activity ctx = activity;
        Applied applied = current;
        int id = running();
        // Without an activity or a running patch, nothing is counted.
        if (ctx == null || id == 0) return;
        try {
            if (unreachable) {
                // Patchserver nicht erreichbar: dieser Start zaehlt nicht
                Log.i(TAG, "Client patch " + id + ": start not counted (patch server unreachable)");
            } else if (state(new File(ctx.getFilesDir(), "jade-patch")).unityStarting(id))
                Log.i(TAG, "Client patch " + id + ": Unity starts; the start counts until the login");
        } catch (Throwable t) {
            Log.e(TAG, "Cannot count the patched start", t);
        }
        // The load is watched only when the active patch brings its own game code.
        if (applied != null && applied.nativeLibrary != null) loaded(applied);
    }

    /**
     * Watches for up to a minute whether Unity loads the patch's game code and
     * whether that code opens the patch's metadata; logs each as soon as it
     * happens and the missing parts at the end. Daemon thread.
     */
    private static void loaded(final Applied applied) {
        // It polls every 100 ms and stops early once everything expected has been seen. waited
        // counts sleep steps, not wall time, so the limit is at most 600 polls.
        Thread watch = new Thread(new Runnable() {
            @Override public void run() {
                final long deadline = LOADED_WITHIN;
                // Without patch metadata, this flag starts as true, so only the game code load is
                // awaited.
                boolean game = false, metadata = applied.metadata == null;
                try {
                    for (long waited = 0; waited < deadline && !(game && metadata); waited += 100) {
                        if (!game && redirected() >= 1) {
                            game = true;
                            Log.i(TAG, "Client patch " + applied.manifest.id
                                    + ": Unity loaded the patch's game code after " + waited + " ms");
                            layout("after the game code load");
                        }
                        if (!metadata && metadataRedirected() >= 1) {
                            metadata = true;
                            Log.i(TAG, "Client patch " + applied.manifest.id
                                    + ": the game code opened the patch's metadata after " + waited + " ms");
                        }
                        Thread.sleep(100);
                    }
                    // When both were seen, each was already logged, and no summary follows.
                    if (game && metadata) return;
                    Log.w(TAG, "Client patch " + applied.manifest.id
                            + " after " + (deadline / 1000) + " s: game code "
                            + (game ? "loaded" : "not loaded (" + redirectSites() + " dlopen sites)")
                            + (applied.metadata == null ? "" : metadata ? ", patch metadata opened"
                                : ", patch metadata not opened"));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    Log.w(TAG, "Cannot watch the patched game code load", t);
                }
            }
        }, "JadePatchLoaded");
        watch.setDaemon(true);
        watch.setPriority(Thread.MIN_PRIORITY);
        watch.start();
    }

    /** Uebergibt Spiel-Code, Metadata und Archiv-Chunks des Patches an den Archive-Reader. */
    private static void hand(Applied applied) throws IOException {
        // Three parallel arrays are built, one entry per chunk, with the same index for its
        // archive, its index and its SHA-256 digest.
        List<Chunk> all = applied.manifest.chunks;
        int[] archive = new int[all.size()], index = new int[all.size()];
        String[] digest = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            archive[i] = all.get(i).archive; index[i] = all.get(i).index; digest[i] = all.get(i).sha256;
        }
        try {
            System.loadLibrary("jadearchive");
            if (applied.metadata != null) {
                // Metadata is only accepted together with the patch's game code.
                if (applied.nativeLibrary == null) throw new IOException("Patch metadata without its game code");
                if (metadata(applied.metadata.getAbsolutePath()) != 0)
                    throw new IOException("Archive reader refused the patch metadata");
            }
            int handed = configure(applied.nativeLibrary == null ? null
                    : applied.nativeLibrary.getAbsolutePath(), applied.chunkFolder.getAbsolutePath(), archive, index, digest);
            // configure returns how many chunks it accepted. Example: 3 chunks with a result of 2
            // give "refused the patch (2)", and run then falls back to the APK state.
            if (handed != all.size()) throw new IOException("Archive reader refused the patch (" + handed + ")");
        } catch (UnsatisfiedLinkError e) {
            // This turns the missing native library or method into an IOException with a clear
            // message.
            throw new IOException("This APK's archive reader cannot take client patches", e);
        }
    }

    /** Name der Native Bridge dieses Prozesses, oder null. */
    static String bridge() {
        // If reading /proc/self/maps fails, detection is tried again without the maps. Any further
        // failure returns null, which place treats as no native bridge.
        String[] abis = abis();
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            return ClientPatch.bridge(System.getProperty("os.arch", ""), abis, maps);
        } catch (Throwable t) {
            try { return ClientPatch.bridge(System.getProperty("os.arch", ""), abis, null); }
            catch (Throwable ignored) { return null; }
        }
    }

    private static String[] abis() {
        try {
            // SUPPORTED_ABIS is read by reflection. If it cannot be read, the two older fields are
            // used, and String.valueOf turns a null field into the text null.
            Object value = Build.class.getField("SUPPORTED_ABIS").get(null);
            if (value instanceof String[]) return (String[]) value;
        } catch (Throwable ignored) { }
        return new String[] { String.valueOf(Build.CPU_ABI), String.valueOf(Build.CPU_ABI2) };
    }

    /** Einmal je Prozess: unter einer Native Bridge die Platzierung des Spiel-Codes beim Archive-Reader anfragen. */
    private static synchronized void place() {
        Activity ctx = activity;
        if (ctx == null || placeTried) return;
        // The flag is set before any check, so a failed or skipped attempt is never repeated in
        // this process.
        placeTried = true;
        String bridge = bridge();
        if (bridge == null) return;
        try {
            Placement placement = new Placement(new File(new File(ctx.getFilesDir(), "jade-patch"), "placement"));
            // begin is told whether the server was reachable. When it returns false, placement is
            // paused because earlier placed starts did not reach the login.
            if (!placement.begin(!unreachable)) {
                Log.w(TAG, "Native bridge: game code placement paused for " + (placement.paused() + 1)
                        + " start(s), placed starts did not reach the login");
                return;
            }
            System.loadLibrary("jadearchive");
            // A non-zero result is treated as the archive reader already being attached, and the
            // game code is then not placed.
            if (translated(1) != 0) {
                Log.w(TAG, "Native bridge: the archive reader is attached already, game code not placed");
                return;
            }
            // This is kept until loginReached, which reports the placed start as successful.
            placing = placement;
            // From now on, layout adds the reader's placement status to its log line.
            placementAsked = true;
            Log.i(TAG, "Native bridge (" + bridge + "): the archive reader places the game code");
            Thread poststart = new Thread(new Runnable() {
                @Override public void run() {
                    try { Thread.sleep(15_000); } catch (InterruptedException ignored) { return; }
                    layout("15 s after Unity started");
                }
            }, "JadePatchLayout");
            poststart.setDaemon(true);
            poststart.setPriority(Thread.MIN_PRIORITY);
            poststart.start();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "This APK's archive reader cannot place the game code", e);
        } catch (Throwable t) {
            Log.w(TAG, "Cannot ask for the game code placement", t);
        }
    }

    /** Loggt die Lage des nativen Codes aus /proc/self/maps. */
    private static void layout(String moment) {
        // The code layout comes from /proc/self/maps. Any failure only logs a warning.
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            Log.i(TAG, "Native code " + moment + " (" + System.getProperty("os.arch") + "): "
                    + ClientPatch.codeLayout(maps) + (placementAsked ? "; game code " + placement() : ""));
        } catch (Throwable t) {
            Log.w(TAG, "Cannot read the native code layout", t);
        }
    }

    /** Login erreicht: Hintergrundpruefung starten, Platzierung und Start des laufenden Patches verbuchen. */
    public static void loginReached() {
        // Every login call reaches startChecks, which starts at most one check thread.
        startChecks();
        if (!layoutAtLogin) {
            layoutAtLogin = true;
            layout("at the login");
        }
        // placing is cleared before it is reported, so a repeated login does not report the same
        // placement twice.
        Placement placing = HostedPatch.placing;
        if (placing != null) {
            HostedPatch.placing = null;
            try {
                placing.reached();
            } catch (IOException e) {
                Log.w(TAG, "Cannot record the placed start", e);
            }
        }
        Activity ctx = activity;
        Applied applied = current;
        int id = running();
        if (ctx == null || id == 0) return;
        try {
            // The game code counts as loaded when there is no active patch, when the patch has no
            // game code, or when the native reader saw at least one redirected load.
            boolean game = applied == null || applied.nativeLibrary == null || redirected() >= 1;
            // When the game code failed, the metadata is counted as fine, so the failure is put
            // down to the game code. Example: native code present but redirected() is 0, so game
            // is false, metadata is true, and the start is reported as failed.
            boolean metadata = !game || applied == null || applied.metadata == null || metadataRedirected() >= 1;
            // login gets the overall result, and a false return means there is nothing to log.
            if (!state(new File(ctx.getFilesDir(), "jade-patch")).login(id, game && metadata)) return;
            if (!game)
                Log.e(TAG, "Patched game code was not loaded (" + redirectSites() + " dlopen sites); patch "
                        + id + " off from the next start");
            else if (!metadata)
                Log.e(TAG, "Patched game code did not open the patch metadata; patch "
                        + id + " off from the next start");
            else
                Log.i(TAG, "Client patch " + id + " reached the login"
                        + (applied != null && applied.metadata != null ? " (game code with the patch metadata)" : ""));
        } catch (Throwable t) {
            Log.w(TAG, "Cannot record the patched start", t);
        }
    }

    /**
     * Every callback checks for cancellation. Repaints happen at most once every 250 ms, except
     * for the final callback where done equals total.
     */
    private ResourceTransfer.Progress progress() {
        return new ResourceTransfer.Progress() {
            @Override public void update(final String file, final long done, final long total)
                    throws IOException {
                ResourceTransfer.checkCancelled();
                long now = System.currentTimeMillis();
                if (now - lastPaint < 250 && done != total) return;   // ~4/s genuegt
                lastPaint = now;
                final ResourceScreen view = screen;
                final Activity ctx = activity;
                if (view == null || ctx == null) return;
                ctx.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        view.status.setText("Installing the game update");
                        view.detail.setText(String.format(Locale.US, "%.0f%%  \u00b7  %.1f / %.1f MB",
                                total != 0 ? done * 100d / total : 100d, done / 1e6, total / 1e6));
                        view.setProgress(total == 0 ? 1000 : (int) (done * 1000 / total));
                    }
                });
            }
        };
    }

    /**
     * Unlike progress, this neither repaints nor checks for cancellation.
     */
    private static ResourceTransfer.Progress quiet() {
        return new ResourceTransfer.Progress() {
            @Override public void update(String file, long done, long total) { }
        };
    }

    // --- Netz und Bestand -----------------------------------------------------

    private static String address(String origin, int build, Manifest installed) throws IOException {
        // have is 0 without an installed patch. broken is empty while guard is null, for example
        // before run has created it. Example: build 123 and active patch 7 give
        // ".../123.patch?have=7&broken=" followed by the guard's list.
        PatchBoot.Guard bootGuard = HostedPatch.guard;
        return origin + "/downloads/patch/2139/" + build + ".patch?have="
                + (installed == null ? 0 : installed.id)
                + "&broken=" + (bootGuard == null ? "" : bootGuard.brokenIds());
    }

    private static Manifest record(File file, int build, PublicKey key) {
        // A missing file gives null, and an unreadable or unverifiable file is logged and also
        // gives null, so a bad record only drops out.
        if (!file.isFile()) return null;
        try { return ClientPatch.parse(ClientPatch.readAll(file, ClientPatch.MAX_MANIFEST), build, key); }
        catch (IOException e) {
            Log.w(TAG, "Patch record " + file.getName() + " unusable", e);
            return null;
        }
    }

    static int build(Activity ctx) throws PackageManager.NameNotFoundException {
        String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        // Only versionName values of the form 2.56.N are accepted, where N is 1 to 9999 with no
        // leading zero. substring(5) takes N, so "2.56.123" gives 123. Any other value gives -1.
        return version != null && version.matches("2\\.56\\.[1-9][0-9]{0,3}")
                ? Integer.parseInt(version.substring(5)) : -1;
    }

    /** Public key of the single APK signer. */
    static PublicKey signer(Activity ctx) throws Exception {
        // Exactly one signer is required. Its certificate is parsed as X.509 and its public key is
        // used to verify patch manifests.
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length != 1)
            throw new IOException("Expected exactly one APK signer");
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(info.signatures[0].toByteArray()))
                .getPublicKey();
    }

    /** 429 und 503 sind voruebergehend: bis zu drei Versuche. */
    private static byte[] download(String address) throws IOException {
        // Only Busy is retried, with waits of 1500 ms after the first attempt and 3000 ms after
        // the second. A 404 and other errors go straight to the caller.
        for (int attempt = 1;; attempt++) {
            try { return fetch(address); }
            catch (Busy busy) {
                if (attempt >= ClientPatch.MAX_ATTEMPTS) throw busy;
                try { Thread.sleep(1_500 * attempt); }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt();
                    // The interrupt becomes InterruptedIOException, which run passes on as a
                    // cancellation.
                    throw new InterruptedIOException("Download paused"); }
            }
        }
    }

    private static byte[] fetch(String address) throws IOException {
        URL url = new URL(address);
        // Only HTTPS is accepted, and redirects are not followed. So a redirect response ends up
        // as a non-200 error.
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            int code = connection.getResponseCode();
            // Callers read FileNotFoundException as no patch for this build and withdraw the
            // installed patches.
            if (code == HttpURLConnection.HTTP_NOT_FOUND)
                throw new FileNotFoundException("No client patch");
            if (code == 429 || code == 503) throw new Busy(code);
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Patch server returned HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Cancellation is checked after every read.
                    ResourceTransfer.checkCancelled();
                    // MAX_MANIFEST is 4 MiB. It is checked before writing, so the buffer never
                    // holds more.
                    if (out.size() + n > ClientPatch.MAX_MANIFEST) throw new IOException("Client patch record too large");
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * Busy is an IOException, so a caller that does not retry treats it like any other server
     * error.
     */
    private static final class Busy extends IOException {
        Busy(int code) { super("Patch server busy (HTTP " + code + ")"); }
    }

    private static void put(File target, Manifest manifest) throws IOException {
        if (manifest == null) {
            // A null manifest means the record is deleted. A record that does not exist is not an
            // error.
            if (target.exists() && !target.delete()) throw new IOException("Cannot remove " + target.getName());
        } else if (!target.isFile() || !Arrays.equals(manifest.raw,
                ClientPatch.readAll(target, ClientPatch.MAX_MANIFEST))) save(target, manifest);
    }

    private static void save(File target, Manifest manifest) throws IOException {
        // The bytes are written and synced to a .part file first, then renamed over the target. If
        // the rename fails, the target is deleted and the rename is tried once more.
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(manifest.raw);
            out.getFD().sync();
        }
        if (!part.renameTo(target))
            if (!target.delete() || !part.renameTo(target))
                throw new IOException("Cannot save the client patch record");
    }

    // --- Native Archive-Reader ------------------------------------------------

    private static native int translated(int on);

    /**
     * The return value is the number of chunks the reader accepted, and hand compares it with the
     * chunk count.
     */
    private static native int configure(String libPath, String chunkPath, int[] archive,
            int[] index, String[] digest);

    /**
     * A result of 0 means the reader accepted the metadata file.
     */
    private static native int metadata(String path);
    private static native int metadataRedirected();

    /**
     * A value of at least 1 is taken as the patch's game code having been loaded.
     */
    private static native int redirected();
    private static native int redirectSites();
    private static native String placement();
}
