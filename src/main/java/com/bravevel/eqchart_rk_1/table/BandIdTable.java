/*
 * Holds fixed integer ids as shared tables that callers must treat as read-only, because final
 * fixes only the array reference. Most arrays hold eight entries, so one index picks the matching
 * slot in each; gainRowIds holds four, mixerInIds 32, and mixerBtIds and mixerAuxIds 16 each.
 */
package com.bravevel.eqchart_rk_1.table;

public final class BandIdTable {
    public static final int[] sliderRowIds = { 13, 14, 15, 16, 17, 18, 19, 20 };
    public static final int[] gainRowIds = { 31, 32, 33, 34 };
    public static final int[] channelGainIds = { 27, 28, 29, 30, 31, 32, 33, 34 };
    public static final int[] channelMuteIds = { 3, 4, 5, 6, 7, 8, 9, 10 };
    public static final int[] channelDelayIds = { 74, 75, 76, 77, 78, 79, 80, 81 };
    /**
     * Each band array holds eight ids spaced 136 apart, e.g. 147, 283, 419, so the same index
     * lines up across type to highFilterMode.
     */
    public static final int[] type = { 147, 283, 419, 555, 691, 827, 963, 1099 };
    public static final int[] frequency = { 148, 284, 420, 556, 692, 828, 964, 1100 };
    public static final int[] gain = { 149, 285, 421, 557, 693, 829, 965, 1101 };
    public static final int[] q = { 150, 286, 422, 558, 694, 830, 966, 1102 };
    /**
     * Within one slot the filter and band ids sit in a single block; slot 0, for example, uses
     * 139, 140, 143, 144 and 147 to 150.
     */
    public static final int[] lowFilterFreq = { 144, 280, 416, 552, 688, 824, 960, 1096 };
    public static final int[] lowFilterMode = { 143, 279, 415, 551, 687, 823, 959, 1095 };
    public static final int[] highFilterFreq = { 140, 276, 412, 548, 684, 820, 956, 1092 };
    public static final int[] highFilterMode = { 139, 275, 411, 547, 683, 819, 955, 1091 };
    public static final int[] limiterThreshold = { 87, 94, 101, 108, 115, 122, 129, 136 };
    /**
     * The limiter arrays step by 7 and interleave, so slot 0 is attack 85, release 86 and
     * threshold 87, and slot 1 is 92, 93 and 94.
     */
    public static final int[] limiterAttack = { 85, 92, 99, 106, 113, 120, 127, 134 };
    public static final int[] limiterRelease = { 86, 93, 100, 107, 114, 121, 128, 135 };
    /**
     * Laid out as eight rows of four consecutive ids, each row starting 8 past the one before it,
     * e.g. 1227 then 1235.
     */
    public static final int[] mixerInIds =
    { 
    1227, 1228, 1229, 1230, 
    1235, 1236, 1237, 1238, 
    1243, 1244, 1245, 1246, 
    1251, 1252, 1253, 1254, 
    1259, 1260, 1261, 1262, 
    1267, 1268, 1269, 1270, 
    1275, 1276, 1277, 1278, 
    1283, 1284, 1285, 1286 
    };
    /**
     * Pairs of consecutive ids, with pairs 8 apart, e.g. 1361, 1362 then 1369, 1370.
     */
    public static final int[] mixerBtIds =
    { 
    1361, 1362, 1369, 1370,
    1377, 1378, 1385, 1386,
    1393, 1394, 1401, 1402,
    1409, 1410, 1417, 1418
    };
    public static final int[] mixerAuxIds =
    { 
    1483, 1484, 1491, 1492,
    1499, 1500, 1507, 1508,
    1531, 1532, 1539, 1540,
    1515, 1516, 1523, 1524
    };
    public static final int[] eqEnable = { 66, 67, 68, 69, 70, 71, 72, 73 };
}
