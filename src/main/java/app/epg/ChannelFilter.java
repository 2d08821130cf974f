package app.epg;

import android.util.Log;

import app.channel2.AppLogger;
import app.channel2.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the channels whose logical channel number lies in a range.
 */
public class ChannelFilter {
    public final AppLogger logger;

    public ChannelFilter(AppLogger logger) {
        this.logger = logger;
    }

    /**
     * The LCN as a number; a missing or non-numeric LCN sorts last and is never in range.
     */
    public int lcnOf(Channel channel) {
        try {
            // trim accepts padded values such as " 101". A null or empty LCN throws here and is
            // handled like any other parse failure.
            return Integer.parseInt(channel.lcn.trim());
        } catch (Exception e) {
            // Integer.MAX_VALUE sorts such channels last. It keeps them out of every range whose
            // upper bound is below Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Both bounds are inclusive, and matching channels keep their input order.
     */
    public List<Channel> filter(List<Channel> channels, int from, int to) {
        List<Channel> result = new ArrayList<>();
        for (Channel channel : channels) {
            int lcn = lcnOf(channel);
            if (lcn >= from && lcn <= to) {
                result.add(channel);
            }
        }
        logger.log(Log.INFO, String.format("%s of %s channel(s) have an LCN from %s to %s", result.size(), channels.size(), from, to));
        return result;
    }
}
