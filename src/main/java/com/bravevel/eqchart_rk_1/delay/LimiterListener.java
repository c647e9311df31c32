package com.bravevel.eqchart_rk_1.delay;

/**
 * Clicks on the limiter cell.
 */
public interface LimiterListener {
    void onLimiterThresholdClick();

    void onLimiterReleaseClick();

    void onLimiterReleaseTimeClick();
}
