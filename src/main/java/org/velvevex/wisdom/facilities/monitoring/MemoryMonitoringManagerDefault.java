/*
 * Samples the Java heap on a background timer into two fixed-size ring buffers, one for total and
 * one for used memory, and returns them oldest first. start resets the buffers and schedules
 * takeSample on a Timer thread; stop cancels it, and a later start begins again from empty. The
 * sampling task and the readers synchronize on the instance, so count, lastIndex and both arrays
 * are read and written together.
 */
package org.velvevex.wisdom.facilities.monitoring;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.velvevex.wisdom.facilities.WisdomFacility;

public class MemoryMonitoringManagerDefault extends WisdomFacility implements MemoryMonitoringManager {
	private static final int SAMPLE_INTERVAL = 30000; // 30 sec
	/**
	 * At one sample per 30-second interval, 60 slots hold the most recent 30 minutes.
	 */
	private static final int SAMPLES = 60; // 30 mins
	
	private long[] totalMemorySamples;
	private long[] usedMemorySamples;
	/**
	 * lastIndex is the slot written last, or -1 when no sample exists yet; count is how many slots
	 * hold data, capped at SAMPLES.
	 */
	private int lastIndex;
	private int count;

	/**
	 * A non-null timer is what marks the monitor as running.
	 */
	private Timer timer;

	public MemoryMonitoringManagerDefault(Context applicationContext) {
		super(MemoryMonitoringManager.FACILITY_NAME, applicationContext);

		reset();
	}

	public void reset(){
		totalMemorySamples = new long[SAMPLES];
		usedMemorySamples = new long[SAMPLES];
		
		lastIndex = -1;
		count = 0;
	}
	
	@Override
	public void start() {
		if(isRunning()){
			return;
		}
		
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				takeSample();				
			}};
			
		reset();
		
		timer = new Timer();
		// The first sample is taken one interval after start, not immediately, so right after
		// start the sample arrays are empty.
		timer.schedule(task, SAMPLE_INTERVAL, SAMPLE_INTERVAL);
	}

	@Override
	public void stop() {
		if(!isRunning()){
			return;
		}
		
		timer.cancel();
		timer = null;
	}

	@Override
	public boolean isRunning() {
		return timer != null;
	}

	@Override
	public long[] getTotalMemorySamples() {
		return getRecentSamples(totalMemorySamples);
	}

	@Override
	public long[] getUsedMemorySamples() {
		return getRecentSamples(usedMemorySamples);
	}

	@Override
	public synchronized float getAverageUsedMemory() {
		// With no samples yet, the current used heap in bytes is returned instead of an average.
		if(count == 0){
			long usedMemory = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			
			return usedMemory;
		}
		
		long[] memory = getUsedMemorySamples();
		float total = 0;
		for (int i = 0; i<count; i++) {
			total += memory[i];
		}
		
		// Math.round of the float mean gives a whole number of bytes, returned as a float.
		return Math.round(total / count);
	}

	private synchronized void takeSample() {		
		int next = totalMemorySamples.length;
		// count grows by one per sample until it reaches the buffer length, then stays there while
		// the oldest slots are overwritten.
		count = Math.min(next, count + 1);
		
		// Wraps around: with 60 slots and lastIndex 59, the next write goes to slot 0.
		next = (lastIndex + 1) % next;
		lastIndex = next;
		
		Runtime runtime = Runtime.getRuntime();
		
		long totalMemory = runtime.totalMemory();
		long usedMemory = totalMemory-runtime.freeMemory();
		
		totalMemorySamples[next] = totalMemory;
		usedMemorySamples[next] = usedMemory;
	}


	private synchronized long[] getRecentSamples(long[] fullArray) {
		if(lastIndex < 0){
			return new long[0];
		}
		int length = fullArray.length;
		// start is the oldest valid slot. Full buffer with lastIndex 9: (9+60-60+1)%60 = 10, so
		// slots 10..59 then 0..9 are copied. Five samples with lastIndex 4: (4+60-5+1)%60 = 0.
		int start = (lastIndex + length - count + 1) % length;

		// The copy has the full buffer length; only the first count entries carry samples and the
		// rest stay zero.
		long[] result = new long[length];
		for (int i = 0; i < count; i++) {
			int index = (start + i) % length;			
			result[i] = fullArray[index];
		}
		
		return result;
	}
}
