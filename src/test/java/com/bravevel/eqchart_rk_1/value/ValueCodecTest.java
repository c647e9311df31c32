/*
 * Checks that ValueCodec's encoders and decoders round-trip each value the UI can set. Each round
 * trip stays within 16 bits, and each decoded value has to map back to the same table step. It
 * also checks how the frequency, Q, level and filter-code tables line up with OffsetTable and with
 * the defaults FakeDsp and the app write. stripIndex repeats the fragment's frequency lookup, so
 * the frequency round trip is judged the way the UI would see it.
 */
package com.bravevel.eqchart_rk_1.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravevel.eqchart_rk_1.table.OffsetTable;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ValueCodecTest {

    /** EqSetupFragment's lookup: the first table index at or above the decoded frequency. */
    private static int stripIndex(double hz) {
        for (int i = 0; i < ValueCodec.frequencies.length; i++) {
            if (hz <= ValueCodec.frequencies[i]) return i;
        }
        return -1;
    }

    @Test
    public void eqGainFieldSurvivesSlotAndBack() {
        // The strip's field is dB*10+200; it is encoded to a slot and rebuilt with a cast.
        for (int field = 0; field <= 400; field++) {
            // field 0..400 spans -20.0..+20.0 dB; for example, field 215 is 1.5 dB.
            int slot = ValueCodec.gainToSlot((field - 200.0) / 10.0);
            assertTrue(slot >= 0 && slot <= 0xffff);
            // The cast truncates, so a decode that lands just below the step fails: 1.4999 dB
            // gives 214, not 215.
            assertEquals(field, (int) (ValueCodec.slotToDecibel(slot) * 10.0 + 200.0));
        }
        // This is the flat gain FakeDsp's factory state writes for every EQ band.
        assertEquals(200, ValueCodec.gainToSlot(0.0));
    }

    @Test
    public void everyFrequencyStepIsFoundAgainFromItsSlot() {
        for (int k = 0; k < ValueCodec.frequencies.length; k++) {
            int slot = ValueCodec.encodeFrequency(ValueCodec.frequencies[k]);
            assertTrue(slot >= 0 && slot <= 0xffff);
            assertEquals(k, stripIndex(ValueCodec.slotToFrequency(slot)));
        }
    }

    @Test
    public void frequencyTableFollowsTheOffsetTables() {
        assertEquals(20.0, ValueCodec.frequencies[1], 1e-9);
        double[] thirdOctaves = { 20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500,
                630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000 };
        for (int i = 0; i < thirdOctaves.length; i++) {
            // timeSteps gives each third-octave band's index in the frequency table. The 3 %
            // tolerance allows, for example, 31.5 ± 0.945 Hz.
            double f = ValueCodec.frequencies[OffsetTable.timeSteps[i]];
            assertEquals(thirdOctaves[i], f, thirdOctaves[i] * 0.03);
        }
        // The filters' OFF ends lie outside 20 Hz..20 kHz, the defaults MainActivity writes inside.
        double[] f = ValueCodec.filterFrequencies;
        assertTrue(f[0] < 20.0 && f[1] >= 20.0 && f[f.length - 2] <= 20100.0 && f[f.length - 1] > 20100.0);
    }

    @Test
    public void qStepsSurviveSlotAndBackAndHoldTheResetDefault() {
        for (int k = 0; k < ValueCodec.qValues.length; k++) {
            int slot = ValueCodec.qToSlot(ValueCodec.qValues[k]);
            assertEquals(k, ValueCodec.qToIndex(ValueCodec.slotToQ(slot)));
        }
        // The float 5.7f is not exactly 5.7, yet the round trip must land on the table entry equal
        // to 5.7.
        int reset = ValueCodec.qToSlot(5.7f);
        assertEquals(5.7, ValueCodec.qValues[ValueCodec.qToIndex(ValueCodec.slotToQ(reset))], 1e-9);
    }

    @Test
    public void outputGainWordKeepsGainAndFlagApart() {
        for (int g = 0; g <= 100; g++) {
            for (boolean flag : new boolean[] { false, true }) {
                // Gain 0..100 and the flag share one 16-bit word, and each decoder recovers only
                // its own part.
                int word = ValueCodec.encodeGain(flag, g);
                assertTrue(word >= 0 && word <= 0xffff);
                assertEquals(g, ValueCodec.decodeGain(word));
                assertEquals(flag, ValueCodec.decodeInvert(word));
                // DelayFragment decodes an already decoded gain once more.
                assertEquals(g, ValueCodec.decodeGain(ValueCodec.decodeGain(word)));
            }
        }
        assertTrue(ValueCodec.decodeMute(ValueCodec.encodeMute(true)));
        assertEquals(false, ValueCodec.decodeMute(ValueCodec.encodeMute(false)));
    }

    @Test
    public void volumeAndNoiseGateLookups() {
        for (int p = 0; p <= 100; p++) {
            assertEquals(p, ValueCodec.slotToVolume(ValueCodec.volumeToSlot(p)));
        }
        for (int i = 0; i < ValueCodec.levels.length; i++) {
            // Each entry found at its own index also proves the entries are distinct.
            assertEquals(i, ValueCodec.toIndex(ValueCodec.levels[i]));
        }
        // An unlisted value, such as 12345, falls back to index 0.
        assertEquals(0, ValueCodec.toIndex(12345));
    }

    @Test
    public void filterCodesAreOneRowOfNineSlopesPerType() {
        for (int[] codes : new int[][] { ValueCodec.lowFilterCodes, ValueCodec.highFilterCodes }) {
            // 27 = 3 types × 9 slopes, and every code within one array is distinct.
            assertEquals(27, codes.length);
            Set<Integer> seen = new HashSet<Integer>();
            for (int c : codes) seen.add(c);
            assertEquals(27, seen.size());
        }
        // Types 1 and 2 start their rows at 9 and 18.
        assertEquals(9, ValueCodec.typeOffsets[1]);
        assertEquals(18, ValueCodec.typeOffsets[2]);
    }
}
