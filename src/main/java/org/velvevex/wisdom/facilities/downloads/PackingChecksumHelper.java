package org.velvevex.wisdom.facilities.downloads;

import java.io.File;
import java.util.Set;

import org.velvevex.wisdom.metadata.episodes.InfraChecksums;

/**
 * Centralizes the file-tree checksum heuristics used by the infra/episode storage layer.
 *
 * <p>The checksum is a lightweight count-and-length fingerprint of the files in a directory tree.
 */
public class PackingChecksumHelper {
    /**
     * File suffixes that do not contribute to the checksum.
     */
    private static final Set<String> EXCLUDE_SUFFIXES = Set.of(
            "json",
            "plist"
    );

    /**
     * Returns whether a file should contribute to the aggregate checksum.
     */
    public static boolean includeFile(File file) {
        // Directories are rejected here, but updateChecksum still recurses into them, including
        // dot- or underscore-prefixed ones.
        if (file == null ||
                file.isDirectory() ||
                file.getName().startsWith(".") ||
                file.getName().startsWith("_") ||
                file.getName().endsWith(".")) {
            return false;
        }
        int index = file.getName().lastIndexOf('.');
        // Names without a dot, e.g. "README", never count.
        if (index < 0) return false;
        String suffix = file.getName().substring(index + 1);
        // The comparison is case-sensitive, so "a.json" is excluded while "a.JSON" counts.
        return !EXCLUDE_SUFFIXES.contains(suffix);
    }

    /**
     * Computes the aggregate file count and total length for one checksum root.
     */
    public static InfraChecksums computeChecksum(File directory) {
        var checksum = new InfraChecksums();
        checksum.name = directory.getName();
        checksum.fileCount = 0;
        checksum.totalLength = 0;
        updateChecksum(directory, checksum);
        return checksum;
    }

    /**
     * Recurses through the directory tree and updates the mutable aggregate statistics in place.
     */
    private static void updateChecksum(File directory, InfraChecksums checksum) {
        // listFiles() returns null on an I/O error, and that subtree then silently contributes
        // nothing.
        var files = directory.listFiles();
        if (files != null) {
            for (var file : files) {
                if (file.isDirectory()) {
                    updateChecksum(file, checksum);
                } else if (includeFile(file)) {
                    checksum.fileCount++;
                    checksum.totalLength += file.length();
                }
            }
        }
    }

    public static boolean matchExactly(InfraChecksums computed, InfraChecksums checksumInfo) {
        return computed.fileCount == checksumInfo.fileCount &&
                computed.totalLength == checksumInfo.totalLength;
    }

    /**
     * Accepts a small amount of drift between the computed checksum and the stored expectation.
     *
     * <p>File counts must be equal; the total lengths may differ by at most {@code tolerance} percent
     * of the larger one.
     */
    public static boolean matchApproximately(InfraChecksums computed, InfraChecksums checksumInfo, double tolerance) {
        // Expected 1,000,000 bytes against 990,000 computed is a 10,000-byte difference, or 1%.
        // That passes a tolerance of 2 and fails one of 0.5.
        if (computed.fileCount != checksumInfo.fileCount) {
            return false;
        }
        long lengthDiff = Math.abs(computed.totalLength - checksumInfo.totalLength);
        long largeLength = Math.max(computed.totalLength, checksumInfo.totalLength);
        // Two empty trees never match approximately.
        if (largeLength == 0) return false;
        double lengthLossPercent = lengthDiff * 100.0 / largeLength;
        return lengthLossPercent <= tolerance;
    }
}
