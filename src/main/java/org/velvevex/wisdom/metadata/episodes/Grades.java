/*
 * Maps the grade names K and G1 to G6 to the indices 0 to 6 and back, and lists the grades offered
 * for selection. The static block fills gradeByName from GRADE_NAMES, so each name's index is its
 * position in that array; for example, G3 maps to 3.
 */
package org.velvevex.wisdom.metadata.episodes;

import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.R;

public class Grades
{
  public final static String K = "K" ;
  public final static String G1 = "G1" ;
  public final static String G2 = "G2" ;
  public final static String G3 = "G3" ;
  public final static String G4 = "G4" ;
  public final static String G5 = "G5" ;
  public final static String G6 = "G6" ;

  private static final String[] GRADE_NAMES = {
      K, G1, G2, G3, G4, G5, G6
  };

  /**
   * Leaves out K, so getGradeCount returns 6 while GRADE_NAMES holds 7. getFirstGradeIndex and
   * getMaxGradeIndex hard-code the resulting span of 1 to 6 and must change if either array
   * changes.
   */
  private static final String[] AVAILABLE_GRADE_NAMES = {
      G1, G2, G3, G4, G5, G6
  };

  /**
   * Indexed by grade index, from K at 0 to G6 at 6, with an extra color at 7 for unknown grades;
   * keep its order in step with GRADE_NAMES.
   */
  public static final int[] GRADE_COLORS = {
    R.color.title_background_grade_k,
    R.color.title_background_grade_g1,
    R.color.title_background_grade_g2,
    R.color.title_background_grade_g3,
    R.color.title_background_grade_g4,
    R.color.title_background_grade_g5,
    R.color.title_background_grade_g6,
    R.color.title_background_grade_unknown
  };

  private static final Map<String, Integer> gradeByName = new HashMap<>();

  static
  {
    for( int i = 0; i < GRADE_NAMES.length; i++ )
    {
      gradeByName.put( GRADE_NAMES[i], i );
    }
  }

  /**
   * Returns null for indices outside 0 to 6, such as -1 or 7.
   */
  public static String getGradeName( int grade )
  {
    if( grade < 0 || GRADE_NAMES.length <= grade )
      return null;
    return GRADE_NAMES[grade];
  }

  public static boolean isKnownGrade(String gradeName) {
    // getGradeIndexByName falls back to 0 for unknown names, so check the map directly
    return gradeByName.containsKey(gradeName);
  }

  /**
   * A null or unknown name maps to 0, the same index as K, so "G9" would read as K.
   */
  public static int getGradeIndexByName( String gradeName )
  {
    Integer k = gradeByName.get( gradeName );
    return k == null ? 0 : k;
  }

  public static int getGradeCount()
  {
    return AVAILABLE_GRADE_NAMES.length;
  }


  public static int getFirstGradeIndex() {
    return 1;
  }

  public static int getMaxGradeIndex() {
    return 6;
  }

  /**
   * Returns the shared static array itself, not a copy, so callers must treat it as read-only.
   */
  public static String[] getGradeNames()
  {
    return AVAILABLE_GRADE_NAMES ;
  }
}
