/*
 * Supplies OkHttp with one shared EventListener: every call passed to create receives the same
 * provider instance.
 */
package app.concurrent;

import okhttp3.Call;
import okhttp3.EventListener;

public final class ProviderFactory implements EventListener.Factory {

    public final EventListener provider;

    public ProviderFactory(EventListener provider) {
        this.provider = provider;
    }

    @Override
    public final EventListener create(Call request) {
        return provider;
    }
}
