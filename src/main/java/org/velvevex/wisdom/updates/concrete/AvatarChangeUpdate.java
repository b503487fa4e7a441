/*
 * Records outfit choices per attachment as flat "attachment/outfit" strings, so the update holds
 * only a list of strings, and rebuilds them into a map when handled. Selections can be added one
 * at a time or from a map.
 */
package org.velvevex.wisdom.updates.concrete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.updates.DataUpdate;

public class AvatarChangeUpdate extends DataUpdate {

  public String name;
  public List<String> selectedOutfits;


  public AvatarChangeUpdate() {
    this.type = "AvatarChangeUpdate";
  }

  /**
   * The list is created lazily, so selectedOutfits stays null until the first selection.
   */
  public void addOutfitSelection(String attachment, String outfit) {
    if (selectedOutfits == null) {
      selectedOutfits = new ArrayList<>();
    }
    // A null outfit becomes the text "null" here, which resolveSelection turns back into null.
    selectedOutfits.add(attachment + "/" + outfit);
  }

  public void addSelections(Map<String, String> selections) {
    for (String attachment : selections.keySet()) {
      addOutfitSelection(attachment, selections.get(attachment));
    }
  }

  public Map<String, String> resolveSelection() {

    Map<String, String> selections = new HashMap<>();

    if (selectedOutfits != null) {
      for (String selectedOutfit : selectedOutfits) {
        String[] parts = selectedOutfit.split("/");
        // Entries that do not split into exactly two parts are skipped. For example, "hat/" gives
        // one part and "hat/red/blue" gives three, so both are dropped. A later entry for the same
        // attachment overwrites an earlier one.
        if (parts.length == 2) {
          String attachment = parts[0];
          String outfit = parts[1];
          if ("null".equals(outfit)) {
            outfit = null;
          }
          selections.put(attachment, outfit);
        }
      }
    }


    return selections;
  }
}
