/*
 * Data descriptor that carries the per-slug metadata records EpisodeRegistry loads.
 */
package org.velvevex.wisdom.metadata.episodes;

import java.util.List;

import org.velvevex.wisdom.data.DataDescriptor;

public class EpisodesMetaDataDescriptor extends DataDescriptor
{
  public List<SlugMetaData> records;
}
