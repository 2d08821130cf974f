package app.service;

import app.epg.BinderMapper;

/**
 * Immutable int wrapper; OFF and ON are shared instances for 0 and 1.
 */
public final class Mode implements BinderMapper {
    public static final Mode OFF = new Mode(0);
    public static final Mode ON = new Mode(1);
    public final int value;

    public Mode(int value) {
        this.value = value;
    }
}
