/*
 * Holds one storage entry, whose byte totals are block counts times block size and whose type is
 * derived once from its name and then its path. A Parcel restores the fields in the order
 * writeToParcel writes them, so the type is read back rather than derived again. Static helpers
 * turn types into filter keys, format byte counts, give display names (checking knownPaths first)
 * and decide which mounts are worth listing.
 */
package com.minomex.util;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One storage entry: a partition, card, custom folder or cloud account, with its size and free
 * bytes and a type that keys the icon maps and the widget's filter.
 */
public class StorageNode implements Parcelable {
    public static final Parcelable.Creator<StorageNode> CREATOR = new StorageNodeCreator();

    /** Indexed by the icon_type_selection entry. */
    public static final ArrayList<HashMap<Integer, Integer>> iconMaps = new ArrayList<HashMap<Integer, Integer>>();
    public static final HashMap<String, Integer> firstThemeMap = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> secondThemeMap = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> thirdThemeMap = new HashMap<String, Integer>();

    static {
        iconMaps.add(new TrueIconMap());
        iconMaps.add(new MetroIconMap());
        iconMaps.add(new MonoIconMap());
    }

    /** Names already given to mount points, so a path keeps its name. */
    private static final HashMap<String, String> knownPaths = new HashMap<String, String>();

    private final String name;
    private final String path;
    private final long size;
    private final long free;
    private final int type;

    public StorageNode(String name, String path, long blocks, long freeBlocks, long blockSize) {
        this.name = name;
        this.path = path;
        // Example: 1000 blocks of 4096 bytes give 4096000 bytes.
        this.size = blocks * blockSize;
        this.free = freeBlocks * blockSize;
        this.type = deriveType(name, path);
    }

    /**
     * Reads must follow writeToParcel's order exactly, or every later field is read from the wrong
     * place.
     */
    StorageNode(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        free = in.readLong();
        type = in.readInt();
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public long getSize() { return size; }
    public long getFree() { return free; }
    public int getType() { return type; }

    /** Cloud accounts are named after their service; local storage is typed by its path. */
    private static int deriveType(String name, String path) {
        if ("Dropbox".equals(name)) return 4;
        if ("OneDrive".equals(name)) return 5;
        if ("Drive".equals(name)) return 6;
        if ("Box".equals(name)) return 9;
        return pathType(path);
    }

    /**
     * Order matters. Exact system paths are checked first. The external storage directory is
     * checked before the prefix tests, because it usually starts with /storage/ or /mnt/ and would
     * otherwise be typed 3. So an emulated "/storage/emulated/0" becomes 11, "/mnt/usb" becomes 3,
     * and "/vendor" falls through to 10.
     */
    private static int pathType(String path) {
        if (path.equals("/cache")) return 1;
        if (path.equals("/system")) return 2;
        if (path.equals("/data")) return 8;
        if (path.equals(Environment.getExternalStorageDirectory().getPath())) {
            return Environment.isExternalStorageEmulated() ? 11 : 3;
        }
        if (path.startsWith("/storage/") || path.startsWith("/mnt/") || path.startsWith("/sdcard")
                || path.startsWith("/extSdCard")) return 3;
        return 10;
    }

    /** Distinct names for the filter that WidgetSettings.toFilterString builds. */
    public static String typeToString(int type) {
        // Types not listed, such as 0, map to "unknown".
        switch (type) {
            case 1: return "cache";
            case 2: return "system";
            case 3: return "sd";
            case 4: return "dropbox";
            case 5: return "onedrive";
            case 6: return "drive";
            case 8: return "data";
            case 9: return "box";
            case 10: return "custom";
            case 11: return "internal_sd";
            default: return "unknown";
        }
    }

    public static String formatSize(long bytes) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = bytes;
        int unit = 0;
        // Division stops at TB, so the unit index never passes the array's end. Math.abs lets
        // negative values scale too.
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Example: 6442450944 divides by 1024 three times to 6.0 and prints "6 GB". 1536 gives
        // "1.5 KB", and 0 gives "0 B". DecimalFormat follows the default locale, so the separator
        // may be a comma.
        return new DecimalFormat("#.#").format(value) + " " + units[unit];
    }

    public static String deriveName(String path) {
        String known = knownPaths.get(path);
        // A name registered through addKnownPath wins over the type-based name.
        if (known != null) return known;
        switch (pathType(path)) {
            case 1: return "Cache";
            case 2: return "System";
            case 8: return "Data";
            case 11: return "Internal SD";
            case 3: return "SD Card";
            // Custom paths use their last segment, so "/vendor/media" gives "media".
            default: return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static void addKnownPath(String path, String name) {
        knownPaths.put(path, name);
    }

    /** Keeps the mounts that a storage type names; system mounts such as /proc are dropped. */
    public static boolean isPartitionImportant(String path) {
        String[] dropped = { "/proc", "/sys", "/dev", "/acct", "/mnt/asec", "/mnt/obb", "/mnt/secure",
                "/mnt/shell", "/mnt/media_rw" };
        for (String prefix : dropped) {
            // Matching the exact path or prefix plus "/" keeps "/devices" from being dropped by
            // "/dev".
            if (path.equals(prefix) || path.startsWith(prefix + "/")) return false;
        }
        // Hidden folders such as a card's .android_secure are mounted over, not storage of their own
        if (path.contains("/.")) return false;
        // Surviving paths are kept only if pathType gives them a storage type: "/mnt/usb" (3) is
        // kept, "/vendor" (10) is not.
        return pathType(path) != 10;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor.
        out.writeString(name);
        out.writeString(path);
        out.writeLong(size);
        out.writeLong(free);
        out.writeInt(type);
    }
}
