package com.bravevel.eqchart_rk_1.delay;

import android.view.View;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.view.DelayView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayFragmentTest {
    @Test
    public void explore() {
        FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
        AppHost host = AppHost.start();
        host.connect(dsp);
        DelayView dv = (DelayView) host.activity.findViewById(R.id.delay_view);
        System.out.println("DV before " + dv.getWidth() + " init " + dv.initialized + " grid " + dv.gridRight);
        host.activity.findViewById(R.id.btn_page_general).performClick();
        host.run(300);
        System.out.println("DV after " + dv.getWidth() + "x" + dv.getHeight() + " init " + dv.initialized + " grid " + dv.gridRight + " shown " + dv.isShown());
        for (View v = dv; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.out.println(v + " vis " + v.getVisibility());
        host.activity.findViewById(R.id.tv_delay_move).performClick();
        host.run(300);
        System.out.println("tracer " + dv.tracer.getX() + "," + dv.tracer.getY() + " r " + dv.tracer.radius);
        TextView ms = (TextView) host.activity.findViewById(R.id.tv_track_ms);
        System.out.println("ms " + ms.getText() + " slot74 " + dsp.slot(74) + " slot27 " + dsp.slot(27));
    }
}
