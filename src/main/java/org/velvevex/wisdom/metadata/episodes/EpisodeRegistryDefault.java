/*
 * Registers episodes from an index, turning each episode's variants into slug entries, then
 * applies per-slug metadata records that give type, grade, order, titles and review flags.
 * Indexing runs only once a metadata list exists. It follows the order of that list to rebuild two
 * slug collections: one with only episode records keyed by actual slug, and one with every record
 * keyed by its own slug. It then derives per-grade counts and inclusive index ranges into the
 * first collection. The reload methods clear shared maps and register again before indexing, and
 * the queries read the maps and collections that indexing leaves behind.
 */
package org.velvevex.wisdom.metadata.episodes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.IntRange;
import org.velvevex.wisdom.utils.TextUtils;

/**
 * Truth be told, this class is really meant to manage the meta-data
 * on the content (episodes and slugs).
 * When the episodes and slugs are registered, they are built and only known
 * by the naked-bones information that describes them - slugs names, variants...
 * The meta-data covers aspects like their titles, types, grades, orderIndex,
 * placement within each grade etc.
 */
public class EpisodeRegistryDefault extends WisdomFacility implements EpisodeRegistry {
    /**
     * Registration order, which getEpisodeNames returns as is.
     */
    private final List<EpisodeInfo>          episodes      = new ArrayList<>();
    /**
     * Each episode is stored under both its name and its lowercase name, so lookups accept either
     * spelling.
     */
    private final Map<String, EpisodeInfo>   episodeInfoByName  = new HashMap<>();
    /**
     * Filled only by registerInfraInfoFromIndex and never cleared by the reload methods.
     */
    private final Map<String, InfraChecksums> infraChecksumsByName = new HashMap<>();

    /**
     * Before indexing, holds one entry per registered variant plus title, grade and comment
     * records. After indexing, it is replaced by the played episode slugs in metadata order, keyed
     * by actual slug. Grade ranges index into this collection.
     */
    private AssociativeArray<String, SlugInfo>     slugs            = new AssociativeArray<>();
    /**
     * Empty until the first indexing, then every in-range metadata record keyed by its full slug
     * name.
     */
    private AssociativeArray<String, SlugInfo>     slugsIncludingTitles = new AssociativeArray<>();
    /**
     * Keyed by slug and also by actual slug. The alias is added only if that key is still free, so
     * an exact record for the actual slug overwrites an alias, but among suffixed records the
     * first one keeps it.
     */
    private final Map<String, SlugMetaData>        metaDataBySlug   = new HashMap<>();
    /**
     * One record per grade name, with the ranges and counts rebuilt on each indexing.
     */
    private final AssociativeArray<String, GradeRecord> grades      = new AssociativeArray<>();
    /**
     * Null until metadata is assigned, and performIndexing does nothing useful while it is null.
     * enforceOrder replaces it.
     */
    private List<SlugMetaData>                     slugsMetaDataInOrder;
    /**
     * Maps a grade name to the actual slugs of review records whose review value equals their
     * grade.
     */
    private final Map<String, List<String>>        reviewSlugsByGrade = new HashMap<>();

    public EpisodeRegistryDefault(Context context) {
        super("EpisodeRegistry", context);
    }

    //
    // Episode registration
    //
    @Override
    public boolean registerEpisodesFromIndex(EpisodesIndexDescriptor index) {
        // Any exception, including one from a null episodes list, is logged and reported as false.
        try {
            DescriptorManager dm = DescriptorManager.getInstance();
            // registerEpisode skips names that are already known, so applying the same index twice
            // adds nothing.
            for (EpisodeInfo ei : index.episodes)
                registerEpisode(ei);
            // Reached only when every episode registered without throwing.
            dm.markAppliedLocalVersion("content/episodes/EpisodesIndex.json");
            Debug.info("ORDER", "After registering from index, " + slugs.size() + " slugs registered");
            return true;
        } catch (Exception e) {
            Debug.error("INITIALIZATION", "Failed to read episodes index", e);
            return false;
        }
    }

