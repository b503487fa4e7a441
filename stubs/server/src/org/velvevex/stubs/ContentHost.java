package org.velvevex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content host under /cdn/, serving the files of the content folder by their path, plus what
 * it builds at start from that folder, at the paths the app downloads from:
 * - packed_episodes/<f>.zip from episodes/<f>/ (EpisodeDownloadEngine unpacks the zip's folder <f>/)
 * - packed_infra_versions/<v>.zip from infra/<v>/ (zip folder <v>/)
 * - voiceover/<lang>/<name>_<lang>.zip from voiceover/<lang>/<name>_<lang>/ (zip folder voiceover/)
 * - descriptors/DescriptorsVersions.json: the versions of the other descriptors/*.json (named by
 *   their app path content/episodes/<file>), and the newest apps/<name>-<version>.apk as
 *   latestAppVersion and appDownloadFilename (CheckForNewAppVersionAction fetches apps/<file>).
 */
final class ContentHost {
    private static final Pattern APK = Pattern.compile(".*-([0-9]+(\\.[0-9]+)?)\\.apk");

    private final File root;
    private final Map<String, byte[]> built = new HashMap<>();

    ContentHost(File root) throws IOException {
        this.root = root.getCanonicalFile();
        for (File folder : folders(new File(root, "episodes"))) {
            built.put("packed_episodes/" + folder.getName() + ".zip", zip(folder, folder.getName()));
        }
        for (File folder : folders(new File(root, "infra"))) {
            built.put("packed_infra_versions/" + folder.getName() + ".zip", zip(folder, folder.getName()));
        }
        for (File language : folders(new File(root, "voiceover"))) {
            for (File folder : folders(language)) {
                built.put("voiceover/" + language.getName() + "/" + folder.getName() + ".zip", zip(folder, "voiceover"));
            }
        }
        built.put("descriptors/DescriptorsVersions.json",
                descriptorsVersions().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes at path (relative to /cdn/), or null when it holds none. */
    byte[] get(String path) throws IOException {
        byte[] bytes = built.get(path);
        if (bytes != null) {
            return bytes;
        }
        File file = new File(root, path).getCanonicalFile();
        boolean inside = file.toPath().startsWith(root.toPath());
        return inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private JsonObject descriptorsVersions() throws IOException {
        JsonArray versions = new JsonArray();
        long newest = 0;
        File[] files = new File(root, "descriptors").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JsonObject descriptor = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            JsonObject version = new JsonObject();
            version.addProperty("name", "content/episodes/" + file.getName());
            for (String key : new String[] {"version", "versionHash", "creationDate", "creationDateFormatted"}) {
                if (descriptor.has(key)) {
                    version.add(key, descriptor.get(key));
                }
            }
            newest = Math.max(newest, descriptor.has("creationDate") ? descriptor.get("creationDate").getAsLong() : 0);
            versions.add(version);
        }
        JsonObject result = new JsonObject();
        result.addProperty("name", "DescriptorsVersions");
        result.addProperty("creationDate", newest);
        result.add("versions", versions);

        String[] apps = new File(root, "apps").list();
        Matcher latest = null;
        for (String app : apps == null ? new String[0] : apps) {
            Matcher matcher = APK.matcher(app);
            if (matcher.matches() && (latest == null
                    || Float.parseFloat(matcher.group(1)) > Float.parseFloat(latest.group(1)))) {
                latest = matcher;
            }
        }
        if (latest != null) {
            result.addProperty("latestAppVersion", latest.group(1));
            result.addProperty("appDownloadFilename", latest.group());
        }
        return result;
    }

    private static File[] folders(File parent) {
        File[] folders = parent.listFiles(File::isDirectory);
        return folders == null ? new File[0] : folders;
    }

    /** The files under folder, each at zipFolder/<its path inside folder>. */
    private static byte[] zip(File folder, String zipFolder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
                String inside = folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(zipFolder + "/" + inside));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
