/*
 * Per-slug record that links a slug to its episode, variant and color index.
 */
package org.velvevex.wisdom.metadata.episodes;

public class SlugInfo
{
  public String name;

  public String episodeName;

  public String episodeNameLowercase;

  public String variant;

  public int colorIndex;
}
