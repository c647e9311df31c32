package com.bravevel.eqchart_rk_1.view;

/**
 * Receives DelayView's per-corner delays in µs, in corner order top-left, top-right,
 * bottom-left, bottom-right (tracks 0 to 3), on every drag move of the tracer.
 */
public interface DelayListener
{
    void onDelaysChanged(int[] delays);
}
