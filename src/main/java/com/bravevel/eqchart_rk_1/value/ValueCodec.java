package com.bravevel.eqchart_rk_1.value;

/**
 * Converts between what the pages show and the unsigned 16-bit words the DSP keeps in its slots,
 * and holds the tables the EQ page steps through.
 */
public final class ValueCodec {
    /**
     * Band frequencies in Hz on a 1/36-octave scale: index 1 is 20 Hz, index 360 about 20 kHz,
     * and the ends (index 0 and the last) sit one step outside that range.
     */
    public static final double[] frequencies = new double[362];
    /**
     * Filter cutoffs. Index 0 is shown as OFF for the high-pass and the last index as OFF for the
     * low-pass.
     */
    public static final double[] filterFrequencies = frequencies;
    public static final double[] qValues = {
            0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.2, 1.4, 1.6, 1.8, 2.0, 2.3, 2.6, 3.0, 3.4,
            3.8, 4.3, 5.0, 5.7, 6.5, 7.5, 8.5, 10.0, 12.0, 14.0, 16.0, 18.0, 20.0
    };
    /**
     * Factor between the Q control value and the Q slot: sent values are divided by it, read
     * values multiplied.
     */
    public static double qScale = 1.0;
    /**
     * Filter codes are stored per type (R.array.filter_type), each type a row of the nine slopes
     * of R.array.filter_rate; a row starts at typeOffsets[type].
     */
    public static final int[] typeOffsets = { 0, 9, 18 };
    public static final int[] lowFilterCodes = new int[27];
    public static final int[] highFilterCodes = new int[27];
    /**
     * Limiter release time in ms, one per item of R.array.limiter_releasetime.
     */
    public static final int[] releaseTimeCodes = { 10, 50, 100, 500, 1000 };
    /**
     * Noise-gate steps: 0 is off, then the gate threshold in dB below full scale.
     */
    public static final int[] levels = { 0, 90, 85, 80, 75, 70, 65, 60 };

    private static final int FLAG_BIT = 0x100;
    private static final int GAIN_MASK = 0xff;

    static {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = indexToFrequency(i);
        }
        // The high-pass codes carry bit 7 so the two filter slots never share a code.
        for (int type = 0; type < typeOffsets.length; type++) {
            for (int rate = 0; rate < 9; rate++) {
                lowFilterCodes[typeOffsets[type] + rate] = (type << 4) | (rate + 1);
                highFilterCodes[typeOffsets[type] + rate] = 0x80 | (type << 4) | (rate + 1);
            }
        }
    }

    /**
     * Fractional index on the frequency scale to Hz. The table and slotToFrequency both use it,
     * so a slot made from a table entry decodes to that very entry.
     */
    private static double indexToFrequency(double index) {
        return 20.0 * StrictMath.pow(2.0, (index - 1.0) / 36.0);
    }

    /**
     * A frequency slot counts hundredths of a table step (1/3600 octave), 0 at index 0.
     */
    public static int encodeFrequency(double hz) {
        double index = StrictMath.log(hz / 20.0) / StrictMath.log(2.0) * 36.0 + 1.0;
        long slot = Math.round(index * 100.0);
        if (slot < 0) slot = 0;
        if (slot > 0xffff) slot = 0xffff;
        return (int) slot;
    }

    public static double slotToFrequency(int slot) {
        return indexToFrequency(slot / 100.0);
    }

    /**
     * EQ gain slot: tenths of a dB above -20 dB, so 200 is 0 dB.
     */
    public static int gainToSlot(double dB) {
        return (int) Math.round(dB * 10.0 + 200.0);
    }

    public static double slotToDecibel(int slot) {
        return (slot - 200) / 10.0;
    }

    /**
     * Q slot: hundredths of Q.
     */
    public static int qToSlot(double q) {
        return (int) Math.round(q * 100.0);
    }

    public static double slotToQ(int slot) {
        return slot / 100.0;
    }

    /**
     * Index of the qValues entry nearest to q.
     */
    public static int qToIndex(double q) {
        int best = 0;
        for (int i = 1; i < qValues.length; i++) {
            if (Math.abs(qValues[i] - q) < Math.abs(qValues[best] - q)) best = i;
        }
        return best;
    }

    /**
     * Limiter time slot: tenths of a ms.
     */
    public static double slotToMilliseconds(int slot) {
        return slot / 10.0;
    }

    /**
     * Output gain word: the gain in the low byte and one flag bit above it (mute on the main
     * rows, phase invert on the general page).
     */
    public static int encodeGain(boolean flag, int gain) {
        return (flag ? FLAG_BIT : 0) | (gain & GAIN_MASK);
    }

    public static int decodeGain(int word) {
        return word & GAIN_MASK;
    }

    public static boolean decodeInvert(int word) {
        return (word & FLAG_BIT) != 0;
    }

    public static int encodeMute(boolean muted) {
        return muted ? 1 : 0;
    }

    public static boolean decodeMute(int word) {
        return word != 0;
    }

    /**
     * Volume 0..100 to the 0..255 volume slot.
     */
    public static int volumeToSlot(int percent) {
        return (int) Math.round(percent * 255.0 / 100.0);
    }

    public static int slotToVolume(int code) {
        return (int) Math.round(code * 100.0 / 255.0);
    }

    /**
     * Index of a noise-gate code in levels, 0 when it is not one of them.
     */
    public static int toIndex(int code) {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == code) return i;
        }
        return 0;
    }
}
