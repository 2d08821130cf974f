/*
 * Orders channels by pendingCount ascending through one shared instance; for counts 3 and 200
 * compare returns -197, placing 3 first.
 */
package app.recommendation;

import app.channel2.Channel;

import java.util.Comparator;

/**
 * Orders channels by ascending pending count.
 */
public final class PriorityComparator implements Comparator<Channel> {

	public static final PriorityComparator INSTANCE = new PriorityComparator();

	@Override
	public final int compare(Channel o1, Channel o2) {
		return o1.pendingCount - o2.pendingCount;
	}

}