    @Override
    public void registerInfraInfoFromIndex(EpisodesIndexDescriptor index) {
        // A null checksum list is ignored. A later entry with the same name replaces an earlier
        // one.
        if (index.infraChecksums != null) {
            for (InfraChecksums ic : index.infraChecksums)
                infraChecksumsByName.put(ic.name, ic);
        }
    }

    @Override
    public boolean reloadEpisodesInfoFromIndex(EpisodesIndexDescriptor index) {
        // Metadata is kept. performIndexing reorders the freshly registered slugs using the
        // previous metadata order, or only logs an error if no metadata was ever assigned.
        episodes.clear();
        episodeInfoByName.clear();
        slugs.clear();
        grades.clear();
        // The result reflects registration only. Indexing problems are logged but do not change
        // it.
        boolean ok = registerEpisodesFromIndex(index);
        performIndexing();
        return ok;
    }

    @Override
    public void registerEpisode(EpisodeInfo ei) {
        String name = ei.name;
        String lowercaseName = ei.lowercaseName;
        List<String> variants = ei.variants;
        // The check matches either spelling, because both the name and the lowercase name were
        // stored as keys.
        if (hasRegisteredEpisode(name))
            return;
        // An episode without variants is logged and not stored, so it has no slugs and cannot be
        // found by name.
        if (variants.isEmpty())
            Debug.error("EPISODES", "Episodes must have variants: " + name);
        else {
            // A default is supplied so getLatestEpisodeVersionInfo returns a value for every
            // registered episode.
            if (ei.versionInfo == null)
                ei.versionInfo = new VersionInfo();
            Debug.info("EPISODES", "Registry registering " + name + variants.size() + " slugs");
            episodes.add(ei);
            episodeInfoByName.put(name, ei);
            episodeInfoByName.put(lowercaseName, ei);
            for (String variant : variants) {
                // Slug names are plain concatenation: episode "Explore" with variant "A" gives
                // "ExploreA". getEpisodeSlugs rebuilds names the same way.
                String slugName = name + variant;
                SlugInfo si = new SlugInfo();
                si.name = slugName;
                si.episodeName = name;
                si.episodeNameLowercase = lowercaseName;
                si.variant = variant;
                slugs.add(slugName, si);
            }
        }
    }


    //
    // Meta-data parsing
    //
    @Override
    public boolean loadEpisodesMetaData(EpisodesMetaDataDescriptor mdd) {
        // Validation only logs problems. Assignment still receives every record, including blank
        // and duplicate ones.
        try {
            DescriptorManager dm = DescriptorManager.getInstance();
            List<SlugMetaData> metaData = mdd.records;
            validateSlugsMetaData(metaData);
            assignSlugsMetaData(metaData);
            dm.markAppliedLocalVersion("content/episodes/EpisodesMetaData.json");
            return true;
        } catch (Exception e) {
            Debug.error("INITIALIZATION", "Failed to read episodes index", e);
            return false;
        }
    }

    /**
     * As of now just a sanity check on the incoming data.
     */
    private void validateSlugsMetaData(List<SlugMetaData> metaData) {
        Debug.info("ORDER", "Have " + metaData.size() + " meta-data records");
        // This local set shadows the field and only tracks names seen in this batch.
        Set<String> slugs = new HashSet<>();  // keep track of duplicate slugs
        for (SlugMetaData smd : metaData) {
            String slugName = smd.slug;
            // A blank slug is reported first. For duplicates, only the second and later
            // occurrences are logged.
            if (TextUtils.isBlank(slugName))
                Debug.error("ORDER", "Found meta data with no slug");
            else if (slugs.contains(slugName))
                Debug.error("ORDER", "Duplicate meta data slug - " + slugName);
            else
                slugs.add(slugName);
        }
    }

