/*
 * Tests the USB-stick player on the music page against a FakeDsp and a UsbStick built from WAV
 * files in a temporary folder. start writes a stick of two folders, sets the DSP's input to the
 * USB source and calls restart, which starts the host, opens the page and waits for the folder
 * rows. The tests check browsing, now-playing text, the cached catalogue after a restart,
 * transport buttons, repeat and shuffle, and pausing during phone calls. Each wait is followed by
 * asserts that repeat its checks, comparing what the stick reports with what the page shows.
 */
package com.bravevel.eqchart_rk_1.playlist;

import static com.bravevel.eqchart_rk_1.playlist.PhonePlayerTest.click;
import static com.bravevel.eqchart_rk_1.playlist.PhonePlayerTest.row;
import static com.bravevel.eqchart_rk_1.host.AppHost.text;
import static com.bravevel.eqchart_rk_1.playlist.PhonePlayerTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.MessageDialog;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.host.UsbStick;
import com.bravevel.eqchart_rk_1.receiver.PhoneReceiver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File stick;
    private FakeDsp dsp;
    private UsbStick usb;
    private AppHost host;
    /**
     * v is the music page from the latest restart; the lambdas read this field, so after a restart
     * they see the new page.
     */
    private View v;

    /** Starts the app on the music page, source USB, with a stick of Jazz (J1..J6) and Rock (R1..R5). */
    private void start() throws Exception {
        stick = tmp.newFolder("stick");
        // Jazz J1 to J6 last 61 to 66 s and Rock R1 to R5 last 71 to 75 s, 11 tracks in all. R2 is
        // track 6 + 2 = 8 and lasts 72 s, shown as "01:" and "12".
        for (int i = 1; i <= 6; i++) wav(new File(stick, "Jazz"), "J" + i + ".wav", 60 + i);
        for (int i = 1; i <= 5; i++) wav(new File(stick, "Rock"), "R" + i + ".wav", 70 + i);
        System.setProperty(UsbStick.SETTING, stick.getPath());
        dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
        usb = new UsbStick(dsp);
        // Input slot 7 is set before the host starts, so the app comes up on the USB source.
        dsp.setSlot(FakeDsp.INPUT, 7);
        restart();
    }

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private void restart() {
        // The existing host is stopped first; the new one uses the same DSP and stick, so the only
        // state carried over is what the app stored.
        if (host != null) host.stop();
        host = AppHost.start(dsp);
        v = PhonePlayerTest.page(host);
        waitForRows(2);
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) v.findViewById(R.id.recyclerview_usb_play);
        List<String> names = new ArrayList<>();
        // Each row is bound through PhonePlayerTest.row and read by its tv_item_name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(text(row(v, R.id.recyclerview_usb_play, i), R.id.tv_item_name));
        return names;
    }

    private void waitForRows(int n) {
        // Runs up to 100 steps of 100 ms and returns quietly if the count is never reached; the
        // caller's assert then reports the rows it found.
        for (int i = 0; i < 100 && rows().size() != n; i++) host.run(100);
    }

    @Test
    public void browsesPlaysAndRereadsTheStick() throws Exception {
        start();
        host.until(() -> text(v, R.id.tv_id3).equals("J1") && text(v, R.id.tv_folder).equals("Jazz")
                && text(v, R.id.tv_track_now).equals("1") && text(v, R.id.tv_track_all).equals("11")
                && text(v, R.id.tv_track_form).equals("WAV"), 20000);
        // Folders listed; now playing: ID3 title, folder, n / total, format.
        assertEquals("[Jazz, Rock]", rows().toString());
        assertEquals("J1", text(v, R.id.tv_id3));
        assertEquals("Jazz", text(v, R.id.tv_folder));
        assertEquals("1", text(v, R.id.tv_track_now));
        assertEquals("11", text(v, R.id.tv_track_all));
        assertEquals("WAV", text(v, R.id.tv_track_form));

        // Open a folder, tap a track: the stick plays it and the page follows.
        row(v, R.id.recyclerview_usb_play, 1).performClick();
        waitForRows(5);
        assertEquals("Rock/", text(v, R.id.tv_playlist_title));
        assertEquals("[R1, R2, R3, R4, R5]", rows().toString());
        row(v, R.id.recyclerview_usb_play, 1).performClick();
        host.until(() -> "R2".equals(usb.track()) && usb.isPlaying() && text(v, R.id.tv_id3).equals("R2")
                && text(v, R.id.tv_folder).equals("Rock") && text(v, R.id.tv_track_now).equals("8")
                && text(v, R.id.tv_time_total_min).equals("01:") && text(v, R.id.tv_time_total_sec).equals("12")
                && !text(v, R.id.tv_time_sec).equals("00") && ((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked()
                && row(v, R.id.recyclerview_usb_play, 1).isSelected(), 20000);
        assertEquals("R2", usb.track());
        assertTrue(usb.isPlaying());
        assertEquals("R2", text(v, R.id.tv_id3));
        assertEquals("Rock", text(v, R.id.tv_folder));
        assertEquals("8", text(v, R.id.tv_track_now));
        assertEquals("01:", text(v, R.id.tv_time_total_min));
        assertEquals("12", text(v, R.id.tv_time_total_sec));
        assertNotEquals("00", text(v, R.id.tv_time_sec));
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked());
        assertTrue(row(v, R.id.recyclerview_usb_play, 1).isSelected());

        // Back returns to the folders.
        click(host, v, R.id.btn_playlist_back);
        assertEquals("Folders", text(v, R.id.tv_playlist_title));
        assertEquals("[Jazz, Rock]", rows().toString());

        // The catalogue is cached: after a restart the list comes from it, so a renamed folder
        // shows only once the stick is read again after confirming.
        new File(stick, "Rock").renameTo(new File(stick, "Metal"));
        restart();
        // The list still shows Rock because it comes from the cached catalogue and not from the
        // renamed folder.
        assertEquals("[Jazz, Rock]", rows().toString());
        click(host, v, R.id.btn_refresh);
        // Refresh asks first; pressing yes on the MessageDialog starts the reread, and the loop
        // waits up to 10 s for "Metal".
        host.fragment(MessageDialog.class).getView().findViewById(R.id.btn_msg_yes).performClick();
        for (int i = 0; i < 100 && !rows().contains("Metal"); i++) host.run(100);
        assertEquals("[Jazz, Metal]", rows().toString());
    }

    @Test
    public void transportAndCallPause() throws Exception {
        start();
        ToggleButton play = (ToggleButton) v.findViewById(R.id.btn_play_pause);
        // The stick starts paused, so the first press must start it.
        click(host, v, R.id.btn_play_pause);
        host.until(() -> usb.isPlaying(), 10000);
        assertTrue(usb.isPlaying());
        click(host, v, R.id.btn_next);
        host.until(() -> "J2".equals(usb.track()) && text(v, R.id.tv_id3).equals("J2")
                && text(v, R.id.tv_track_now).equals("2"), 20000);
        assertEquals("J2", usb.track());
        assertEquals("J2", text(v, R.id.tv_id3));
        assertEquals("2", text(v, R.id.tv_track_now));
        click(host, v, R.id.btn_prev);
        host.until(() -> text(v, R.id.tv_id3).equals("J1"), 20000);
        assertEquals("J1", text(v, R.id.tv_id3));
        PhonePlayerTest.touch(host, v, R.id.btn_repeat);
        host.until(() -> shadowOf(v.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId()
                == R.drawable.btn_repeat_1_normal, 20000);
        assertEquals(R.drawable.btn_repeat_1_normal,
                shadowOf(v.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId());
        // Shuffle: next plays a track the app picks; the page follows it.
        click(host, v, R.id.btn_shuffle);
        click(host, v, R.id.btn_next);
        // The 1500 ms run lets the app pick and start a track before the wait compares the page's
        // title with the stick's track.
        host.run(1500);
        host.until(() -> usb.isPlaying() && text(v, R.id.tv_id3).equals(usb.track()), 20000);
        assertTrue(usb.isPlaying());
        assertEquals(usb.track(), text(v, R.id.tv_id3));
        click(host, v, R.id.btn_play_pause);
        host.until(() -> !usb.isPlaying() && !play.isChecked(), 10000);
        assertFalse(usb.isPlaying());
        assertFalse(play.isChecked());
        click(host, v, R.id.btn_play_pause);
        host.until(() -> usb.isPlaying(), 10000);
        assertTrue(usb.isPlaying());

        // A ringing or answered call pauses the stick; back to idle, it plays again.
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call is set on the shadow TelephonyManager and announced by broadcast, which
        // must pause the stick.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        host.until(() -> !usb.isPlaying(), 10000);
        assertFalse(usb.isPlaying());
        // Android makes a new receiver for each phone-state broadcast; all register one listener.
        new PhoneReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The listener is captured between two receivers; assertSame shows the second receiver did
        // not replace it.
        PhoneStateListener listener = shadowOf(phone).getListener();
        new PhoneReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertSame(listener, shadowOf(phone).getListener());
        // An answered call keeps the stick paused, and going back to idle starts it again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.run(1500);
        assertFalse(usb.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.until(() -> usb.isPlaying(), 10000);
        assertTrue(usb.isPlaying());
        // Paused by the user, the stick stays paused after a call.
        click(host, v, R.id.btn_play_pause);
        host.until(() -> !usb.isPlaying() && !play.isChecked(), 10000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run(1500);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Three seconds after the call ends, the stick the user paused is still not playing.
        host.run(3000);
        assertFalse(usb.isPlaying());
    }
}
