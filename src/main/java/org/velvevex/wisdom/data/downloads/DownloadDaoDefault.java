/*
 * Keeps the in-memory download bookkeeping for episodes: a record per episode with folder, version
 * and old folders, a separate status map for episode downloads, a status map for infra versions,
 * and per-grade counts of downloaded slugs and voiceovers. Registering a downloaded episode
 * compares versions to decide which folder stays current and which become old, then marks the
 * episode downloaded. Each change into DOWNLOADED feeds updateCountsFollowingDownload, which adds
 * to the grade counts through the EpisodeRegistry singleton, while recalculateDownloadCounts
 * rebuilds those counts from scratch. Grade, slug and infra lookups all go through
 * EpisodeRegistry, and the dump methods print this state as tables.
 */
package org.velvevex.wisdom.data.downloads;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.metadata.episodes.SlugType;
import org.velvevex.wisdom.ui.episode_list_map.ThumbnailImageLoader;
import org.velvevex.wisdom.utils.DataUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DumpingUtils;
import org.velvevex.wisdom.utils.TimingUtils;

/** Episode download data access object, tracking the download state of episodes,
 * voiceovers and infra versions.
 *
 */
public class DownloadDaoDefault extends WisdomFacility implements DownloadDao{

    /**
     * Holds folder, version, old folders and voiceover status for each episode, created lazily by
     * getOrCreateEpisodeRecord, so folder updates and voiceover queries also add entries.
     */
    private final Map<String, EpisodeRecord> episodeRecordByName;
    /**
     * Kept apart from the records: markEpisodeDownloadStarted and markEpisodeDownloadFailed set a
     * status without creating a record, so a name can appear here with no record.
     */
    private final Map<String, DownloadStatus> downloadStatusByName;
    /**
     * Maps a grade name to its number of downloaded slugs; downloads only increase it, and
     * recalculateDownloadCounts rebuilds it wholesale.
     */
    private final Map<String, Integer> downloadCountByGrade;
    private final Map<String, Integer> voiceoverCountByGrade;
    private final Map<String, DownloadStatus> infraDownloadStatusByVersion;

    public DownloadDaoDefault(Context context) {
        super("DownloadDao", context);
        episodeRecordByName = new HashMap<>();
        downloadStatusByName = new HashMap<>();
        downloadCountByGrade = new HashMap<>();
        voiceoverCountByGrade = new HashMap<>();
        // A TreeMap so the infra dump lists versions in string order, where "1.10" sorts before
        // "1.9".
        infraDownloadStatusByVersion = new TreeMap<>();
    }

    @Override
    public void reset() {
        // Clears the grade counts too without asking the registry, so nothing is counted again
        // until downloads are marked or recalculateDownloadCounts runs.
        episodeRecordByName.clear();
        downloadStatusByName.clear();
        downloadCountByGrade.clear();
        voiceoverCountByGrade.clear();
        infraDownloadStatusByVersion.clear();
    }

    @Override
    public void resetOldVersions(String episodeName) {
        EpisodeRecord episodeRecord = getOrCreateEpisodeRecord(episodeName);
        episodeRecord.resetOldVersions();
    }

    @Override
    public void updateFolderName(String episodeName, String folderName) {
        EpisodeRecord episodeRecord = getOrCreateEpisodeRecord(episodeName);
        // Creates the record if it is missing; only the folder changes, while status and version
        // stay as they were.
        episodeRecord.folderName = folderName;
    }

