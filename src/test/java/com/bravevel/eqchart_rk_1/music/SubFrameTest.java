/*
 * Feeds hand-built USB-player sub-frames through a FakeDsp into the activity's BTService and
 * checks what it parses. The ID3 part checks text decoding in both 8-bit and UTF-16, a sub-frame
 * split across two frames, and a sub-frame dropped for its checksum. The list part resets the
 * folder tree and then checks folder and track entries, their commands, and the end-of-folder
 * flag. The text helper builds payloads, and UsbStick wraps and sends them.
 */
package com.bravevel.eqchart_rk_1.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravevel.eqchart_rk_1.host.AppHost;
import com.bravevel.eqchart_rk_1.host.FakeDsp;
import com.bravevel.eqchart_rk_1.host.UsbStick;
import com.bravevel.eqchart_rk_1.service.BTService;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The USB player's list and ID3 sub-frames as BTService takes them from 0x71 0x82 frames. */
@RunWith(RobolectricTestRunner.class)
public class SubFrameTest {
    private final FakeDsp dsp = FakeDsp.install(FakeDsp.DEFAULT_ADDRESS, FakeDsp.DEFAULT_NAME);
    private AppHost host;

    @After
    public void stop() {
        // The null check covers a test that fails before host is assigned.
        if (host != null) host.stop();
    }

    /**
     * Encodes s as one byte per character (ISO-8859-1) or two bytes, low byte first (UTF-16LE),
     * then appends zeros zero bytes. For example, "Sub" with 1 zero is 4 bytes, and "Tr 1" wide
     * with 2 zeros is 10 bytes.
     */
    private static byte[] text(String s, boolean wide, int zeros) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(s.getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1));
        out.write(new byte[zeros], 0, zeros);
        return out.toByteArray();
    }

    @Test
    public void parsesListAndId3SubFrames() {
        host = AppHost.start(dsp);
        // btService is a field of the activity and is read by reflection.
        BTService bt = ReflectionHelpers.getField(host.activity, "btService");

        // ID3: an 8-bit folder name split over two frames; a UTF-16 title whose 00 00 is dropped.
        byte[] folder = UsbStick.subFrame(0x00, 0x00, 0x105, text("Café", false, 0));
        // Sending bytes 0 to 7 and then the rest makes the service join one sub-frame that spans
        // two frames.
        UsbStick.sendSubFrames(dsp, folder, 0, 7);
        UsbStick.sendSubFrames(dsp, folder, 7, folder.length);
        byte[] title = UsbStick.subFrame(0x00, 0x81, 0x106, text("Ünï 中", true, 2));
        UsbStick.sendSubFrames(dsp, title, 0, title.length);
        assertEquals("Café", bt.curFolder.getText());
        assertEquals("Ünï 中", bt.curTrack.getText());
        // A bad checksum drops the sub-frame.
        byte[] bad = UsbStick.subFrame(0x00, 0x81, 0x107, text("Bad", true, 0));
        bad[bad.length - 1]++;
        UsbStick.sendSubFrames(dsp, bad, 0, bad.length);
        // The track still shows the earlier title, so the corrupted sub-frame was not applied.
        assertEquals("Ünï 中", bt.curTrack.getText());

        // List: two entries of ROOT in one frame (8-bit folder, UTF-16 track, each with its
        // terminator), then the end-of-folder sub-frame.
        bt.resetFolderTree();
        // After resetFolderTree, folders.get(0) is the root, so the first listed folder lands at
        // index 1.
        host.run(200);
        byte[] a = UsbStick.subFrame(0x01, 0x00, 0x201, text("Sub", false, 1));
        byte[] b = UsbStick.subFrame(0x01, 0x81, 0x202, text("Tr 1", true, 2));
        // Concatenating the two sub-frames makes both arrive in a single send.
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        UsbStick.sendSubFrames(dsp, both, 0, both.length);
        assertEquals("Sub", bt.folders.get(1).getText());
        assertEquals(0x201, bt.folders.get(1).getCommand());
        assertEquals("Tr 1", bt.tracks.get(0).getText());
        assertEquals(0x202, bt.tracks.get(0).getCommand());
        assertEquals(0, bt.tracks.get(0).getLength());
        // The root is marked listed after its entries arrive, but its F flag turns on only with
        // the end sub-frame.
        assertTrue(bt.folders.get(0).isListed());
        assertFalse(bt.folders.get(0).isFlagF());
        byte[] end = UsbStick.subFrame(0x02, 0, 0, new byte[0]);
        UsbStick.sendSubFrames(dsp, end, 0, end.length);
        assertTrue(bt.folders.get(0).isFlagF());
    }
}
