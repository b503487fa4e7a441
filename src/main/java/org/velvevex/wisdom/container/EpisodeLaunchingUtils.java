/*
 * Builds the parameter map handed to an episode at launch from the trigger info, the slug's
 * registered metadata, the current region and the general config. It returns null when the slug
 * has no metadata. Identifiers come first, then any extra parameters, then region, logging and
 * audio settings, so later keys overwrite earlier ones.
 */
package org.velvevex.wisdom.container;

import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.container.runner.EpisodeParameters;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.regions.RegionInfo;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.general.GeneralConfig;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.utils.Debug;

public class EpisodeLaunchingUtils {
    public static Map<String, Object> resolveLaunchingParameters(EpisodeTriggeringInfo triggeringInfo) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        String slug = triggeringInfo.slug;
        SlugMetaData slugMetaData = episodeRegistry.getSlugMetaData(slug);
        // An unknown slug is logged and yields null, so callers must check the result before
        // launching.
        if (slugMetaData == null) {
            Debug.error("EPISODE", "Requested to trigger slug " + slug + " but no meta data found");
            return null;
        }

        Map<String, Object> launchingParameters = new HashMap<>();
        launchingParameters.put(EpisodeParameters.SLUG_PARAMETER, slug);
        launchingParameters.put(EpisodeParameters.MAP_ID_PARAMETER, triggeringInfo.mapId);
        launchingParameters.put(EpisodeParameters.ANCHOR_ID_PARAMETER, triggeringInfo.anchorId);
        launchingParameters.put(EpisodeParameters.INSTANCE_ID_PARAMETER, triggeringInfo.instanceId);
        // Envelope episodes also hide the close button, because EpisodePlayerView reads
        // HIDE_ABORT_BUTTON when it launches.
        if (triggeringInfo.isEnvelopeEpisode) {
            launchingParameters.put(EpisodeParameters.ENVELOPE_EPISODE, true);
            launchingParameters.put(EpisodeParameters.HIDE_ABORT_BUTTON, true);
        }

        String episodeName = slugMetaData.episodeName;
        DownloadDao downloadDao = DownloadDao.getInstance();
        float episodeInfraVersionAsNumber = downloadDao.getEpisodeInfraVersionAsNumber(episodeName);

        // Extra parameters go in after the identifiers, so they can replace the slug or ids. The
        // language, voiceover, log level and audio keys are written afterwards, so those always
        // win over an extra parameter with the same name.
        if (triggeringInfo.additionalParameters != null) {
            launchingParameters.putAll(triggeringInfo.additionalParameters);
        }

        RegionInfo currentRegion = RegionRegistry.getInstance().getCurrentRegion();
        launchingParameters.put("language", currentRegion.languageCode);
        launchingParameters.put("forceVoiceover", true);

        GeneralConfig generalConfig = GeneralConfig.getGeneralConfig();
        String logLevel = generalConfig.logEpisodeMessages ? "DEBUG" : "INFO";
        launchingParameters.put("logLevel", logLevel);
        launchingParameters.put("audioRestrictionPolicy", "IGNORE_AUDIO_RESTRICTION");

        // Locale and currency are only sent to episodes whose infra version number is at least
        // 2.68. For example, 2.7 gets them and 2.5 does not.
        if (episodeInfraVersionAsNumber >= 2.68) {
            launchingParameters.put("geographicLocale", currentRegion.localeCodeInfra);
            launchingParameters.put("currency", currentRegion.currencyCode);
        }

        return launchingParameters;
    }
}