    @Override
    public void registerDownloadedEpisode(EpisodeInfo episodeInfo) {

        String episodeName = episodeInfo.name;
        // The folder defaults to the lowercase name and is replaced by folderName when that is
        // set; a missing folderName is only logged.
        String folderName = episodeInfo.lowercaseName;

        String newFolderName = episodeInfo.folderName;
        VersionInfo newVersionInfo = episodeInfo.versionInfo;

        if (newFolderName == null) {
            Debug.error("EPISODES", "DownloadDao: episode " + episodeName + " doesn't specify folder name.");
        } else {
            folderName = newFolderName;
        }

        if (newVersionInfo == null) {
            Debug.error("EPISODES", "DownloadDao: requested to register an episode without version info " + episodeName);
            // Without version info nothing is stored, neither a record nor a status.
            return;
        }

        EpisodeRecord episodeRecord = getOrCreateEpisodeRecord(episodeName);
        VersionInfo existingVersionInfo = episodeRecord.versionInfo;

        if (existingVersionInfo != null) {
            boolean isNewer = VersionInfo.isNewer(newVersionInfo, existingVersionInfo);

            Debug.info("EPISODES", "DownloadDao: re-registering " + episodeName + " from folder " + folderName + " existing: " + existingVersionInfo +
                    " suggested: " + newVersionInfo + " isNewer: " + isNewer);

            // An equal or older version leaves the current record untouched: its folder is only
            // remembered as an old version (addOldVersion drops a null) and the episode is not
            // marked downloaded again.
            if (!isNewer) {
                episodeRecord.addOldVersion(episodeInfo.folderName);
                return;
            } else {
                // A newer version moves the current folder to the old list before the folder is
                // overwritten below.
                episodeRecord.addOldVersion(episodeRecord.folderName);
            }
        }

        Debug.info("EPISODES", "DownloadDao: registering " + episodeName + " from folder " + folderName + " version " + newVersionInfo);


        // Creation dates more than a day ahead of the clock are pulled back to one day in the
        // past: with now at T, a date of T + 2 days becomes T - 1 day, while T + 12 hours is kept.
        if (newVersionInfo.creationDate > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS) {
            Debug.info("EPISODES", "Corrected creation time of " + episodeName +  " which was set to the future.");
            newVersionInfo.creationDate = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        }

        // The passed VersionInfo object itself is stored, and its name and possibly its
        // creationDate are changed in place.
        newVersionInfo.name = episodeName;
        episodeRecord.versionInfo = newVersionInfo;
        episodeRecord.folderName = folderName;

        // Goes through setDownloadStatus, so the grade counts grow only if the episode was not
        // already DOWNLOADED.
        markEpisodeDownloaded(episodeName);
    }

    /**
     * Grade counts are added only on a change from any other status to DOWNLOADED, so setting
     * DOWNLOADED twice counts once, and leaving DOWNLOADED takes nothing off the counts.
     */
    public void setDownloadStatus(String episodeName, DownloadStatus status) {

        if (getDownloadStatus(episodeName) != DownloadStatus.DOWNLOADED) {
            if (status == DownloadStatus.DOWNLOADED) {
                updateCountsFollowingDownload(episodeName, false);
            }
        }

        downloadStatusByName.put(episodeName, status);
    }

    @Override
    public void markEpisodeDownloaded(String episodeName) {
        // Creates the record first so folder lookups and the downloaded-episode dump find the
        // episode.
        getOrCreateEpisodeRecord(episodeName);
        setDownloadStatus(episodeName, DownloadStatus.DOWNLOADED);
    }

    @Override
    public void markEpisodeDownloadStarted(String episodeName) {
        setDownloadStatus(episodeName, DownloadStatus.DOWNLOADING);
    }

    @Override
    public void markEpisodeDownloadFailed(String episodeName) {
        setDownloadStatus(episodeName, DownloadStatus.FAILED);
    }

    @Override
    public void markInfraDownloaded(String infraVersion) {
        infraDownloadStatusByVersion.put(infraVersion, DownloadStatus.DOWNLOADED);
    }

    @Override
    public void markInfraDownloadStarted(String infraVersion) {
        infraDownloadStatusByVersion.put(infraVersion, DownloadStatus.DOWNLOADING);
    }

    @Override
    public void markInfraDownloadFailed(String infraVersion) {
        infraDownloadStatusByVersion.put(infraVersion, DownloadStatus.FAILED);
    }

    @Override
    public void markVoiceoverDownloaded(String episodeName) {
        // Voiceover status lives on the record, not in downloadStatusByName, and the voiceover
        // counts grow only on the first change to DOWNLOADED.
        EpisodeRecord episodeRecord = getOrCreateEpisodeRecord(episodeName);
        boolean wasAlreadyDownloaded = episodeRecord.voiceoverDownloadStatus == DownloadStatus.DOWNLOADED;
        episodeRecord.voiceoverDownloadStatus = DownloadStatus.DOWNLOADED;

        if (!wasAlreadyDownloaded) {
            updateCountsFollowingDownload(episodeName, true);
        }
    }