    @Override
    public boolean reloadEpisodesMetaData(EpisodesMetaDataDescriptor mdd) {
        // The ordered metadata is replaced when the new records are assigned. The registered
        // episodes are registered again, so slugs the previous metadata left out are indexed too.
        metaDataBySlug.clear();
        // A snapshot is needed because the list is cleared next and registerEpisode appends to it
        // again.
        List<EpisodeInfo> registered = new ArrayList<>(episodes);
        episodes.clear();
        // This must be cleared, otherwise hasRegisteredEpisode would make registerEpisode return
        // early for every episode in the snapshot and leave slugs empty.
        episodeInfoByName.clear();
        slugs.clear();
        registered.forEach(this::registerEpisode);
        // This goes through assignSlugsMetaData and performIndexing, which rebuild slugs,
        // slugsIncludingTitles and grades.
        boolean ok = loadEpisodesMetaData(mdd);
        return ok;
    }

    @Override
    public void assignSlugsMetaData(List<SlugMetaData> metaData) {
        for (SlugMetaData smd : metaData) {
            // Resolution must come first because setSlugMetaData relies on recordType and
            // actualSlug being set.
            resolveSlugMetaData(smd);
            setSlugMetaData(smd);
        }
        // A copy of the incoming order, which drives the indexing step.
        slugsMetaDataInOrder = new ArrayList<>(metaData);
        Debug.info("ORDER", "After assigning all meta-data, before indexing slug count " + slugs.size());
        // Snapshot of the keys before indexing (registered slug names plus title records), used
        // only for the comparisons below.
        Set<String> slugSet = new HashSet<>(slugs.orderedKeys());
        performIndexing();
        Debug.info("ORDER", "After indexing slug count " + slugs.size());
        Debug.info("ORDER", "After indexing slug+titles count " + slugsIncludingTitles.size());
        // Diagnostics only: these loops log keys that appear on one side and not the other, and
        // change nothing.
        for (String slug : slugsIncludingTitles.orderedKeys())
            if (!slugSet.contains(slug))
                Debug.info("ORDER", ">> what happened to '" + slug + "'");
        for (String includingMetaData : slugSet)
            if (!slugsIncludingTitles.containsKey(includingMetaData))
                Debug.info("ORDER", "??? added '" + includingMetaData + "'");
    }

    private void setSlugMetaData(SlugMetaData smd) {
        String slugName = smd.slug;
        String actualSlug = smd.actualSlug;
        // Stored unconditionally, so a later record with the same slug replaces an earlier one.
        metaDataBySlug.put(slugName, smd);
        if (actualSlug != null && !actualSlug.equals(slugName) && !metaDataBySlug.containsKey(actualSlug))
            metaDataBySlug.put(actualSlug, smd);
        if (TextUtils.isBlank(slugName))
            Debug.error("ORDER", "Found meta data record with no slug");
        else {
            // The lookup uses the full slug name. Registered episode slugs already have a SlugInfo
            // and need nothing more here.
            SlugInfo si = slugs.getByKey(slugName);
            if (si == null) {
                // Only title, grade and comment records create a missing SlugInfo. An unknown
                // episode slug is just logged.
                if (smd.recordType == SlugType.TITLE || smd.recordType == SlugType.GRADE || smd.recordType == SlugType.COMMENT)
                    registerTitleOrComment(smd);
                else
                    Debug.info("ORDER", "Meta data for unregistered episode: " + slugName);
            }
        }
    }

    /**
     * Resolve the necessary values such that they can be used later on, without having
     * to treat cases. For example - the actual slug.
     */
    private void resolveSlugMetaData(SlugMetaData smd) {
        // The type is resolved first because resolveActualSlug depends on recordType.
        resolveSlugType(smd);
        resolveActualSlug(smd);
        // Zero is treated as unset, so 0 becomes 4, 4 and 8 respectively, and an explicit 0 cannot
        // be kept.
        smd.importance = smd.importance != 0 ? smd.importance : 4;
        smd.engagement = smd.engagement != 0 ? smd.engagement : 4;
        smd.readiness  = smd.readiness  != 0 ? smd.readiness  : 8;
    }

