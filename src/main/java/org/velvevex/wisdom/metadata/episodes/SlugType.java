/*
 * Kinds of slug records, each paired with a display name.
 */
package org.velvevex.wisdom.metadata.episodes;

public enum SlugType
{
  EPISODE( "Episode" ),
  WORKSHEET( "Worksheet" ),
  MULTIPLAYER( "Multiplayer" ),
  MULTI_LEVEL( "MultiLevel" ),
  TITLE( "Title" ),
  GRADE( "Grade" ),
  /**
   * The display name need not match the constant: COMMENT returns "Note" from getName.
   */
  COMMENT( "Note" );

  private final String name;

  private SlugType( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }
}
