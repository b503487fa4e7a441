/*
 * Static file helpers for an Android app. They build file and folder names, copy single files or
 * whole asset trees into storage, and read and write text and Gson JSON. They also scan folders
 * for numbered files, unzip archives, and delete or measure folder trees. Readers fail in one of
 * three ways: readText and readAssetTextFileAsString throw RuntimeException, the ...OrNull readers
 * return null, and the other helpers propagate IOException. The copy helpers create missing parent
 * folders before writing.
 */
package org.velvevex.wisdom.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Returns the directory if it exists, or creates it along with any parents. Throws
     * RuntimeException if creation fails or if a plain file already has that path.
     */
    public static File getOrCreateFolder(File rootFolder, String folderAddress) {
        File folder = new File(rootFolder, folderAddress);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new RuntimeException("Failed to create data folder '" + folderAddress + "'");
            }
        } else {
            if (!folder.isDirectory()) {
                throw new RuntimeException("Requested data folder '" + folderAddress + "' but it is a file.");
            }
        }
        return folder;
    }

    public static String getSimpleName(File f) {
        String name = f.getName();
        // Cuts at the first dot, so "a.tar.gz" gives "a", while getExtension cuts at the last dot
        // and gives "gz". A name like ".nomedia" gives "" here.
        int k = name.indexOf('.');
        if (k < 0) return name;
        return name.substring(0, k);
    }
    public static String getExtension(File f) {
        String name = f.getName();
        int k = name.lastIndexOf('.');
        if (k < 0) return "";
        return name.substring(k + 1);
    }

    /**
     * Returns null when f has no parent folder. "dir/photo.jpg" with "_small" becomes
     * "dir/photo_small.jpg", and "dir/notes" becomes "dir/notes_small" because an empty extension
     * stays empty. "a.tar.gz" becomes "a_small.gz", so the middle part is dropped.
     */
    public static File getSimilarFileWithSuffix(File f, String suffix) {
        File folder = f.getParentFile();
        if (folder == null) return null;
        String newFileName = getSimpleName(f) + suffix + normalizeExtension(getExtension(f));
        return new File(folder, newFileName);
    }

    /**
     * Segments containing '/' go through TextUtils.removePrefixAndSuffix with "/" at both ends,
     * while other segments are kept as they are. All segments are then joined with "/", and a null
     * segment throws NullPointerException at indexOf.
     */
    public static String combinePaths(String... paths) {
        int n = paths.length;
        String[] correctPaths = new String[n];

        for (int i = 0; i < n; i++) {
            String p = paths[i];
            if (p.indexOf('/') >= 0) {
                p = TextUtils.removePrefixAndSuffix(p, "/", "/");
            }
            correctPaths[i] = p;
        }
        return String.join("/", correctPaths);
    }

    /**
     * Reads to end of stream in 8 KB chunks and decodes all bytes as UTF-8 only at the end, so a
     * multibyte character split across chunks still decodes correctly. The stream is not closed
     * here.
     */
    public static String readFullyToStringUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (;;) {
            int r = in.read(buf);
            if (r == -1) break;
            bos.write(buf, 0, r);
        }
        return bos.toString(StandardCharsets.UTF_8.name());
    }

    public static String readAssetTextFileAsString(Context context, String p) {
        try {
            try (InputStream inputStream = context.getAssets().open(p);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {

                // Each line gets '\n' whatever its original terminator, so CRLF becomes LF and a
                // last line without a newline gains one.
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
                return result.toString(); // Return the file content as a String
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is rethrown as RuntimeException carrying the
            // asset path.
            throw new RuntimeException("Failed to read asset: " + p, e);
        }
    }

    public static void copyFileFromAssets(AssetManager am, String inPath, String outPath, boolean ignoreIfSameSize) throws IOException {
        InputStream in = am.open(inPath);

        // The size from in.available() is what the same-size check compares with the existing
        // file's length.
        int size = in.available();
        File outFile = new File(outPath);

        Debug.info("FILES", "attempt to copy to file " + outFile.getAbsolutePath());

        File outFolder = outFile.getParentFile();
        if (outFolder != null && !outFolder.exists()) {
            // The result of mkdirs is not checked, so a failure only shows up when the output
            // stream is opened.
            outFolder.mkdirs();
        }

        if (ignoreIfSameSize) {
            boolean looksTheSame = outFile.exists() && outFile.length() == size;
            // When the lengths match, the copy is skipped and only the input stream is closed.
            if (looksTheSame) {
                in.close();
                return;
            }
        }

        OutputStream out = new FileOutputStream(outPath);
        // copyFile closes both streams itself once the copy finishes.
        copyFile(in, out);
    }

    public static void copyFile(File inFile, File outFile) throws IOException {
        File outFolder = outFile.getParentFile();
        if (outFolder != null && !outFolder.exists()) {
            outFolder.mkdirs();
        }
        try (InputStream in = new FileInputStream(inFile);
             OutputStream out = new FileOutputStream(outFile)) {
            copyFile(in, out);
        }
    }

    /**
     * Closes in and out itself after copying, so callers must not use them afterwards. The File
     * overload also closes them through try-with-resources.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4 * 1024];
        for (;;) {
            int i = in.read(buf);
            if (i == -1) break;
            out.write(buf, 0, i);
        }
        in.close();
        out.flush();
        out.close();
    }

    public static void copyFilesFromAssets(AssetManager am, String inPath, File destinationRoot, String outSubPath, boolean ignoreIfSameSize) throws IOException {
        String outPath = new File(destinationRoot, outSubPath).getAbsolutePath();
        copyFilesFromAssets(am, inPath, outPath, ignoreIfSameSize);
    }

    /**
     * A path for which AssetManager.list returns null or nothing is copied as a single file.
     * Otherwise the output folder is created and each child is handled recursively, with paths
     * joined by "/".
     */
    public static void copyFilesFromAssets(AssetManager am, String inPath, String outPath, boolean ignoreIfSameSize) throws IOException {
        String[] innerPaths = am.list(inPath);
        if (innerPaths == null || innerPaths.length == 0) {
            copyFileFromAssets(am, inPath, outPath, ignoreIfSameSize);
            return;
        }
        File outFile = new File(outPath);
        if (!outFile.exists()) outFile.mkdirs();
        for (String p : innerPaths) {
            String in2Path = inPath + "/" + p;
            String out2Path = outPath + "/" + p;
            copyFilesFromAssets(am, in2Path, out2Path, ignoreIfSameSize);
        }
    }

    /**
     * Returns null for a null or missing file, and also when readText throws, swallowing the
     * error.
     */
    public static String readTextOrNull(File f) {
        if (f == null) return null;
        if (!f.exists()) return null;

        try {
            return readText(f);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The finally block closes the FileReader whether or not reading succeeded. A failure to close
     * is logged, not thrown.
     */
    public static String readText(File f) throws RuntimeException {
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            return readText(fr);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read text file " + f, e);
        } finally {
            closeReader(f, fr);
        }
    }

    /**
     * Lines are rejoined with PrintWriter.println, which uses the system line separator, so the
     * text always ends with a separator. The reader r is not closed here.
     */
    public static String readText(Reader r) throws RuntimeException {
        try {
            BufferedReader br;
            if (r instanceof BufferedReader) br = (BufferedReader)r;
            else br = new BufferedReader(r);

            StringWriter sw = new StringWriter();
            PrintWriter printer = new PrintWriter(sw);

            for (;;) {
                String line = br.readLine();
                if (line == null) break;
                printer.println(line);
            }
            printer.flush();
            printer.close();

            return sw.toString();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read text", e);
        }
    }

    /**
     * Close failures are only logged under "FILES", with the file named when it is known.
     */
    public static void closeReader(File f, Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                if (f != null) {
                    Debug.error("FILES", "Failed to close file " + f, e);
                }
                else {
                    Debug.error("FILES", "Failed to close file", e);
                }
            }
        }
    }

    /**
     * Matches on the name's suffix only and checks neither isFile nor isDirectory, so a subfolder
     * ending in the extension is included. "txt" becomes ".txt", so "notes.txt" matches but
     * "mytxt" does not. A null or empty extension returns every entry, and a missing folder
     * returns an empty list.
     */
    public static List<File> listFilesByExtension(File folder, String extension) {
        List<File> filesWithExtension = new ArrayList<>();
        extension = normalizeExtension(extension);

        if (folder != null && folder.exists() && folder.isDirectory()) {
            String[] fileNames = folder.list();
            if (fileNames != null) {
                for (String fn : fileNames) {
                    if (extension == null || extension.isEmpty() || fn.endsWith(extension)) {
                        filesWithExtension.add(new File(folder, fn));
                    }
                }
            }
        }

        return filesWithExtension;
    }

    public static List<File> listFilesByExtensionAndPrefix(File folder, String extension, String prefix) {
        // prefix must not be null, or startsWith throws.
        return listFilesByExtension(folder, extension).stream().filter(f -> f.getName().startsWith(prefix)).collect(Collectors.toList());
    }
    /**
     * Adds a leading dot when one is missing: "png" becomes ".png". null, "" and ".png" are
     * returned unchanged.
     */
    public static String normalizeExtension(String extension) {
        if (extension == null || extension.isEmpty() || extension.startsWith(".")) {
            return extension;
        }
        return "." + extension;
    }

    /**
     * With prefix "pack_" and extension "json", files pack_3.json, pack_12.json and pack_x.json
     * give [3, 12]. The middle of each name must pass TextUtils.isIntegerString, and the order
     * follows folder.list, not numeric order.
     */
    public static int[] extractIntegerSuffixes(File folder, String extension, String prefix) {
        extension = normalizeExtension(extension);

        final String ext = extension;

        List<File> files = listFilesByExtensionAndPrefix(folder, extension, prefix);

        files = files.stream().filter(f -> TextUtils.isIntegerString(TextUtils.removePrefixAndSuffix(f.getName(), prefix, ext))).collect(Collectors.toList());

        int[] indices = new int[files.size()];
        for (int i = 0; i < indices.length; i++) {
            File f = files.get(i);
            indices[i] = Integer.parseInt(TextUtils.removePrefixAndSuffix(f.getName(), prefix, ext));
        }
        return indices;
    }

    public static int findMaximalIntegerSuffix(File folder, String extension, String prefix) {
        int[] indices = extractIntegerSuffixes(folder, extension, prefix);
        // Returns -1 when no file matches.
        if (indices.length == 0) return -1;
        return Arrays.stream(indices).max().getAsInt();
    }

    /**
     * Tries k = 1, 2, ... and returns the first folder name that does not exist yet; no folder is
     * created. format is a DecimalFormat pattern, so "00" gives prefix01, prefix02, while null
     * gives prefix1. The loop has no upper bound.
     */
    public static String findAvailableFolderWithPrefix(File packsFolder, String prefix, String format) {
        DecimalFormat format2d = null;
        if (format != null) {
            format2d = new DecimalFormat(format);
        }

        int k = 1;
        for (;; k++) {
            String postfix = format2d == null ? String.valueOf(k) : format2d.format(k);
            String folderName = prefix + postfix;
            File candidateFolder = new File(packsFolder, folderName);

            if (!candidateFolder.exists()) {
                return folderName;
            }
        }
    }

    public static void unzip(File f, File outputFolder) throws IOException {
        unzip(f, outputFolder, null, null);
    }
    public static void unzip(File f, File outputFolder, String innerFolder, String replaceFromStart) throws IOException {

        // When innerFolder equals replaceFromStart the renaming would change nothing, so it is
        // turned off.
        if (innerFolder != null && innerFolder.equals(replaceFromStart)) {
            innerFolder = null;
            replaceFromStart = null;
        }

        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }

        // The trailing separator keeps a sibling such as "out2" from passing the prefix check for
        // "out".
        String outputFolderPath = outputFolder.getCanonicalPath() + File.separator;

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry zipEntry;
            byte[] buffer = new byte[4096]; // 4KB buffer size

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();

                if (innerFolder != null && replaceFromStart != null && fileName.startsWith(innerFolder)) {
                    // Entry names that start with innerFolder are rewritten through
                    // TextUtils.replace before the skip and containment checks.
                    fileName = TextUtils.replace(fileName, innerFolder, replaceFromStart);
                }

                // Skip unwanted files and folders
                if (fileName.contains("__MACOSX") ||
                        fileName.contains(".DS_Store") ||
                        fileName.contains("/.svn/") ||
                        fileName.startsWith(".svn/")) {
                    continue;
                }

                File newFile = new File(outputFolder, fileName);

                // Skip entries that would be written outside the output folder
                if (!newFile.getCanonicalPath().startsWith(outputFolderPath)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Create parent directories if they don't exist
                    File parent = newFile.getParentFile();
                    // Parents are created here because a zip may list a file before its folder
                    // entry, or leave the folder entry out.
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    // Write file content
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * Deletes children before their folder because a non-empty directory cannot be deleted. It
     * keeps going after a failure and returns false if any delete failed. A null or missing path
     * counts as success.
     */
    public static boolean deleteRecursively(File folder) {
        if (folder == null) return true;
        if (!folder.exists()) return true;

        boolean success = true;
        if (folder.isDirectory()) {
            File[] subFiles = folder.listFiles();
            if (subFiles != null) {
                for (File f : subFiles) {
                    success = deleteRecursively(f) && success;
                }
            }
        }
        return folder.delete() && success;
    }

    /**
     * Sums file lengths recursively. A null or missing path, or a folder whose listing fails,
     * counts as 0.
     */
    public static long computeFolderSize(File folder) {
        if (folder == null) return 0L;
        if (!folder.exists()) return 0L;

        if (folder.isFile()) return folder.length();

        File[] subFiles = folder.listFiles();
        if (subFiles == null) return 0L;

        long totalSize = 0L;
        for (File f: subFiles) {
            totalSize += computeFolderSize(f);
        }
        return totalSize;
    }

    /**
     * Returns null for a null or missing file. Any read or parse error is logged under "GENERAL"
     * and also returns null.
     */
    public static <T> T readJsonOrNull(File f, Class<T> cl) {
        if (f == null) return null;

        if (!f.exists()) return null;

        T t;
        try (FileReader fr = new FileReader(f)) {
            Gson gson = new Gson();
            t = gson.fromJson(fr, cl);
        } catch (Exception e) {
            Debug.error("GENERAL", "Failed to read info file " + f);
            return null;
        }
        return t;
    }
    /**
     * Returns null when the file is missing or unreadable, or when the top-level JSON is not an
     * object. Every exception is swallowed.
     */
    public static JsonObject readSimpleJsonOrNull(File f) {
        try {
            String text = readTextOrNull(f);
            if (text == null) return null;
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Pretty-prints with Gson and overwrites f. The parent folder must already exist.
     */
    public static <T> void writeJson(File f, T settings) throws IOException, RuntimeException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileWriter fw = new FileWriter(f)) {
            gson.toJson(settings, fw);
        }
    }

    /**
     * Overwrites f using FileWriter, which writes in the platform default charset.
     */
    public static void writeText(File f, String t) throws IOException {
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(t);
        }
    }
}
