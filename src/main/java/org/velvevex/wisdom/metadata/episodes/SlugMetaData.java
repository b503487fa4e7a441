/*
 * Metadata record for one slug, loaded in bulk through EpisodesMetaDataDescriptor. It holds
 * catalog labels, a SlugType, integer scores such as plays and importance, grade and order, and
 * the slug, actual slug and parameters path.
 */
package org.velvevex.wisdom.metadata.episodes;

public class SlugMetaData
{
  public String topic;
  public String skill;
  public String type;
  public String episodeName;
  public SlugType recordType;
  public String branch;
  public String cacheBuster;
  public String title;
  public boolean isAnchor;
  public boolean isWorksheet;

  public int variations;
  public int plays;
  public int engagement;
  public int importance;
  public int challenge;
  public int readiness;
  public int review;
  public int grade;
  public int order;

  public String slug;
  public String actualSlug;

  public String parametersPath;
}
