package app.recommendation;

import app.channel2.Channel;
import app.types.ChannelType;

import java.util.function.Predicate;

/**
 * Filters app for fvp explore app. Needed to switch priority for first time installation.
 */
public final class FvpExplorePredicate implements Predicate<Channel> {

	/**
	 * Stateless, so a single shared instance suffices.
	 */
	public static final FvpExplorePredicate INSTANCE = new FvpExplorePredicate();

	@Override
	public final boolean test(Channel channel) {
		// Matches by package name only. A channel with a null package name never matches.
		return ChannelType.FVP_EXPLORE.getPackageName().equals(channel.packageName);
	}

}