    @Override
    public boolean isVoiceoverDownloaded(String episodeName) {
        // For an unknown name this creates an empty record as a side effect, which then also
        // counts in the infra dump's episode numbers.
        return getOrCreateEpisodeRecord(episodeName).voiceoverDownloadStatus == DownloadStatus.DOWNLOADED;
    }

    @Override
    public DownloadStatus getInfraDownloadStatus(String infraVersion) {
        DownloadStatus downloadStatus = infraDownloadStatusByVersion.get(infraVersion);

        // A version never marked reads as NOT_REGISTERED; the boolean checks below compare the raw
        // map value, where an absent key gives null and so is never equal.
        if (downloadStatus == null) {
            downloadStatus = DownloadStatus.NOT_REGISTERED;
        }

        return downloadStatus;
    }

    @Override
    public boolean isInfraDownloaded(String infraVersion) {
        return infraDownloadStatusByVersion.get(infraVersion) == DownloadStatus.DOWNLOADED;
    }

    @Override
    public boolean isInfraDownloadedOrDownloading(String infraVersion) {
        DownloadStatus status = infraDownloadStatusByVersion.get(infraVersion);
        return status == DownloadStatus.DOWNLOADED || status == DownloadStatus.DOWNLOADING;
    }

    @Override
    public VersionInfo getDownloadedEpisodeVersionInfo(String episodeName) {

        // Returns null both for an unknown episode and for one whose record exists but was never
        // registered with version info.
        EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);

