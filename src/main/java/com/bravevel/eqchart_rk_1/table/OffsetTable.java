/*
 * Holds fixed int offset tables: rowSteps has ten values, tickOffsets fifteen and timeSteps
 * thirty-one, each in ascending order. Callers share these arrays and must not modify them.
 */
package com.bravevel.eqchart_rk_1.table;

public final class OffsetTable {
    public static final int[] linkChannels = { 0, 1, 2, 3 };
    public static final int[] inputCodes = { 2, 3, 7 };
    public static final int[] rowSteps = { 24, 62, 96, 132, 168, 204, 240, 276, 312, 348 };
    public static final int[] tickOffsets = { 20, 43, 92, 128, 153, 176, 189, 212, 236, 260, 284, 296, 308, 331, 344 };
    public static final int[] timeSteps = { 1, 13, 26, 37, 49, 61, 73, 85, 96, 109, 121, 132, 144, 157, 168, 180, 193, 204, 216, 229, 240, 252, 264, 276, 288, 300, 312, 324, 335, 348, 360 };
}
