/*
 * Session bookkeeping for one reward type: indices at its last reward and the rewards granted this
 * session.
 */
package org.velvevex.wisdom.facilities.rewards;

class StatisticsRecord {
	public String type;
	public int lastStartIndex, lastFinishIndex;
	public int countInSession;
	
	public StatisticsRecord(String type){
		this.type = type;
		// -1000 keeps the since-last-reward differences large until the first reward is recorded.
		this.lastStartIndex = -1000;
		this.lastFinishIndex = -1000;
		this.countInSession = 0;
	}
}
