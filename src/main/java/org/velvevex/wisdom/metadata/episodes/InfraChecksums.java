/*
 * Summarizes one infra version's files so that two summaries can be compared by file count and
 * total length.
 */
package org.velvevex.wisdom.metadata.episodes;

public class InfraChecksums
{
  public String name;

  public int fileCount;

  public long totalLength;

  public boolean varies;

  /**
   * Ignores name and varies, so summaries with equal file counts and lengths match even if their
   * names differ; a null other throws NullPointerException.
   */
  public boolean matches( final InfraChecksums other )
  {
    return this.fileCount == other.fileCount && this.totalLength == other.totalLength;
  }
}
