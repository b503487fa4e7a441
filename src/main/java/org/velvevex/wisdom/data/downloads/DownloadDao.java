/*
 * Declares the facility contract for download state per episode, keyed by slug strings. It covers
 * checks on whole episodes, infra and voiceover parts, mark methods for started, finished and
 * failed downloads, old-version lists, and the name of each downloaded folder. It also declares
 * counts and percentages per grade, a maximum taken across grades, and a per-grade dump to a
 * PrintWriter. Unlike the other DAOs here it does not extend DynamicDao, and it declares reset
 * itself. getInstance looks the implementation up in Facilities by FACILITY_NAME and casts it,
 * failing with a ClassCastException if a different type is registered there.
 */
package org.velvevex.wisdom.data.downloads;

import java.io.PrintWriter;
import java.util.List;

import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;

public interface DownloadDao
{
	 String FACILITY_NAME = "DownloadDao";

	static DownloadDao getInstance()
	{
		return (DownloadDao)Facilities.getFacility(FACILITY_NAME);
	}

	boolean hasOldVersions(String episodeSlug);
	boolean isFullyDownloaded(String episodeSlug);
	boolean isFullyDownloadedBySlug(String episodeSlug);
	boolean isInfraDownloaded(String episodeSlug);
	boolean isInfraDownloadedOrDownloading(String episodeSlug);
	boolean isVoiceoverDownloaded(String episodeSlug);
	boolean isDownloaded(String episodeSlug);
	boolean isDownloading(String key);
	boolean isDownloadedOrDuringDownload(String key);
	int getVoiceoverDownloadedSlugCountByGrade(String grade);
	int getDownloadedSlugCountByGrade(String grade);
	int getMaxDownloadCountAcrossGrades();
	double getDownloadPercentage(String grade);
	double getMaxDownloadPercentageAcrossGrades();
	float getEpisodeInfraVersionAsNumber(String episodeSlug);
	DownloadStatus getInfraDownloadStatus(String episodeSlug);
	List<String> getOldVersions(String episodeSlug);
	DownloadStatus getDownloadStatus(String episodeSlug);
	String getDownloadedEpisodeFolderName(String episodeSlug);
	VersionInfo getDownloadedEpisodeVersionInfo(String slug);
	void markEpisodeDownloaded(String episodeSlug);
	void markVoiceoverDownloaded(String slug);
	void markEpisodeDownloadStarted(String episodeSlug);
	void markInfraDownloaded(String episodeSlug);
	/**
	 * Takes two slug forms, one with only the number and one with the frame rate, so both must be
	 * passed together.
	 */
	void updateFolderName(String slugNumberOnly, String slugWithFps);
	void markEpisodeDownloadFailed(String episodeSlug);
	void markInfraDownloadStarted(String episodeSlug);
	void markInfraDownloadFailed(String episodeSlug);
	void registerDownloadedEpisode(EpisodeInfo episodeInfo);
	void dumpStatePerGrade(PrintWriter printWriter);
	void reset();
	void recalculateDownloadCounts();
	void resetOldVersions(String slug);
}
