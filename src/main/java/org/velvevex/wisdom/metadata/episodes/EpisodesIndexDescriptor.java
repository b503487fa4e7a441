/*
 * Data descriptor that carries an episode index: infra checksum entries plus the episode records
 * that EpisodeRegistry's index methods take.
 */
package org.velvevex.wisdom.metadata.episodes;

import java.util.List;

import org.velvevex.wisdom.data.DataDescriptor;

public class EpisodesIndexDescriptor extends DataDescriptor
{
  public List<InfraChecksums> infraChecksums;
  public List<EpisodeInfo> episodes;
}
