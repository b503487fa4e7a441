package org.velvevex.wisdom.data.adaptive;

import android.content.Context;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.updates.UserDataSnapshot;

public class AdaptiveStateDaoDefault
	extends WisdomFacility
	implements AdaptiveStateDao
{
	// This is the index of the current level period; -1 until one is set
	private int levelIndex = -1;

	// This is the number of level periods in a row in which the user has advanced
	private int advancedInARow = 0;

	// This is the number of level periods in a row in which the user has retreated
	private int retreatedInARow = 0;

	public AdaptiveStateDaoDefault(Context context)
	{
		super(FACILITY_NAME, context);
	}

	/**
	 * Plain field accessors; values are not range-checked, so callers must keep levelIndex at -1
	 * or a valid index.
	 */
	public int getLevelIndex()
	{
		return levelIndex;
	}

	public void setLevelIndex(int levelIndex)
	{
		this.levelIndex = levelIndex;
	}

	public void setAdvancedInARow(int advancedInARow)
	{
		this.advancedInARow = advancedInARow;
	}

	public int getAdvancedInARow()
	{
		return advancedInARow;
	}

	public void setRetreatedInARow(int retreatedInARow)
	{
		this.retreatedInARow = retreatedInARow;
	}

	public int getRetreatedInARow()
	{
		return retreatedInARow;
	}

	/**
	 * Restores the same values the fields start with.
	 */
	public void reset()
	{
		levelIndex = -1;
		advancedInARow = 0;
		retreatedInARow = 0;
	}

	public void recoverFromSnapshot(UserDataSnapshot snapshot)
	{
		AdaptiveStateDaoSnapshot section = snapshot.adaptive;
		// A snapshot with no adaptive section leaves the current values as they are rather than
		// resetting them.
		if (section == null)
			return;

		levelIndex = section.levelIndex;
		advancedInARow = section.advancedInARow;
		retreatedInARow = section.retreatedInARow;
	}

	public void updateSnapshot(UserDataSnapshot snapshot)
	{
		// A new section is built on each call, so later changes here don't alter a snapshot
		// already written.
		AdaptiveStateDaoSnapshot section = new AdaptiveStateDaoSnapshot();
		section.levelIndex = levelIndex;
		section.advancedInARow = advancedInARow;
		section.retreatedInARow = retreatedInARow;
		snapshot.adaptive = section;
	}
}