        if (episodeRecord == null) {
            return null;
        } else {
            return episodeRecord.versionInfo;
        }
    }

    @Override
    public float getEpisodeInfraVersionAsNumber(String episodeName) {
        VersionInfo versionInfo = getDownloadedEpisodeVersionInfo(episodeName);

        // A missing or non-numeric infra version gives 0, so "2.5" yields 2.5f but "2.5b" yields
        // 0.
        if (versionInfo == null || versionInfo.infraVersion == null) {
            return 0;
        }

        try {
            return Float.parseFloat(versionInfo.infraVersion);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @Override
    public String getDownloadedEpisodeFolderName(String episodeName) {
        EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);

        if (episodeRecord == null) {
            return null;
        } else {
            return episodeRecord.folderName;
        }
    }

    @Override
    public DownloadStatus getDownloadStatus(String episodeName) {

        DownloadStatus status = downloadStatusByName.get(episodeName);

        if (status != null) {
            return status;
        }

        return DownloadStatus.NOT_REGISTERED;
    }

    @Override
    public boolean isDownloaded(String episodeName) {
        return downloadStatusByName.get(episodeName) == DownloadStatus.DOWNLOADED;
    }

    @Override
    public boolean isFullyDownloaded(String episodeName) {
        if (!isDownloaded(episodeName)) {
            return false;
        }

        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        String episodeInfraVersion = episodeRegistry.getRequiredInfraVersion(episodeName);

        // When the registry names no required infra version, the episode counts as fully
        // downloaded once the gap is logged.
        if (episodeInfraVersion == null) {
            Debug.error("DOWNLOADS", "Infra version of " + episodeName + " is not specified.");
            return true;
        }

        return isInfraDownloaded(episodeInfraVersion);
    }

    @Override
    public List<String> getOldVersions(String episodeName) {
        EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);
        // Null only for an unknown episode; otherwise a fresh list that leaves out the current
        // folder.
        return episodeRecord == null ? null : episodeRecord.getOldVersions();
    }

    @Override
    public boolean hasOldVersions(String episodeName) {
        EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);
        return episodeRecord != null && episodeRecord.hasOldVersions();
    }


    @Override
    public boolean isFullyDownloadedBySlug(String slugName) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        String episodeName = episodeRegistry.getEpisodeNameBySlug(slugName);
        // A null slug yields false, though the registry lookup runs before that check.
        return slugName != null && isFullyDownloaded(episodeName);
    }

    @Override
    public boolean isDownloading(String episodeName) {
        DownloadStatus downloadStatus = downloadStatusByName.get(episodeName);
        return downloadStatus == DownloadStatus.DOWNLOADING;
    }

    @Override
    public boolean isDownloadedOrDuringDownload(String episodeName) {
        DownloadStatus downloadStatus = downloadStatusByName.get(episodeName);
        return downloadStatus == DownloadStatus.DOWNLOADED ||
                downloadStatus == DownloadStatus.DOWNLOADING;
    }

    @Override
    public int getDownloadedSlugCountByGrade(String grade) {
        return DataUtils.mapGetInt(downloadCountByGrade, grade, 0);
    }

    @Override
    public int getVoiceoverDownloadedSlugCountByGrade(String grade) {
        return DataUtils.mapGetInt(voiceoverCountByGrade, grade, 0);
    }

    @Override
    public double getDownloadPercentage(String grade) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        int gradeCount = episodeRegistry.getSlugCountByGrade(grade);
        int downloadCount = getDownloadedSlugCountByGrade(grade);

        // A grade with no slugs reports 100; otherwise 3 downloaded of 12 gives 25.0.
        if (gradeCount == 0) {
            return 100;
        }

        return (double)downloadCount * 100 / gradeCount;
    }

    @Override
    public double getMaxDownloadPercentageAcrossGrades() {
        // Starting at 0 makes an empty grade list yield 0.
        double result = 0;

        for (String grade : Grades.getGradeNames()) {
            result = Math.max(result, getDownloadPercentage(grade));
        }

        return result;
    }

    @Override
    public int getMaxDownloadCountAcrossGrades() {
        int result = 0;

        for (String grade : Grades.getGradeNames()) {
            result = Math.max(result, getDownloadedSlugCountByGrade(grade));
        }

        return result;
    }

    private EpisodeRecord getOrCreateEpisodeRecord(String episodeName) {
        validateEpisodeName(episodeName);

        EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);

        if (episodeRecord == null) {
            episodeRecord = new EpisodeRecord(episodeName);
            episodeRecordByName.put(episodeName, episodeRecord);
        }

        return episodeRecord;
    }

    private void validateEpisodeName(String episodeName) {
        // Only logs names that don't start with an uppercase letter; an empty name throws
        // StringIndexOutOfBoundsException from charAt, and a null name throws
        // NullPointerException.
        if (!Character.isUpperCase(episodeName.charAt(0))) {
            Debug.error("EPISODES", "Invalid episode name: '" + episodeName + "'");
        }
    }

    /**
     * Every slug of the episode adds one to its grade's count, so an episode with three slugs in
     * one grade adds 3. An episode unknown to the registry changes no count, though its status is
     * still stored. Synchronized, as two download workers may finish at the same moment.
     */
    private synchronized void updateCountsFollowingDownload(String episodeName, boolean voiceoveronly) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        List<String> slugs = episodeRegistry.getEpisodeSlugs(episodeName);

        if (slugs == null) {
            return;
        }

        for (String slug : slugs) {

            SlugMetaData slugMetaData = episodeRegistry.getSlugMetaData(slug);

            if (slugMetaData == null) {
                continue;
            }

            String grade = Grades.getGradeName(slugMetaData.grade);

            if (voiceoveronly) {
                DataUtils.mapIncrement(voiceoverCountByGrade, grade);
            } else {
                DataUtils.mapIncrement(downloadCountByGrade, grade);
            }
        }
    }

    @Override
    public void recalculateDownloadCounts() {

        try {
            EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

            List<String> slugs = episodeRegistry.getAllSlugNames();

            // Both counts are cleared before the loop, so an exception partway through leaves them
            // partly rebuilt, and the catch only logs it.
            downloadCountByGrade.clear();
            voiceoverCountByGrade.clear();

            for (String slugName : slugs) {

                SlugMetaData slugMetaData = episodeRegistry.getSlugMetaData(slugName);

                // Only EPISODE slugs count here, while updateCountsFollowingDownload counts every
                // slug of the episode that has metadata.
                if (slugMetaData == null || slugMetaData.recordType != SlugType.EPISODE) {
                    continue;
                }

                String grade = Grades.getGradeName(slugMetaData.grade);
                String episodeName = slugMetaData.episodeName;

                if (episodeName != null && isDownloaded(episodeName)) {
                    DataUtils.mapIncrement(downloadCountByGrade, grade);

                    // Voiceovers count only for downloaded episodes, and isVoiceoverDownloaded
                    // creates a record if one is missing.
                    if (isVoiceoverDownloaded(episodeName)) {
                        DataUtils.mapIncrement(voiceoverCountByGrade, grade);
                    }
                }
            }

        } catch (Exception e) {
            Debug.error("DOWNLOADS", "Failed to update download counts");
        }
    }

    @Override
    public void dumpState(PrintWriter writer) {

        // Sections print in this order: infra versions, per-grade table, slugs not downloaded,
        // then downloaded episodes with formatted dates.
        dumpInfraVersions(writer);

        dumpStatePerGrade(writer);

        dumpNotDownloaded(writer);

        dumpDownloadedEpisodes(writer, true);
    }

    @Override
    public void dumpStatePerGrade(PrintWriter writer) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        List<String[]> table = new ArrayList<>();

        String[] fields = { "grade", "download#", "total", "percent"};

        for (String gradeName : Grades.getGradeNames()) {

            String[] row = new String[4];
            row[0] = gradeName;
            int gradeCount = registry.getSlugCountByGrade(gradeName);
            int downloadCount = getDownloadedSlugCountByGrade(gradeName);
            // One of three gives 33.333…, which Math.round(3333.33) / 100 turns into 33.33; a
            // grade with zero slugs gives 0/0 = NaN, which Math.round maps to 0, so the row shows
            // 0.0%.
            float percent = (float)downloadCount * 100 / gradeCount;
            float roundedPercent = ((float)Math.round(percent * 100))/100;
            row[1] = "" + downloadCount;
            row[2] = "" + gradeCount;
            row[3] = roundedPercent + "%";
            table.add(row);
        }

        writer.println("Download per grade:");
        writer.println();
        DumpingUtils.printTable(writer, fields, table);
        writer.println();
    }


    private void dumpNotDownloaded(PrintWriter writer) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        List<String> slugNames = registry.getSlugsIncludingTitles();
        Set<String> resolvedSlugNames = new HashSet<>();

        writer.println();
        writer.println("Not downloaded slugs (out of " + slugNames.size() + ")");
        writer.println();

        for (String slugName : slugNames) {

            SlugMetaData slugMetaData = registry.getSlugMetaData(slugName);

            if (slugMetaData == null) {
                writer.println(slugName + " - no meta data");
                continue;
            }

            String actualSlug = slugMetaData.actualSlug;

            // Several slug names can resolve to one actual slug, and each actual slug is reported
            // once under the first name met; it is marked before the type check, so later aliases
            // of a non-episode slug are skipped as well.
            if (resolvedSlugNames.contains(actualSlug)) {
                continue;
            }

            resolvedSlugNames.add(actualSlug);

            if (slugMetaData.recordType != SlugType.EPISODE) {
                continue;
            }

            String episodeName = slugMetaData.episodeName;

            if (episodeName == null) {
                writer.println(slugName + " - no episode name");
                continue;
            }

            if (!isDownloaded(episodeName)) {
                writer.println(slugName + " / " + episodeName + " - not downloaded");
                continue;
            }

            // A downloaded episode is still listed when its thumbnail file cannot be resolved.
            if (ThumbnailImageLoader.resolveThumbnailFile(episodeName, actualSlug) == null) {
                writer.println(slugName + " / " + episodeName + " - missing thumbnail");
            }
        }

        writer.println();
    }

    private void dumpDownloadedEpisodes(PrintWriter writer, boolean prettyDate) {

        // Names come sorted from the status map, and only those with a record and DOWNLOADED
        // status are printed.
        List<String> episodeNames = new ArrayList<>(downloadStatusByName.keySet());

        Collections.sort(episodeNames);

        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        List<String[]> values = new ArrayList<>();
        String[] columns = { "episode", "remote", "downloaded", "folder"};

        writer.println("Downloaded episodes:");
        writer.println();

        for (String episodeName : episodeNames) {
            DownloadStatus downloadStatus = getDownloadStatus(episodeName);
            EpisodeRecord episodeRecord = episodeRecordByName.get(episodeName);

            if (episodeRecord == null || downloadStatus != DownloadStatus.DOWNLOADED) {
                continue;
            }

            VersionInfo downloadedVersion = getDownloadedEpisodeVersionInfo(episodeName);
            VersionInfo remoteVersion = episodeRegistry.getLatestEpisodeVersionInfo(episodeName);
            String folderName = episodeRecord.folderName;

            String remoteVersionString = "";
            String downloadedVersionString = "";

            if (remoteVersion != null) {
                // With prettyDate the creationDate is formatted through TimingUtils, otherwise the
                // VersionInfo's string form is used; a missing version leaves an empty cell.
                remoteVersionString = prettyDate ? TimingUtils.formatDate(remoteVersion.creationDate) : "" + remoteVersion;
            }

            if (downloadedVersion != null) {
                downloadedVersionString = prettyDate ? TimingUtils.formatDate(downloadedVersion.creationDate) : "" + downloadedVersion;
            }

            values.add(new String[] { episodeName, remoteVersionString, downloadedVersionString, folderName });
        }

        DumpingUtils.printTable(writer, columns, values);
        writer.println();
    }

    private void dumpInfraVersions(PrintWriter writer) {

        writer.println("--------- Infra Versions --------");
        writer.println();

        // The keys keep the TreeMap's sorted order.
        List<String> infraVersions = infraDownloadStatusByVersion.keySet().stream().toList();
        Map<String, Integer> episodesByInfraVersion = resolveDownloadedEpisodesByInfraVersions();

        DumpingUtils.printTable(writer, new String[] { "Infra", "Status", "Episode#" }, infraVersions,
            infraVersion -> {
                return new String[] { infraVersion, getInfraDownloadStatus(infraVersion).toString(), "" + DataUtils.mapGetInt(episodesByInfraVersion, infraVersion, 0) };
            });

        writer.println();
    }

    private Map<String, Integer> resolveDownloadedEpisodesByInfraVersions() {
        Map<String, Integer> result = new TreeMap<>();

        // Counts every episode that has a record, whatever its download status, grouped by the
        // infra version the registry requires; episodes with none are left out.
        Set<String> episodeNames = episodeRecordByName.keySet();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        for (String episodeName : episodeNames) {
            String infraVersion = episodeRegistry.getRequiredInfraVersion(episodeName);
            if (infraVersion != null) {
                DataUtils.mapIncrement(result, infraVersion);
            }
        }

        return result;
    }

    private static class EpisodeRecord
    {
        public String episodeName;
        /**
         * Folders of superseded or rejected versions, null until the first addOldVersion.
         */
        public List<String> oldVersions;
        public String folderName;
        public DownloadStatus downloadStatus;
        public DownloadStatus voiceoverDownloadStatus;
        public VersionInfo versionInfo;

        public EpisodeRecord(String episodeName) {
            this.episodeName = episodeName;
            downloadStatus = DownloadStatus.REGISTERED;
            voiceoverDownloadStatus = DownloadStatus.REGISTERED;
            versionInfo = null;
        }

        public void addOldVersion(String folderName) {

            if (folderName == null) {
                return;
            }

            if (oldVersions == null) {
                oldVersions = new ArrayList<>();
            }

            if (oldVersions.contains(folderName)) {
                return; // Avoid duplicates
            }

            oldVersions.add(folderName);
        }

        public boolean hasOldVersions() {
            // Checks the raw list, so it can be true while getOldVersions returns nothing, when
            // the only entry equals the current folder.
            return oldVersions != null && !oldVersions.isEmpty();
        }

        public void resetOldVersions() {
            // Drops the list entirely, so hasOldVersions stays false until the next addOldVersion.
            oldVersions = null;
        }

        public List<String> getOldVersions() {
            // Filters out the current folder, so old entries ["a","b"] with folder "b" give ["a"];
            // a new list is returned each time, empty when there are none.
            List<String> filterVersions = new ArrayList<>();

            if (oldVersions != null) {
                for (String oldVersion : oldVersions) {
                    if (!oldVersion.equals(folderName)) {
                        filterVersions.add(oldVersion);
                    }
                }
            }

            return filterVersions;
        }
    }
}
