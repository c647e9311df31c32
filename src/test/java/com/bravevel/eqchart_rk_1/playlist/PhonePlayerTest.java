/*
 * Tests the phone-song player on the music page against WAV files written to a temporary folder,
 * which PhoneMedia is pointed at. Songs are checked for listing, sorting with letter headers,
 * playing, next and previous, pause, repeat, shuffle, restoring state after a restart, reading
 * failures, an empty library, and following the DSP's source and audio link. Time passes either
 * through host.run or through idle, which jumps the main looper forward by whole seconds. The
 * static helpers wav, page, row, click and touch are also used by UsbPlayerTest.
 */
package com.bravevel.eqchart_rk_1.playlist;

import static com.bravevel.eqchart_rk_1.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ToggleButton;
import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.host.PhoneMedia;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;

@RunWith(RobolectricTestRunner.class)
public class PhonePlayerTest {
    /**
     * The temporary folder holds the generated songs and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    /** A silent WAV file (1000 bytes a second) of the given length. */
    static void wav(File dir, String name, int seconds) throws Exception {
        // Writes mono 8-bit PCM at 1000 samples a second, so the data is seconds × 1000 bytes
        // after a 44-byte header whose RIFF size field is 36 + n. For example, 45 s gives 45000
        // data bytes and a 45044-byte file; the data bytes stay zero from allocate.
        int n = seconds * 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), b.array());
    }

    /** Opens the music page; its view. */
    static View page(AppHost host) {
        host.tap(R.id.btn_page_musicplayer);
        return host.fragment(MusicPlayerFragment.class).getView();
    }

    /** Row i of a list as the adapter binds it. */
    static View row(View page, int listId, int i) {
        // Creates and binds a new holder instead of reading a laid-out child, so any row can be
        // checked whether or not it is on screen.
        RecyclerView list = (RecyclerView) page.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static void click(AppHost host, View page, int id) {
        page.findViewById(id).performClick();
        host.run(100);
    }

    /**
     * Sends a down and up pair at (1, 1) for buttons that react to touches; the repeat button is
     * driven this way.
     */
    static void touch(AppHost host, View page, int id) {
        AppHost.touch(page.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1);
        AppHost.touch(page.findViewById(id), MotionEvent.ACTION_UP, 1, 1);
        host.run(100);
    }

    /** Moves the main looper (and the songs) on by s seconds at once. */
    static void idle(int s) {
        // idleFor advances the shadow clock, so every task due within s seconds runs in one go.
        shadowOf(Looper.getMainLooper()).idleFor(s, TimeUnit.SECONDS);
    }

    private void songs() throws Exception {
        // Four songs are written to "phone"; the 30 s Jingle is the one expected to be left out,
        // and the property must be set before PhoneMedia.install.
        File dir = tmp.newFolder("phone");
        wav(dir, "Banana.wav", 45);
        wav(dir, "中国.wav", 50);
        wav(dir, "Abba - Apple.wav", 60);
        wav(dir, "Jingle.wav", 30);
        System.setProperty(PhoneMedia.SETTING, dir.getPath());
        PhoneMedia.install();
    }

    @Test
    public void listsAndPlaysPhoneSongs() throws Exception {
        songs();
        host = AppHost.start();
        View v = page(host);

        // Sorted by pinyin with letter headers; the 30 s song is left out.
        assertEquals(3, ((RecyclerView) v.findViewById(R.id.recyclerview_audio_play)).getAdapter().getItemCount());
        // "Abba - Apple" is expected to split into artist Abba and title Apple, and names without
        // that form show "<unknown>"; durations follow the file lengths, so 60 s shows as "01:00".
        String[][] rows = {{"A", "Apple", "Abba", "01:00"}, {"B", "Banana", "<unknown>", "00:45"}, {"Z", "中国", "<unknown>", "00:50"}};
        for (int i = 0; i < 3; i++) {
            View r = row(v, R.id.recyclerview_audio_play, i);
            assertEquals(View.VISIBLE, r.findViewById(R.id.classification).getVisibility());
            assertTrue(r.findViewById(R.id.classification).getLayoutParams().height > 0);
            assertEquals(rows[i][0], text(r, R.id.classification));
            assertEquals(rows[i][1], text(r, R.id.title));
            assertEquals(rows[i][2], text(r, R.id.artist));
            assertEquals(rows[i][3], text(r, R.id.duration));
        }

        // A tap plays the song: title, album, n / total, time and progress.
        row(v, R.id.recyclerview_audio_play, 1).performClick();
        // Row 1 is Banana, the second of 3; after 2.1 s the time reads "02" and the progress bar
        // reads 2, so the bar counts seconds.
        host.run(2100);
        assertEquals("Banana", text(v, R.id.tv_id3));
        assertEquals("phone", text(v, R.id.tv_folder));
        assertEquals("2", text(v, R.id.tv_track_now));
        assertEquals("3", text(v, R.id.tv_track_all));
        assertEquals("02", text(v, R.id.tv_time_sec));
        assertEquals("45", text(v, R.id.tv_time_total_sec));
        assertEquals(2, ((ProgressBar) v.findViewById(R.id.music_progressbar)).getProgress());
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked());
        assertTrue(row(v, R.id.recyclerview_audio_play, 1).isSelected());

        // Next and previous move at once, also right after a tap.
        click(host, v, R.id.btn_next);
        assertEquals("中国", text(v, R.id.tv_id3));
        click(host, v, R.id.btn_prev);
        assertEquals("Banana", text(v, R.id.tv_id3));

        // Pause holds the time.
        click(host, v, R.id.btn_play_pause);
        idle(5);
        assertEquals("00", text(v, R.id.tv_time_sec));
        click(host, v, R.id.btn_play_pause);

        // Repeat: the first press is repeat all, the second repeat one.
        touch(host, v, R.id.btn_repeat);
        touch(host, v, R.id.btn_repeat);
        assertEquals(R.drawable.btn_repeat_1_normal,
                shadowOf(v.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId());
        // Under repeat-one, 46 s is past Banana's 45 s and Banana starts again; after the third
        // press the next 46 s moves on to 中国, track 3.
        idle(46);
        assertEquals("Banana", text(v, R.id.tv_id3));
        touch(host, v, R.id.btn_repeat);
        idle(46);
        assertEquals("中国", text(v, R.id.tv_id3));
        assertEquals("3", text(v, R.id.tv_track_now));

        // Shuffle: next goes through every song once in a dealt order, previous goes back along it.
        click(host, v, R.id.btn_shuffle);
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_shuffle)).isChecked());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            order.add(text(v, R.id.tv_id3));
            click(host, v, R.id.btn_next);
        }
        order.add(text(v, R.id.tv_id3));
        // Four readings over three presses: the first equals the fourth because the order wraps,
        // and the first three are all different.
        assertEquals(order.get(0), order.get(3));
        assertEquals(3, new HashSet<>(order).size());
        for (int i = 2; i >= 0; i--) {
            click(host, v, R.id.btn_prev);
            assertEquals(order.get(i), text(v, R.id.tv_id3));
        }

        // The last song, shuffle and repeat are remembered: after a restart, play starts it.
        String last = text(v, R.id.tv_id3);
        host.stop();
        host = AppHost.start();
        v = page(host);
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_shuffle)).isChecked());
        // After the restart no song is picked, so play must load the remembered one; the shuffle
        // toggle comes back checked.
        click(host, v, R.id.btn_play_pause);
        host.run(1000);
        assertEquals(last, text(v, R.id.tv_id3));
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked());
    }

    @Test
    public void unloopedShuffleGoesOnToTheEndOfItsOrder() throws Exception {
        songs();
        host = AppHost.start();
        View v = page(host);
        ToggleButton play = (ToggleButton) v.findViewById(R.id.btn_play_pause);
        // Playback starts from 中国 (row 2) before shuffle is turned on. Each idle(61) is longer
        // than the longest song (60 s), so each one ends the current song. Play stays on after the
        // first two ends and is off after the third, and the song left showing is 中国, where the
        // order began.
        row(v, R.id.recyclerview_audio_play, 2).performClick();
        host.run(100);
        click(host, v, R.id.btn_shuffle);
        // Songs that end go on through the order, past the first of the list, and the order's
        // end loads its first song without playing it.
        Set<String> heard = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            heard.add(text(v, R.id.tv_id3));
            idle(61);
            assertEquals(i < 2, play.isChecked());
        }
        assertEquals(3, heard.size());
        assertEquals("中国", text(v, R.id.tv_id3));
    }

    @Test
    public void songTheExtractorCannotReadStillPlays() throws Exception {
        songs();
        // After reset the extractor shadow has no data to return, yet a tap must still play the
        // song and show its name.
        ShadowMediaExtractor.reset();
        host = AppHost.start();
        View v = page(host);
        row(v, R.id.recyclerview_audio_play, 1).performClick();
        host.run(1000);
        assertEquals("Banana", text(v, R.id.tv_id3));
        assertTrue(((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked());
    }

    @Test
    public void noSongsPlayAndShuffledStepsDoNothing() throws Exception {
        // The folder is empty: play does not start, the shuffled steps leave the total at "0", and
        // none of the clicks throws.
        System.setProperty(PhoneMedia.SETTING, tmp.newFolder("none").getPath());
        PhoneMedia.install();
        host = AppHost.start();
        View v = page(host);
        click(host, v, R.id.btn_play_pause);
        host.run(1000);
        assertFalse(((ToggleButton) v.findViewById(R.id.btn_play_pause)).isChecked());
        click(host, v, R.id.btn_shuffle);
        click(host, v, R.id.btn_next);
        click(host, v, R.id.btn_prev);
        host.run(500);
        assertEquals("0", text(v, R.id.tv_track_all));
    }

    @Test
    public void followsSourceAndAudioLink() throws Exception {
        songs();
        // Only this test needs a DSP, so it installs its own after the songs are written.
        FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
        host = AppHost.start(dsp);
        View v = page(host);
        ToggleButton play = (ToggleButton) v.findViewById(R.id.btn_play_pause);
        row(v, R.id.recyclerview_audio_play, 0).performClick();
        host.run(1000);
        assertTrue(play.isChecked());

        // Picking USB on the music page switches the DSP and pauses the phone.
        PlaylistFragment phone = host.fragment(MusicPlayerFragment.class).audioFragment;
        click(host, v, R.id.tv_input_3);
        // Input 7 is the USB source: the DSP must switch, the phone player must stop, and the USB
        // tile must be selected.
        host.until(() -> dsp.slot(FakeDsp.INPUT) == 7 && !phone.playing && v.findViewById(R.id.tv_input_3).isSelected(), 10000);
        assertEquals(7, dsp.slot(FakeDsp.INPUT));
        assertFalse(phone.playing);
        assertTrue(v.findViewById(R.id.tv_input_3).isSelected());
        // The volume row shows for the USB player only.
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_vol).getVisibility());

        // Back to BT audio: the audio link comes up and the song goes on.
        click(host, v, R.id.tv_input_1);
        // Input 2 is BT audio: the wait covers the slot, the audio link and resumed play, and the
        // time changing after 1.5 s shows the song is running.
        host.until(() -> dsp.slot(FakeDsp.INPUT) == 2 && dsp.isAudioConnected() && play.isChecked(), 10000);
        assertEquals(2, dsp.slot(FakeDsp.INPUT));
        assertTrue(dsp.isAudioConnected());
        assertTrue(play.isChecked());
        assertEquals(View.GONE, v.findViewById(R.id.layout_vol).getVisibility());
        String time = text(v, R.id.tv_time_sec);
        host.run(1500);
        assertNotEquals(time, text(v, R.id.tv_time_sec));

        // The audio link drops: the phone pauses.
        dsp.setPresent(false);
        host.until(() -> !play.isChecked(), 10000);
        assertFalse(play.isChecked());
    }
}
