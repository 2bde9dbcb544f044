package com.am.analytics;

/**
 * A part of the analytics that runs until the application stops.
 */
public interface Stoppable {
    void onStop();
}
