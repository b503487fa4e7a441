/*
 * Plain holder that AdaptiveStateDaoDefault copies its three counters into and out of.
 */
package org.velvevex.wisdom.data.adaptive;

public class AdaptiveStateDaoSnapshot
{
	public int levelIndex;
	public int advancedInARow;
	public int retreatedInARow;
}
