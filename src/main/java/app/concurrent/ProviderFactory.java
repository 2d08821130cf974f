package app.concurrent;

import core.Provider;
import core.Request;

public final class ProviderFactory implements Provider.Factory {

    public final Provider provider;

    public ProviderFactory(Provider provider) {
        this.provider = provider;
    }

    /**
     * Every request gets the same shared provider instance.
     */
    @Override
    public final Provider create(Request request) {
        return provider;
    }
}
