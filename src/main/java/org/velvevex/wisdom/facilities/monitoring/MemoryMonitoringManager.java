/*
 * Declares the memory-sampling facility contract: callers fetch the registered implementation by
 * name from the facility registry, start or stop sampling, and read recent total and used memory
 * samples or their average.
 */
package org.velvevex.wisdom.facilities.monitoring;

import org.velvevex.wisdom.facilities.Facilities;

public interface MemoryMonitoringManager {
	public final static String FACILITY_NAME = "MemoryMonitoringManager";
	public static MemoryMonitoringManager  getInstance(){
		return ((MemoryMonitoringManager)Facilities.getFacility(FACILITY_NAME));
	}


	public long[] getTotalMemorySamples();
	public long[] getUsedMemorySamples();
	
	public float getAverageUsedMemory();

	public boolean isRunning();

	public void start();
	public void stop();

}
