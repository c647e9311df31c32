package com.bravevel.eqchart_rk_1.delay;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    @Test
    public void inputSource() {
        FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
        AppHost host = AppHost.start();
        host.connect(dsp);
        host.activity.findViewById(R.id.tv_input_3).performClick();
        host.run(1000);
        assertEquals(7, dsp.slot(FakeDsp.INPUT));
        assertEquals("USB", ((Button) host.activity.findViewById(R.id.btn_input)).getText().toString());
    }
}
