/*
 * Declares the catalog of episodes and their slugs, which other code queries by name, slug, grade
 * and order. Data comes in through descriptors. EpisodesIndexDescriptor supplies episodes and
 * infra checksums to the index register and reload methods. EpisodesMetaDataDescriptor supplies
 * per-slug SlugMetaData records to the metadata load methods. The implementation is fetched from
 * the Facilities registry under FACILITY_NAME.
 */
package org.velvevex.wisdom.metadata.episodes;

import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.utils.IntRange;

public interface EpisodeRegistry
{
  static final String FACILITY_NAME = "EpisodeRegistry";

  static EpisodeRegistry getInstance()
  {
    return (EpisodeRegistry)Facilities.getFacility( FACILITY_NAME );
  }

  public List<String> getAllSlugNames();

  public List<String> getNotDownloadedEpisodeNames();

  public List<String> filterSlugsHideTitles( final List<String> slugNames );

  public List<String> filterSlugsKeepDownloaded( final List<String> slugNames );

  public SlugType getRecordType( String slug );

  public String getFirstSlugByPrefix( final String prefix, boolean allowFalseMatch );

  public String getNormalizedEpisodeName( final String name );

  public String getActualSlug( final String slug );

  /**
   * List form of getActualSlug.
   */
  public List<String> getActualSlugs( final List<String> slugs );

  public int getSlugCountByGrade( String grade );

  public int getEpisodeSlugCount( String name );

  public boolean hasRegisteredEpisode( String name );

  public VersionInfo getLatestEpisodeVersionInfo( String episodeName );

  public List<String> getEpisodeNames();

  public String getSlugTitle( final String slugName );

  public String getSlugParametersPath( final String slug );

  public String getEpisodeFolderName( final String episodeName );

  public String getEpisodeNameBySlug( String slug );

  public String getRequiredInfraVersion( final String episodeName );

  public Set<String> getKnownInfraVersions();

  /**
   * Callers can compare the result against another InfraChecksums with matches, which checks only
   * file count and total length.
   */
  public InfraChecksums getInfraChecksum( final String infraVersion );

  public EpisodeInfo getEpisodeInfo( final String episodeName );

  public SlugInfo getSlugInfo( String slug );

  public List<String> getEpisodeSlugs( final String episodeName );

  public List<String> getReviewSlugs( final String episodeName );

  public List<String> getSlugsInOrder();

  public List<String> getSlugsIncludingTitles();

  public int getSlugOrderIndex( String slug );

  /**
   * Returns the grade as an int index. Grades.getGradeName turns it back into a name and returns
   * null outside 0 to 6.
   */
  public int getSlugGrade( String slug );

  /**
   * The int overload takes a grade index and the String overload takes a grade name.
   * Grades.getGradeIndexByName maps names to indices and gives 0, the index of K, for any unknown
   * name.
   */
  public List<String> getSlugsByGrade( final int grade );

  public List<String> getSlugsByGrade( final String grade );

  public IntRange getSlugRangeForGrade( String grade );

  /**
   * The register and reload methods for descriptors report success as a boolean, while
   * registerInfraInfoFromIndex returns nothing.
   */
  public boolean registerEpisodesFromIndex( EpisodesIndexDescriptor descriptor );

  public void registerInfraInfoFromIndex( EpisodesIndexDescriptor descriptor );

  public boolean reloadEpisodesInfoFromIndex( EpisodesIndexDescriptor descriptor );

  public boolean loadEpisodesMetaData( EpisodesMetaDataDescriptor descriptor );

  public boolean reloadEpisodesMetaData( EpisodesMetaDataDescriptor descriptor );

  public void registerEpisode( final EpisodeInfo episodeInfo );

  public void enforceOrder( List<String> episodeNames );

  public List<String> getEpisodesByGrade( final int grade );

  public void assignSlugsMetaData( List<SlugMetaData> records );

  public SlugMetaData  getSlugMetaData( final String slug );

  public void setSlugOrderIndex( String slug, int value );

  /**
   * Takes the grade as a name, like getSlugCountByGrade, not as an index.
   */
  public boolean isEpisodeRelevantForGrade( String episodeName, String grade );
}