    private void resolveActualSlug(SlugMetaData smd) {
        smd.actualSlug = smd.slug;
        // Only episode records lose their suffix, at the first underscore: "Explore_Cool" has the
        // underscore at 7, giving "Explore", and "A_B_C" gives "A". Other record types keep the
        // slug as is.
        if (smd.recordType == SlugType.EPISODE && smd.slug != null) {
            int suffix = smd.slug.indexOf('_');
            // A leading underscore (index 0) is logged and the full slug stays the actual slug. No
            // underscore (-1) also keeps it.
            if (suffix > 0)
                smd.actualSlug = smd.slug.substring(0, suffix);
            else if (suffix == 0)
                Debug.error("METADATA", "Slugs are not allowed to start with an underscore: " + smd.slug);
        }
    }

    private void resolveSlugType(SlugMetaData smd) {
        SlugType slugType = SlugType.EPISODE;
        // A blank type is filled in from the episode name, and the filled value is written back
        // into the record.
        if (TextUtils.isBlank(smd.type) && "TitleEpisode".equals(smd.episodeName))
            smd.type = "Title";
        else if (TextUtils.isBlank(smd.type) && "CommentEpisode".equals(smd.episodeName))
            smd.type = "Comment";
        // Any other type value, including unknown strings, ends up as EPISODE.
        if ("Title".equals(smd.type))
            slugType = SlugType.TITLE;
        else if ("Grade".equals(smd.type))
            slugType = SlugType.GRADE;
        else if ("Comment".equals(smd.type))
            slugType = SlugType.COMMENT;
        smd.recordType = slugType;
    }

    private void registerTitleOrComment(SlugMetaData smd) {
        String slugName = smd.slug;
        SlugInfo si = new SlugInfo();
        si.name = slugName;
        si.episodeName = smd.episodeName;
        // Placeholder variant and lowercase name, so a title record's parameters path becomes
        // "Parameters/NONE".
        si.variant = "NONE";
        si.episodeNameLowercase = "NONE";
        // Math.random() is in [0, 1), so the colour index is 0 to 9 and differs between runs.
        si.colorIndex = (int) (Math.random() * 10);
        slugs.add(slugName, si);
    }

    /**
     * Start an indexing process at any point the meta-data of the slugs and episodes is available.
     */
    private void performIndexing() {
        if (slugsMetaDataInOrder == null)
            Debug.error("ORDER", "Called to perform indexing, but the meta of the slugs doesn't exist yet");
        else {
            // Reordering must come first, since the grade ranges are indices into the new slugs
            // collection.
            reorderSlugsByMetaData();
            resolveGradesInformation();
        }
    }

    /**
     * By the time we get to this step we have the slug information in the right order.
     * This step isolates the '+titles' slugs from the others, and places only the played slugs
     * in the mainline slugs collection.
     */
    private void reorderSlugsByMetaData() {
        // Cleared here because only the played pass refills it.
        reviewSlugsByGrade.clear();
        AssociativeArray<String, SlugInfo> playedSlugs = orderSlugsByMetaData(true,
                true, reviewSlugsByGrade);
        // Both passes read the collections from before indexing, because the fields are swapped
        // only after both calls return.
        AssociativeArray<String, SlugInfo> slugsPlusTitles = orderSlugsByMetaData(false,
                false, null);
        slugs = playedSlugs;
        slugsIncludingTitles = slugsPlusTitles;
    }

    @Override
    public List<String> getReviewSlugs(String grade) {
        // Returns null for a grade with no review slugs, and hands back the internal list.
        return reviewSlugsByGrade.get(grade);
    }

