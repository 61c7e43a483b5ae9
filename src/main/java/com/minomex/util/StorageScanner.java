/*
 * Builds StorageNode lists from the shell df command and StatFs, and produces plain-text
 * diagnostics of df and the external storage environment. runDf starts df and hands its reader to
 * parseDfOutput. That method picks a mount point from each row, filters it through
 * StorageNode.isPartitionImportant and turns it into a node with getStorageNode. runDf then uses
 * isSDFound to check for the external storage root and adds its own entry when the root is absent.
 * getStorageNode also passes every readable path and its derived name to StorageNode.addKnownPath.
 */
package com.minomex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StorageScanner {

    private static final String logTag = StorageScanner.class.getSimpleName();

    /**
     * Ignores the context and returns a new empty list on each call.
     */
    public static ArrayList<StorageNode> runCatMeminfo(Context context){
        return new ArrayList<StorageNode>();
    }

    public static String getDfOutput(Context context){
        String output;

        try {
            String line, dfOutput = "";

            // Rebuilds df's text line by line with newline terminators, dropping any row that
            // begins with /mnt/asec/.
            Process dfProcess = Runtime.getRuntime().exec("df");
            BufferedReader dfReader = new BufferedReader(new InputStreamReader(dfProcess.getInputStream()));

            line = dfReader.readLine();
            while (line != null) {
                if (!line.startsWith("/mnt/asec/")) {
                    dfOutput += (line + "\n");
                }
                line = dfReader.readLine();
            }
            dfReader.close();
            // Waiting only after the stream is fully drained keeps df from stalling on a full
            // output pipe.
            dfProcess.waitFor();

            output = dfOutput;

        } catch (Exception e) {
            Log.d(logTag, "df: " + e.getMessage());
            // On failure the error sentence is returned in place of df text, so this method never
            // throws.
            output = "Error getting DF output: " + e.getMessage();
        }

        return output;
    }

    public static ArrayList<StorageNode> runDf(Context context){
        ArrayList<StorageNode> allNodes = new ArrayList<StorageNode>();

        try {
            Process dfProcess = Runtime.getRuntime().exec("df");
            BufferedReader dfReader = new BufferedReader(new InputStreamReader(dfProcess.getInputStream()));

            allNodes.addAll(parseDfOutput(dfReader));

            // If SD Card / wasn't found in df, create it ourselves
            if (!isSDFound(allNodes)) {
                // Passes File byte totals where getStorageNode passes block counts, with a block
                // size of 1, so the counts are already in bytes.
                StorageNode sdRoot = new StorageNode("SD Card", Environment.getExternalStorageDirectory().getPath(),
                    Environment.getExternalStorageDirectory().getTotalSpace(),
                    Environment.getExternalStorageDirectory().getFreeSpace(), 1L);
                if (sdRoot != null) {
                    allNodes.add(sdRoot);
                }
            }

            dfReader.close();
            dfProcess.waitFor();
        } catch (Exception e) {
            Log.d(logTag, "df: " + e.getMessage());
            e.printStackTrace();
        }

        // If df cannot be started, the list is empty. An exception after parsing still returns the
        // nodes gathered so far.
        return allNodes;
    }

    public static ArrayList<StorageNode> parseDfOutput(BufferedReader dfReader) {
        ArrayList<StorageNode> allNodes = new ArrayList<>();
        try {
            String line = dfReader.readLine();
            while (line != null) {
                // if this line isn't a filesystem header
                if (!line.startsWith("Filesystem")) {

                    // tokenize the disk line
                    String tokens[] = line.split(" +");

                    // Only rows that split into 5 to 8 columns are considered. A blank line splits
                    // into one empty token and is skipped.
                    if (tokens.length >= 5 && tokens.length <= 8) {

                        // So we can eliminate unwanted partitions
                        String devOrMountPoint = tokens[0].replace(":", "");
                        // Use the mount point instead of a device path
                        if (devOrMountPoint.startsWith("/dev") || !devOrMountPoint.startsWith("/")) {
                            // Example: for "/dev/block/x 100 50 50 /system" the first token starts
                            // with /dev, so the last token, "/system", is used. A first token like
                            // "tmpfs" also falls through to the last column.
                            devOrMountPoint = tokens[tokens.length - 1].replace(":", "");
                        }

                        // Only keep absolute paths that are worth showing
                        if (devOrMountPoint.startsWith("/")) {
                            if (StorageNode.isPartitionImportant(devOrMountPoint)) {
                                StorageNode storageNode = getStorageNode(devOrMountPoint);
                                if (storageNode != null) {
                                    allNodes.add(storageNode);
                                }
                            }
                        }

                    }
                }
                line = dfReader.readLine();
            }
        }
        catch (Exception e) {
            // An I/O error stops reading but keeps the nodes parsed before it.
            Log.d(logTag, "df: " + e.getMessage());
            e.printStackTrace();
        }

        return allNodes;
    }

    /**
     * Matches by exact string equality against the external storage directory path, so an empty
     * list gives false and a path with a trailing slash does not match.
     */
    public static boolean isSDFound(ArrayList<StorageNode> incomingNodes) {
        // Assume the worst and default to false
        boolean sdRootFound = false;

        // Search the incoming nodes for SD Card root
        for (StorageNode storageNode : incomingNodes) {
            // Match storage nodes that represent the SD Card
            if (Environment.getExternalStorageDirectory().getPath().equals(storageNode.getPath())) {
                sdRootFound = true;
                break;
            }
        }
        return sdRootFound;
    }

    /**
     * Builds a tab-indented report of the external storage path, free and total sizes, state, and
     * the emulated and removable flags.
     */
    public static String getEnvOutput(Context context){
        String envOutput = "";

        envOutput += "Environment external storage:\n";
        envOutput += "\tPath: " + Environment.getExternalStorageDirectory().getPath() + "\n";
        // Fall back to StatFs when the total space isn't reported
        if (Environment.getExternalStorageDirectory().getTotalSpace() == 0) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // API 18 and later use StatFs's byte getters; older releases fall through to the block
            // arithmetic below.
            if (statFs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                envOutput += "\tFree/Total(FS): " + StorageNode.formatSize(statFs.getAvailableBytes()) + "/" + StorageNode.formatSize(statFs.getTotalBytes()) + "\n";
            } else if (statFs != null) {
                // Casting to long before multiplying avoids int overflow. For example, 2,000,000
                // blocks × 4096 bytes is 8,192,000,000, far above the int maximum of
                // 2,147,483,647.
                envOutput += "\tFree/Total(FS): " + StorageNode.formatSize((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) + "/" + StorageNode.formatSize((long) statFs.getBlockCount() * statFs.getBlockSize()) + "\n";
            }
        } else {
            envOutput += "\tFree/Total: " + StorageNode.formatSize(Environment.getExternalStorageDirectory().getFreeSpace()) + "/" + StorageNode.formatSize(Environment.getExternalStorageDirectory().getTotalSpace()) + "\n";
        }
        envOutput += "\tState: " + Environment.getExternalStorageState() + "\n";
        envOutput += "\tEmulated: ";
        if (Environment.isExternalStorageEmulated()) {
            envOutput += "Yes";
        } else {
            envOutput += "No";
        }
        envOutput += "\n";
        envOutput += "\tRemovable: ";
        if (Environment.isExternalStorageRemovable()) {
            envOutput += "Yes";
        } else {
            envOutput += "No";
        }
        envOutput += "\n";

        return envOutput;

    }

    /**
     * Returns null when StatFs cannot open the mount point, so callers must check for null.
     * Otherwise the node's name comes from StorageNode.deriveName.
     */
    public static StorageNode getStorageNode(String mountPoint) {

        StatFs stat;

        // Skip mount points that StatFs can't read
        try {
            stat = new StatFs(mountPoint);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Perfect, now we can make StorageNode...
        // First there is name determination
        String name = StorageNode.deriveName(mountPoint);
        // Registration runs before the node is built, for every mount point StatFs could read.
        StorageNode.addKnownPath(mountPoint, name);

        // Actually create and return the node
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new StorageNode(name, mountPoint, stat.getBlockCountLong(), stat.getAvailableBlocksLong(), stat.getBlockSizeLong());
        } else {
            // Before API 18 only int block getters exist; their values are widened when passed on.
            return new StorageNode(name, mountPoint, stat.getBlockCount(), stat.getAvailableBlocks(), stat.getBlockSize());
        }

    }
}
