package jade.hosted;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * EN/RU-Spieltabellen vor dem Unity-Start: die Tabellen des APK liegen als Kopien unter
 * getExternalFilesDir()/ResData, der Client-Patch legt seine eigenen Tabellen darueber.
 */
final class ImpactLocalization {

    /** APK-Ordner der Tabellen; ihre Pfade darunter folgen {@link ClientPatch#TABLE}. */
    static final String ASSETS = "assets/ResData/";

    /** Resource version file in the folder above ResData; it names the build as text. */
    static final String VERSION = "ResVersion.txt";

    /** Patch seam, filled by {@link HostedPatch#attach}. */
    static volatile Patch patch;

    interface Patch {
        /** Applies this start's client patch and returns the table paths it supplies. */
        Set<String> prepare() throws IOException;

        /** Lays the patch's tables over root; written holds the paths copied from the APK. */
        void tables(File root, Set<String> written);
    }

    static String install(File apk, File externalDir) throws IOException {
        Patch seam = patch;
        Set<String> supplied = seam == null ? Collections.<String>emptySet() : seam.prepare();
        File root = new File(externalDir, "ResData");
        Set<String> written = new LinkedHashSet<>();
        int tables = 0, copied = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String path = entry.getName().startsWith(ASSETS)
                        ? entry.getName().substring(ASSETS.length()) : "";
                if (!path.matches(ClientPatch.TABLE)) continue;
                tables++;
                // Tables the patch supplies are left to tables(), which writes them over the copy.
                if (supplied.contains(path)) continue;
                byte[] data = new byte[(int) entry.getSize()];
                try (DataInputStream in = new DataInputStream(zip.getInputStream(entry))) {
                    in.readFully(data);
                }
                File target = new File(root, path);
                // Compared by content, so an equal copy is not written again.
                if (!target.isFile() || target.length() != data.length
                        || !Arrays.equals(data, ClientPatch.readAll(target, data.length))) {
                    save(target, data);
                    copied++;
                }
                written.add(path);
            }
        }
        if (seam != null) seam.tables(root, written);
        return tables + " tables, " + copied + " copied, " + supplied.size() + " from the patch";
    }

    /** Writes the resource version file, so the game keeps the ResData copies of this build. */
    static String keepResData(File dir, int build) throws IOException {
        save(new File(dir, VERSION), (build + "\n").getBytes("UTF-8"));
        return VERSION + " names build " + build;
    }

    private static void save(File target, byte[] data) throws IOException {
        // Written to a .part file and synced before the rename. If renaming over the old file
        // fails, the old file is deleted first.
        File folder = target.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!part.renameTo(target))
            if (!target.delete() || !part.renameTo(target))
                throw new IOException("Cannot save " + target.getName());
    }
}
