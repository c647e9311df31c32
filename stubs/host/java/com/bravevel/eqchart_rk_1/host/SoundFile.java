// Part of the phone-media and USB-stick stand-ins (compiled with the tests and the start only):
// what a sound file says about itself. Title and artist come from the file name ("Artist - Title"
// or just "Title"); the length from the file: WAV from its header, MP3 from the first frame's
// bit rate (constant bit rate). Other files have no known length and are left out.
package com.bravevel.eqchart_rk_1.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class SoundFile {
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    final File file;
    final String title, artist, extension;
    final int durationMs;

    SoundFile(File file) {
        this.file = file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        String base = dot < 0 ? name : name.substring(0, dot);
        int dash = base.indexOf(" - ");
        artist = dash < 0 ? "<unknown>" : base.substring(0, dash).trim();
        title = dash < 0 ? base : base.substring(dash + 3).trim();
        int ms = 0;
        try {
            ms = readDuration(file);
        } catch (IOException e) {
            ms = 0;
        }
        durationMs = ms;
    }

    boolean playable() {
        return durationMs > 0;
    }

    private static int readDuration(File file) throws IOException {
        byte[] b = new byte[(int) Math.min(file.length(), 65536)];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        if (b.length >= 12 && ascii(b, 0, "RIFF") && ascii(b, 8, "WAVE")) {
            long byteRate = 0;
            for (int p = 12; p + 8 <= b.length; ) {
                long size = le32(b, p + 4);
                if (ascii(b, p, "fmt ") && p + 20 <= b.length) byteRate = le32(b, p + 16);
                if (ascii(b, p, "data")) return byteRate > 0 ? (int) (size * 1000 / byteRate) : 0;
                p += 8 + (int) size + (int) (size & 1);
            }
            return 0;
        }
        int p = 0;
        if (b.length >= 10 && ascii(b, 0, "ID3")) {
            p = 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
        }
        for (; p + 4 <= b.length; p++) {
            if ((b[p] & 0xFF) == 0xFF && (b[p + 1] & 0xE6) == 0xE2) {   // frame sync, layer III
                int index = (b[p + 2] & 0xF0) >> 4;
                if (index == 0 || index == 15) continue;
                int kbps = (b[p + 1] & 0x08) != 0 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
                return (int) ((file.length() - p) * 8 / kbps);
            }
        }
        return 0;
    }

    private static boolean ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (at + i >= b.length || b[at + i] != s.charAt(i)) return false;
        }
        return true;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
