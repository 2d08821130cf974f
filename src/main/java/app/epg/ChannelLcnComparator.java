/*
 * Sorts channels in ascending numeric LCN through ChannelFilter.lcnOf, so a channel with a missing
 * or non-numeric LCN compares as Integer.MAX_VALUE and ends up last.
 */
package app.epg;

import app.channel2.Channel;

import java.util.Comparator;

/**
 * Orders channels by their numeric LCN.
 */
public class ChannelLcnComparator implements Comparator<Channel> {
    public final ChannelFilter filter;

    public ChannelLcnComparator(ChannelFilter filter) {
        this.filter = filter;
    }

    @Override
    public int compare(Channel o1, Channel o2) {
        return Integer.compare(filter.lcnOf(o1), filter.lcnOf(o2));
    }
}
