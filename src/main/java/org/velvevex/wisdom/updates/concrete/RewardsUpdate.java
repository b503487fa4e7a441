/*
 * Stores rewards as "type/name" strings and turns them back into reward objects with
 * Reward.fromString, dropping any entry that yields null.
 */
package org.velvevex.wisdom.updates.concrete;

import java.util.ArrayList;
import java.util.List;

import org.velvevex.wisdom.facilities.rewards.Reward;
import org.velvevex.wisdom.updates.DataUpdate;

public class RewardsUpdate extends DataUpdate {

  public List<String> rewards;


  public RewardsUpdate() {
    this.type = "RewardsUpdate";
  }

  public RewardsUpdate(List<Reward> rewardList) {
    // Chains to the no-arg constructor so the type is set; a null list leaves rewards null.
    this();
    if (rewardList != null) {
      for (Reward reward : rewardList) {
        addReward(reward);
      }
    }
  }

  public void addReward(String type, String content) {
    if (rewards == null) {
      // Created lazily, so rewards stays null until the first addReward call; resolveRewards
      // treats null as empty.
      rewards = new ArrayList<>();
    }
    rewards.add(type + "/" + content);
  }

  public void addReward(Reward reward) {
    addReward(reward.getType(), reward.getName());
  }

  public List<Reward> resolveRewards() {

    List<Reward> rewardList = new ArrayList<>();

    if (rewards != null) {
      for (String rewardItem : rewards) {
        Reward reward = Reward.fromString(rewardItem);
        if (reward != null) {
          rewardList.add(reward);
        }
      }
    }


    return rewardList;
  }
}
