/*
 * Implements the file facility on the Android application context: data paths resolve against the
 * app's internal files directory, and asset reads go through the context's AssetManager. Path
 * lookups come in two forms: getDataFile returns null for a missing path, while resolveDataFile
 * builds the File regardless, and the listing and JSON methods build on the first. JSON reads from
 * data files and assets both go through one Gson stream reader, and every read failure becomes a
 * null result. ensureDataFolder throws RuntimeException for an unusable path, while
 * copyFileFromAssets and openInputStreamFromAssets pass IOException to the caller.
 */
package org.velvevex.wisdom.facilities.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;

public class FileSystemManagerDefault extends WisdomFacility implements FileSystemManager {
    public FileSystemManagerDefault(Context applicationContext) {
        // Passes FACILITY_NAME, the same key FileSystemManager.getInstance looks up.
        super(FACILITY_NAME, applicationContext);
    }

    @Override
    public File getDataFolder() {
        return getApplicationContext().getFilesDir();
    }

    @Override
    public File getDataFile(String path) {
        var base = getDataFolder();
        var wholePath = new File(base, path);
        // Only existence is checked, so a regular file passes as well as a folder; for example,
        // "content/episodes" yields null until that folder is created.
        if (!wholePath.exists()) {
            return null;
        }
        return wholePath;
    }

    @Override
    public File resolveDataFile(String path) {
        return new File(getDataFolder(), path);
    }

    @Override
    public File ensureDataFolder(String path) {
        var base = getDataFolder();
        var fullPath = new File(base, path);
        // An existing regular file at the path is an error rather than being replaced; mkdirs also
        // creates missing parents, so "content/infra" creates "content" first if needed.
        if (fullPath.exists()) {
            if (!fullPath.isDirectory()) {
                throw new RuntimeException("Path " + fullPath + " exist but is not a folder");
            }
        } else {
            if (!fullPath.mkdirs()) {
                throw new RuntimeException("Failed to create folder " + fullPath);
            }
        }
        return fullPath;
    }


    @Override
    public File getOrCreateDataFolder(String path) {
        return FileUtils.getOrCreateFolder(getDataFolder(), path);
    }

    @Override
    public List<File> findFilesByExtensionAndPrefix(String path, String extension, String prefix) {
        // Uses getDataFile rather than resolveDataFile, so a missing folder reaches the helper as
        // null instead of a File.
        return FileUtils.listFilesByExtensionAndPrefix(
                getDataFile(path), extension, prefix);
    }

    @Override
    public List<File> findFoldersByPrefix(String path, String prefix) {
        // Reuses the file listing with a null extension, then keeps only the entries that are
        // directories.
        return findFilesByExtensionAndPrefix(path, null, prefix)
                .stream()
                .filter(File::isDirectory)
                .collect(Collectors.toList());
    }

    @Override
    public void copyFileFromAssets(String assetName, String destRelativePath
    ) throws IOException {
        var fullDestPath = resolveDataFile(destRelativePath).getAbsolutePath();
        FileUtils.copyFileFromAssets(getAssetManager(), assetName,
                fullDestPath, false);
    }

    @Override
    public boolean copyFileFromAssetsOrFalse(String assetName, String destRelativePath) {
        try {
            // Any exception, runtime ones included, turns into a false return instead of
            // propagating.
            var fullDestPath = new File(getDataFolder(), destRelativePath).getAbsolutePath();
            FileUtils.copyFileFromAssets(getAssetManager(), assetName,
                    fullDestPath, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public <T> T readJsonFromDataFile(String relativePath, Class<T> targetType) {
        // A missing file gives null here, and the File overload then returns null for it.
        var jsonFile = getDataFile(relativePath);
        return readJsonFromDataFile(jsonFile, targetType);
    }

    @Override
    public <T> T readJsonFromDataFile(File jsonFile, Class<T> targetType) {
        // Existence is checked again because this overload can also be called directly with any
        // File.
        if (jsonFile == null || !jsonFile.exists()) return null;
        // Try-with-resources closes both streams even when parsing fails; any failure to open or
        // read yields null.
        try (var fis = new FileInputStream(jsonFile);
             var bis = new BufferedInputStream(fis)) {
            return readJsonFromStream(bis, targetType);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public <T> T readJsonFromAssets(String path, Class<T> targetType) {
        var assetManager = getAssetManager();
        try (var fis = assetManager.open(path);
             var bis = new BufferedInputStream(fis)) {
            return readJsonFromStream(bis, targetType);
        } catch (Exception e) {
            return null;
        }
    }

    private <T> T readJsonFromStream(InputStream inputStream, Class<T> templateType) {
        if (inputStream == null || templateType == null) return null;
        var gson = new Gson();
        try {
            // The whole stream is read into one UTF-8 string before parsing.
            var jsonString = FileUtils.readFullyToStringUtf8(inputStream);
            return gson.fromJson(jsonString, templateType);
        } catch (IOException e) {
            Debug.error("FILES", "Failed to read json of type " + templateType);
            return null;
        } catch (JsonParseException e) {
            Debug.error("FILES", "Failed to parse json of type " + templateType);
            return null;
        } catch (RuntimeException e) {
            Debug.error("FILES", "Unexpected error when reading json of type " + templateType);
            return null;
        }
    }

    @Override
    public InputStream openInputStreamFromAssets(String assetName) throws IOException {
        return getAssetManager().open(assetName);
    }

    @Override
    public Bitmap readBitmapFromAssets(String assetName) {
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = openInputStreamFromAssets(assetName);
            // decodeStream returns null for data it cannot decode, so a null bitmap can mean
            // either a missing asset or an undecodable one, and only the first case is logged.
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Debug.error("FILES", "Failed to find file in assets " + assetName);
        } finally {
            // The stream is still null when opening fails, so it is closed only if it was opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return bitmap;
    }

    private AssetManager getAssetManager() {
        return getApplicationContext().getAssets();
    }
}
