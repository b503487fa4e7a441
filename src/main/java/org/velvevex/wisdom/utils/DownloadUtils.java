package org.velvevex.wisdom.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The DownloadUtils class contains utility methods for downloading files from the internet.
 */
public class DownloadUtils {

    /**
     * Downloads a file from a given URL and saves it to the specified file.
     *
     * @param url The URL of the file to be downloaded.
     * @param savedFile The file where the downloaded content will be saved.
     * @throws IOException If an I/O error occurs, or if the server response is not 200.
     */
    public static void downloadFile(URL url, File savedFile) throws IOException {

        // Create a connection to the specified URL
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        // Check if the response code is 200 OK; otherwise, throw an exception
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // Any status other than 200, including other 2xx codes, is treated as an error.
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP error code: " + responseCode);
        }

        // Use try-with-resources to ensure that the streams are closed properly
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(savedFile)) {

            // Define buffer to hold data during file download
            byte[] buffer = new byte[4096];
            int bytesRead;

            // Download the file data and write it to the savedFile
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Only bytesRead bytes are written, because the last read may fill the buffer
                // partly.
                outputStream.write(buffer, 0, bytesRead);
            }

            // Ensure all bytes get written out
            outputStream.flush();
        }
    }

    /**
     * Downloads a zip file from a URL, extracts its contents to a specified directory, and then deletes the zip file.
     * Entries under the expected sub-folder of the archive are extracted into a sub-folder with the new name.
     *
     * @param context The Android context, used to get the cache directory where the zip file will be initially stored.
     * @param url The URL of the zip file to download.
     * @param extractToDir The directory where the zip file contents will be extracted.
     * @param folderPrefix The name of the sub-folder inside the archive.
     * @param newFolderName The name of the extracted sub-folder.
     * @param tempFilePrefix The prefix of the temporary zip file.
     * @return The File object representing the extracted folder.
     * @throws IOException If an I/O error occurs during the process.
     */
    public static File downloadAndExtractZipFile(Context context, URL url, File extractToDir, String folderPrefix, String newFolderName, String tempFilePrefix) throws IOException {
        // Create a temporary file to store the zipped lib
        File zipFile = File.createTempFile(tempFilePrefix, ".zip", context.getCacheDir());

        // The finally block deletes the temp zip on both success and failure.
        try {
            // Download the file from the url to the zipFile path
            DownloadUtils.downloadFile(url, zipFile);

            // Delete the old repository, and create it again, given a fresh unzipped repository.
            File extractedFile = new File(extractToDir, newFolderName);
            // Runs only after the download succeeded, so a failed download keeps the previous
            // folder. A failed unzip after this point leaves it missing or partial.
            FileUtils.deleteRecursively(extractedFile);

            // A trailing slash is added to both names. For example, "lib" becomes "lib/".
            FileUtils.unzip(zipFile, extractToDir, folderPrefix + "/", newFolderName + "/");
            return extractedFile;
        }
        finally {
            // Be safe - ensure cleanup of the temporary file is done.
            if (!zipFile.delete())
                Debug.error("DOWNLOAD", "Failed to delete temp zip file " + zipFile);
        }
    }

    /**
     * Clears temporary cached files that are created during the download process.
     * This method deletes all regular files directly in the application's cache directory;
     * directories are left untouched.
     *
     * @param context The Android context used to access the cache directory.
     */
    public static void clearTemporaryDownloadFiles(Context context) {
        // Deletes every regular file directly in the cache directory, including temp zips from
        // createTempFile.
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null)
            return;

        long reclaimedBytes = 0;
        int cleanedFileCount = 0;
        final File[] files = cacheDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    // Length is read before deleting, since a deleted file reports 0.
                    final long length = file.length();
                    if (file.delete()) {
                        reclaimedBytes += length;
                        cleanedFileCount++;
                    }
                    else {
                        Debug.error("DOWNLOAD", "Failed to delete cached file " + file);
                    }
                }
            }
        }

        // Logs only when at least one file was removed. 1048576 is 1024 * 1024, so amounts under 1
        // MB log as 0.
        if (cleanedFileCount > 0)
            Debug.info("DOWNLOAD", "Cleared " + cleanedFileCount + " cached files, " + reclaimedBytes / 1048576 + " MB");
    }
}
