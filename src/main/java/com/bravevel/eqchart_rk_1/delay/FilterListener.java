package com.bravevel.eqchart_rk_1.delay;

/**
 * Clicks on a filter cell, with its side (0 low-pass, 1 high-pass).
 */
public interface FilterListener {
    void onFilterClick(int side);

    void onFilterTypeClick(int side);

    void onFilterRateClick(int side);
}