    /**
     * @param playedOnly when true return only the slugs of episode records,
     *                   when false include title, grade and comment records as well
     * @param stripSuffix when true - strip the suffix of named slugs, so for example the
     *                    slug 'Explore_Cool' may end up just as 'Explore'
     * @param reviewSlugs if not null the review slugs associated with each grade will be added here
     * @return a slugs collection built according to the parameters and the order given in the metadata
     */
    private AssociativeArray<String, SlugInfo> orderSlugsByMetaData(boolean playedOnly,
                                                                    boolean stripSuffix,
                                                                    Map<String, List<String>> reviewSlugs) {
        List<SlugMetaData> mData = slugsMetaDataInOrder;
        // Grades above this maximum are logged and dropped from both collections. Lower values are
        // not checked here.
        int maxGradeValue = Grades.getMaxGradeIndex();
        Debug.info("ORDER", "====== orderSlugsByMetaData episodes-only: " + playedOnly + " #" + mData.size());
        AssociativeArray<String, SlugInfo> orderedSlugs = new AssociativeArray<>();
        for (SlugMetaData smd : mData) {
            String slugName = smd.slug;
            String actualSlug = smd.actualSlug;
            int grade = smd.grade;
            // The played pass keeps only EPISODE records, while the full pass keeps every type.
            if (!playedOnly || smd.recordType == SlugType.EPISODE) {
                if (grade > maxGradeValue)
                    Debug.info("ORDER", "invalid grade for " + slugName);
                else {
                    // If the actual slug is not found, the previous full collection is tried, so a
                    // SlugInfo that survives only there is still found.
                    SlugInfo info = slugs.getByKey(actualSlug);
                    if (info == null)
                        info = slugsIncludingTitles.getByKey(actualSlug);
                    // In the played pass, review records never enter the ordered collection.
                    // Review 3 with grade 3 is listed under that grade's name, while review 2 with
                    // grade 3 is dropped entirely. In the full pass they are treated like any
                    // other record.
                    if (reviewSlugs != null && smd.review > 0) {  // its a review slug
                        if (smd.review == grade) {
                            String gradeName = Grades.getGradeName(grade);
                            List<String> list = reviewSlugs.get(gradeName);
                            if (list == null) {
                                list = new ArrayList<>();
                                reviewSlugs.put(gradeName, list);
                            }
                            list.add(actualSlug);
                        }
                    } else if (info != null) {
                        // The played pass indexes "Explore_Cool" as "Explore", and the full pass
                        // keeps "Explore_Cool".
                        String indexedSlug = stripSuffix ? actualSlug : slugName;
                        orderedSlugs.add(indexedSlug, info);
                    } else
                        Debug.error("ORDER", "No info on slug: " + slugName);
                }
            }
        }
        return orderedSlugs;
    }

    /**
     * Builds inclusive index ranges into the played slugs. It walks the slugs once and assumes
     * their grades never decrease, moving on grade by grade whenever a slug's grade is above the
     * current one, so skipped grades get empty ranges.
     */
    private void resolveGradesInformation() {
        grades.clear();
        // Records are added in Grades order, so index 0 is taken to be the grade at
        // getFirstGradeIndex.
        String[] gradeNames = Grades.getGradeNames();
        for (String gn : gradeNames) {
            GradeRecord gr = new GradeRecord(gn);
            grades.add(gn, gr);
        }
        int size = slugs.size();
        int gradeIndexNum = Grades.getFirstGradeIndex();
        int rangeStart = 0;
        GradeRecord gr = grades.get(0);
        for (int i = 0; i < size; i++) {
            String slugName = slugs.getKey(i);
            SlugInfo si = slugs.getByKey(slugName);
            if (si != null) {
                // Keys here are actual slugs, which resolve through the alias that setSlugMetaData
                // stored.
                SlugMetaData smd = metaDataBySlug.get(slugName);
                int thisGradeIndexNum = smd.grade;
                String slugGrade = Grades.getGradeName(thisGradeIndexNum);
                GradeRecord thisGradeRecord = grades.getByKey(slugGrade);
                // The count goes to the slug's own grade, independent of the range bookkeeping.
                thisGradeRecord.slugCount++;
                // Example with the first grade index 1 and slug grades [1,1,3]: at i=2 grade 1
                // gets 0..1, grade 2 gets from 2 till 1 (empty), grade 3 starts at 2, and the
                // final step sets its till to 2.
                while (thisGradeIndexNum > gradeIndexNum) {
                    gr.range.from = rangeStart;
                    gr.range.till = i - 1;
                    gradeIndexNum++;
                    String nextGradeName = Grades.getGradeName(gradeIndexNum);
                    gr = grades.getByKey(nextGradeName);
                    // When a grade name has no record, the walk stops and no final till is
                    // written.
                    if (gr == null)
                        break;
                    gr.range.from = i;
                    rangeStart = i;
                }
                if (gr == null)
                    break;
            }
        }
        if (gr != null)
            gr.range.till = size - 1;
    }

