/*
 * Declares the facility contract for the adaptive level state: a level index and two counters for
 * consecutive advances and retreats. Callers get the implementation with getInstance, which looks
 * it up in Facilities under FACILITY_NAME and casts it.
 */
package org.velvevex.wisdom.data.adaptive;

import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.facilities.Facilities;

public interface AdaptiveStateDao
	extends DynamicDao
{
	String FACILITY_NAME = "AdaptiveStateDao";

	static AdaptiveStateDao getInstance()
	{
		return (AdaptiveStateDao)Facilities.getFacility(FACILITY_NAME);
	}
	
	int getLevelIndex();
	void setLevelIndex(int index);
	void setAdvancedInARow(int advancedInARow);
	int getAdvancedInARow();
	void setRetreatedInARow(int retreatedInARow);
	int getRetreatedInARow();
}
