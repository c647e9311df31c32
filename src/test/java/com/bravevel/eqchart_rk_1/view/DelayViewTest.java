package com.bravevel.eqchart_rk_1.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import com.bravevel.eqchart_rk_1.host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DelayView turns the tracer position on the 1.5 x 1.7 m cabin into per-corner delays (µs). */
@RunWith(RobolectricTestRunner.class)
public class DelayViewTest {
    private int[] delays;

    /** Delays for a listener x m from the left and y m from the front edge. */
    private static double[] expected(double x, double y) {
        double[] d = {Math.hypot(x, y), Math.hypot(1.5 - x, y), Math.hypot(x, 1.7 - y), Math.hypot(1.5 - x, 1.7 - y)};
        double far = Math.max(Math.max(d[0], d[1]), Math.max(d[2], d[3]));
        double[] out = new double[4];
        for (int i = 0; i < 4; i++) out[i] = (far - d[i]) / 346 * 1e6;
        return out;
    }

    @Test
    public void delaysFromTracerPosition() {
        DelayView view = new DelayView(RuntimeEnvironment.getApplication());
        view.setPadding(10, 10, 10, 10);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 360);
        view.updateLayout();
        view.setWidthReal(1.5f);
        view.setHeightReal(1.7f);
        view.setDelayViewListener(d -> delays = d);
        float r = view.tracer.radius;
        float w = view.gridRight - view.gridLeft - 2 * r;
        float h = view.gridBottom - view.gridTop - 2 * r;

        // a quarter across and a quarter down: 0.375 m from the left, 0.425 m from the front
        AppHost.touch(view, MotionEvent.ACTION_DOWN, view.gridLeft + view.tracer.getX(), view.gridTop + view.tracer.getY());
        AppHost.touch(view, MotionEvent.ACTION_MOVE, view.gridLeft + r + w / 4, view.gridTop + r + h / 4);
        double[] want = expected(0.375, 0.425);
        for (int i = 0; i < 4; i++) assertEquals(want[i], delays[i], 3);

        // beyond the grid the tracer stops at the front-left corner
        AppHost.touch(view, MotionEvent.ACTION_MOVE, -50, -50);
        AppHost.touch(view, MotionEvent.ACTION_UP, -50, -50);
        want = expected(0, 0);
        for (int i = 0; i < 4; i++) assertEquals(want[i], delays[i], 3);
        assertEquals(6553, delays[0], 3);
    }
}