    //
    // Getting data on slugs, episodes and infra versions
    //
    @Override
    public List<String> getAllSlugNames() {
        // After indexing, these are played slugs keyed by actual slug, in metadata order.
        return slugs.orderedKeys();
    }

    @Override
    public List<String> getSlugsIncludingTitles() {
        List<String> list = slugsIncludingTitles.orderedKeys();
        return list;
    }

    @Override
    public List<String> getSlugsByGrade(String gradeName) {
        List<String> list = new ArrayList<>();
        GradeRecord gr = grades.getByKey(gradeName);
        if (gr != null && gr.range != null) {
            int from = gr.range.from;
            int till = gr.range.till;
            for (int i = from; i <= till; i++) {
                // Uses the SlugInfo's registered name, which may differ from the key, e.g.
                // "ExploreA" rather than an actual slug. An unknown grade, or a range with till
                // below from, yields an empty list.
                String key = slugs.get(i).name;
                list.add(key);
            }
        }
        return list;
    }

    @Override
    public List<String> getSlugsByGrade(int grade) {
        // A negative grade means every slug, ordered by its order index.
        if (grade < 0)
            return getSlugsInOrder();
        else
            return getSlugsByGrade(Grades.getGradeName(grade));
    }

    @Override
    public String getFirstSlugByPrefix(String prefix, boolean caseSensitive) {
        String prefixLowercase = prefix.toLowerCase();
        for (int i = 0, n = slugs.size(); i < n; i++) {
            String key = slugs.get(i).name;
            // A case-sensitive match is always tried, and the lowercase comparison is added only
            // when caseSensitive is false. The first match in played order wins, and null means no
            // match.
            if (key.startsWith(prefix) || !caseSensitive && key.toLowerCase().startsWith(prefixLowercase))
                return key;
        }
        return null;
    }

    @Override
    public SlugInfo getSlugInfo(String slugName) {
        return slugs.getByKey(slugName);
    }

    @Override
    public SlugMetaData getSlugMetaData(String slugName) {
        if (slugName == null) return null;
        SlugMetaData smd = metaDataBySlug.get(slugName);
        return smd;
    }

    @Override
    public String getEpisodeNameBySlug(String slugName) {
        if (slugName == null) return null;
        SlugMetaData smd = metaDataBySlug.get(slugName);
        if (smd == null)
            return null;
        return smd.episodeName;
    }

