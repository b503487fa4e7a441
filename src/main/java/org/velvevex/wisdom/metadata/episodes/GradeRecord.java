/*
 * Per-grade tally of a grade's name, slug count and slug index range.
 */
package org.velvevex.wisdom.metadata.episodes;

import org.velvevex.wisdom.utils.IntRange;

public class GradeRecord
{
  public String name;

  public int slugCount;

  public IntRange range;

  public GradeRecord( String name )
  {
    this.name = name;
    this.slugCount = 0;
    // Bounds of -1 mark a range that has no slugs assigned yet.
    this.range = new IntRange( -1, -1 );
  }
}
