package org.velvevex.wisdom.facilities.files;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;

public interface FileSystemManager {
    /**
     * This name is the registry key. FileSystemManagerDefault passes the same constant when it
     * registers.
     */
    String FACILITY_NAME = "FileSystemManager";

    /**
     * The cast throws ClassCastException if another facility type is registered under this name.
     * If getFacility returns null, so does this method.
     */
    static FileSystemManager getInstance() {
        return (FileSystemManager) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Returns the root data folder tied to the current filesystem scope.
     */
    File getDataFolder();

    /**
     * Resolves a file under the data folder if it already exists.
     * Returns null if the file does not exist.
     */
    File getDataFile(String path);

    /**
     * Resolves a file under the data folder without requiring it to exist.
     */
    File resolveDataFile(String path);

    /**
     * Ensures a folder exists under the data root and returns it.
     * Throws RuntimeException if the path cannot be created.
     */
    File ensureDataFolder(String path);

    /**
     * Gets or creates a folder under the data folder identified by relative path.
     */
    File getOrCreateDataFolder(String path);

    /**
     * Lists files by extension and prefix within the given folder path.
     */
    List<File> findFilesByExtensionAndPrefix(String path, String extension, String prefix);

    /**
     * Lists folders matching the given prefix within the given path.
     */
    List<File> findFoldersByPrefix(String path, String prefix);

    /**
     * Copies one asset into a destination data path.
     */
    void copyFileFromAssets(String assetName, String destPath) throws IOException;

    /**
     * Copies one asset into a destination data path and swallows any failure.
     */
    boolean copyFileFromAssetsOrFalse(String assetName, String destPath);

    /**
     * Reads and deserializes one JSON file from the data folder using the provided target type.
     */
    <T> T readJsonFromDataFile(String fileName, Class<T> targetType);

    /**
     * Reads and deserializes one JSON file from an exact destination file using the provided target
     * type.
     */
    <T> T readJsonFromDataFile(File file, Class<T> targetType);

    /**
     * Reads and deserializes one JSON asset using the provided target type.
     */
    <T> T readJsonFromAssets(String assetPath, Class<T> targetType);

    /**
     * Opens one input stream from assets.
     */
    InputStream openInputStreamFromAssets(String assetName) throws IOException;

    /**
     * Reads a bitmap from assets.
     */
    Bitmap readBitmapFromAssets(String assetName);
}