    @Override
    public int getSlugGrade(String slugName) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        // Slugs without metadata report grade 10.
        if (smd == null)
            return 10;
        return smd.grade;
    }

    @Override
    public String getSlugTitle(String slugName) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        // Falls back to the slug name when there is no metadata or the title is blank.
        String slugTitle = smd == null ? slugName : smd.title;
        if (slugTitle == null || slugTitle.isBlank())
            slugTitle = slugName;  // default when no title specified is the slug name
        return slugTitle;
    }

    @Override
    public String getSlugParametersPath(String slugName) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        if (smd == null)
            return null;
        // An explicit path wins. Otherwise both metadata and a SlugInfo are needed, and variant
        // "A" yields "Parameters/A".
        if (smd.parametersPath != null)
            return smd.parametersPath;
        SlugInfo si = slugs.getByKey(slugName);
        if (si == null)
            return null;
        return  "Parameters/" + si.variant;
    }

    @Override
    public int getSlugOrderIndex(String slugName) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        // -1 signals missing metadata.
        if (smd == null)
            return -1;
        return smd.order;
    }

    @Override
    public SlugType getRecordType(String slugName) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        // Unknown slugs count as episodes, so filterSlugsHideTitles keeps them.
        if (smd == null)
            return SlugType.EPISODE;
        return smd.recordType;
    }

    //
    // Getting data on episodes
    //
    @Override
    public List<String> getEpisodeNames() {
        return episodes.stream().map(episode -> episode.name).collect(Collectors.toList());
    }

    @Override
    public EpisodeInfo getEpisodeInfo(String episodeName) {
        EpisodeInfo ei = episodeInfoByName.get(episodeName);
        return ei;
    }

    //
    // Getting data on infra
    //

    @Override
    public InfraChecksums getInfraChecksum(String infraName) {
        return infraChecksumsByName.get(infraName);
    }

    @Override
    public Set<String> getKnownInfraVersions() {
        // A sorted copy, so callers cannot change the map through it.
        return new TreeSet<>(infraChecksumsByName.keySet());
    }

    @Override
    public VersionInfo getLatestEpisodeVersionInfo(String episodeName) {
        EpisodeInfo ei = episodeInfoByName.get(episodeName);
        if (ei == null)
            return null;
        return ei.versionInfo;
    }

    @Override
    public String getRequiredInfraVersion(String episodeName) {
        EpisodeInfo ei = episodeInfoByName.get(episodeName);
        if (ei == null)
            return null;
        return ei.infraVersion;
    }

    @Override
    public boolean hasRegisteredEpisode(String episodeName) {
        return episodeInfoByName.containsKey(episodeName);
    }

    @Override
    public List<String> getEpisodeSlugs(String episodeName) {
        EpisodeInfo ei = episodeInfoByName.get(episodeName);
        if (ei == null)
            return null;
        // Built with the canonical name even when looked up by lowercase name, matching the names
        // registerEpisode produced.
        return ei.variants.stream().map(v -> ei.name + v).collect(Collectors.toList());
    }

    @Override
    public boolean isEpisodeRelevantForGrade(String episodeName, String gradeName) {
        List<String> slugNames = getEpisodeSlugs(episodeName);
        int gradeIndex = Grades.getGradeIndexByName(gradeName);
        // An unknown episode, or a grade name with a negative index, gives false. Otherwise any
        // one matching variant is enough.
        if (slugNames == null || gradeIndex < 0)
            return false;
        for (String slugName : slugNames) {
            SlugMetaData smd = getSlugMetaData(slugName);
            if (smd != null && smd.grade == gradeIndex)
                return true;
        }
        return false;
    }

    @Override
    public int getEpisodeSlugCount(String episodeName) {
        EpisodeInfo ei = episodeInfoByName.get(episodeName);
        if (ei == null)
            return 0;
        // Counts declared variants, not indexed slugs.
        return ei.variants.size();
    }

    //
    // getters that support arbitrary names (episode names, episode folders, slugs...) and normalize the names
    //
    @Override
    public String getNormalizedEpisodeName(String anyEpisodeName) {
        EpisodeInfo ei = episodeInfoByName.get(anyEpisodeName);
        // Unknown names pass through unchanged, and the same holds for the folder name below.
        return ei != null ? ei.name : anyEpisodeName;
    }

    @Override
    public String getActualSlug(String anySlug) {
        // On missing data the error is logged and the argument itself is returned, which is null
        // only for null input.
        SlugMetaData smd = getSlugMetaData(anySlug);
        if (smd == null)
            Debug.error("EPISODES", "Requested actual slug of '" + anySlug + "' but no meta data");
        else if (smd.actualSlug == null)
            Debug.error("EPISODES", "Requested actual slug of '" + anySlug + "' but actual slug not specified");
        else
            return smd.actualSlug;
        return anySlug;
    }

    @Override
    public List<String> getActualSlugs(List<String> possiblySuffixedSlugs) {
        return possiblySuffixedSlugs.stream().map(this::getActualSlug).collect(Collectors.toList());
    }

    @Override
    public String getEpisodeFolderName(String anyEpisodeName) {
        EpisodeInfo ei = episodeInfoByName.get(anyEpisodeName);
        return ei != null ? ei.lowercaseName : anyEpisodeName;
    }

    //
    // Getting data on grades and slugs organized by grade
    //
    @Override
    public int getSlugCountByGrade(String gradeName) {
        GradeRecord gr = grades.getByKey(gradeName);
        return gr == null ? 0 : gr.slugCount;
    }

    @Override
    public IntRange getSlugRangeForGrade(String gradeName) {
        GradeRecord gr = grades.getByKey(gradeName);
        return gr == null ? null : gr.range;
    }

    @Override
    public List<String> getEpisodesByGrade(int grade) {
        Set<String> seen = new HashSet<>();
        List<String> slugs = getSlugsByGrade(grade);
        List<String> episodeNames = new ArrayList<>();
        // Keeps each episode once, in order of first appearance among the grade's slugs.
        for (String slugName : slugs) {
            SlugMetaData smd = getSlugMetaData(slugName);
            String episodeName = smd.episodeName;
            if (!seen.contains(episodeName)) {
                seen.add(episodeName);
                episodeNames.add(episodeName);
            }
        }
        return episodeNames;
    }

    @Override
    public List<String> getSlugsInOrder() {
        return getSlugsByCondition(null);
    }

    private List<String> getSlugsByCondition(Predicate<SlugMetaData> condition) {
        List<String> slugNames = getAllSlugNames();
        List<SlugMetaData> smds = new ArrayList<>();
        // Starts from the played slugs and keeps those with metadata that pass the condition; a
        // null condition keeps all of them.
        for (String slug : slugNames) {
            SlugMetaData smd = metaDataBySlug.get(slug);
            if (smd != null && (condition == null || condition.test(smd)))
                smds.add(smd);
        }
        // List.sort is stable, so records with equal order keep their played order.
        smds.sort(Comparator.comparingInt(smd -> smd.order));
        // Returns each record's own slug, so the key "Explore" may come back as "Explore_Cool"
        // through the alias.
        return smds.stream().map(smd -> smd.slug).collect(Collectors.toList());
    }


    //
    // Getting slugs while filtering in different ways
    //

    @Override
    public List<String> getNotDownloadedEpisodeNames() {
        List<String> episodeNames = getEpisodeNames();
        DownloadDao dao = DownloadDao.getInstance();
        // Episodes that are still downloading are excluded along with finished ones.
        return episodeNames.stream().filter(episodeName -> !dao.isDownloadedOrDuringDownload(episodeName)).collect(Collectors.toList());
    }

    @Override
    public List<String> filterSlugsKeepDownloaded(List<String> slugNames) {
        List<String> downloadedSlugs = new ArrayList<>();
        DownloadDao dao = DownloadDao.getInstance();
        for (String slugName : slugNames) {
            SlugInfo slugInfo = getSlugInfo(slugName);
            // Only fully downloaded episodes count, and slugs with no SlugInfo are dropped.
            if (slugInfo != null && dao.isFullyDownloaded(slugInfo.episodeName))
                downloadedSlugs.add(slugName);
        }
        return downloadedSlugs;
    }

    @Override
    public List<String> filterSlugsHideTitles(List<String> slugNames) {
        List<String> filtered = new ArrayList<>();
        for (String slug : slugNames) {
            SlugType recordType = getRecordType(slug);
            if (recordType == SlugType.EPISODE)
                filtered.add(slug);
        }
        return filtered;
    }

    //
    // Setting and playing with slugs order
    //

    @Override
    public void setSlugOrderIndex(String slugName, int order) {
        SlugMetaData smd = metaDataBySlug.get(slugName);
        // Missing metadata is ignored, and changing the order here does not reindex.
        if (smd != null)
            smd.order = order;
    }

    @Override
    public void enforceOrder(List<String> orderedSlugs) {
        List<SlugMetaData> newMetaData = new ArrayList<>();
        // Positions are 1-based: the first slug gets order 1.
        for (int index = 0; index < orderedSlugs.size(); index++) {
            String slug = orderedSlugs.get(index);
            setSlugOrderIndex(slug, index + 1);
            SlugMetaData smd = getSlugMetaData(slug);
            // Slugs without metadata are skipped. Records left out of the list drop out of the
            // indexed collections but stay in metaDataBySlug.
            if (smd != null)
                newMetaData.add(smd);
        }
        slugsMetaDataInOrder = newMetaData;
        // Rebuilds both slug collections and the grade ranges in the new order.
        performIndexing();
    }
}
