/*
 * Describes one episode: its names, folder, required infra version, version info and variant
 * names.
 */
package org.velvevex.wisdom.metadata.episodes;

import java.util.ArrayList;
import java.util.List;

import org.velvevex.wisdom.data.VersionInfo;

public class EpisodeInfo
{
  public String name;

  public String lowercaseName;

  public String folderName;

  public String infraVersion;

  public VersionInfo versionInfo;

  /**
   * The list is final and created up front, so it is never null; fill it in place rather than
   * replacing it.
   */
  public final List<String> variants = new ArrayList<>();
}
