package com.jalvono.eci;

/**
 * Convenience class that indicates in {@link #needsGui} that it needs GUI operations.
 */
public abstract class AbstractGuiEciCallable extends AbstractEciCallable {

    /**
     * Needs GUI functionality.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean needsGui() {
        // Overrides the base default of false; this is the only difference from
        // AbstractEciCallable.
        return true;
    }
}
