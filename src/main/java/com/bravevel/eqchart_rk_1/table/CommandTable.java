/*
 * Holds fixed byte sequences: eleven three-byte commands and five codes spaced 16 apart. Every
 * caller shares these same arrays, and final fixes only the reference, so nothing may write into
 * them.
 */
package com.bravevel.eqchart_rk_1.table;

public final class CommandTable {
    public static final byte[] cmdPlay = { 0, 0, -96 };
    public static final byte[] cmdPause = { 0, 0, -95 };
    public static final byte[] cmdSetGain = { 0, 0, -93 };
    public static final byte[] cmdPrevious = { 0, 0, -92 };
    public static final byte[] cmdNext = { 0, 0, -90 };
    public static final byte[] cmdRepeat = { 0, 0, -86 };
    /**
     * cmdSetSwitch through cmdNextPage share their last two bytes and differ only in the first.
     */
    public static final byte[] cmdSetSwitch = { 0, 0, -48 };
    public static final byte[] cmdSetBoost = { 5, 0, -48 };
    public static final byte[] cmdReadId3 = { 4, 0, -48 };
    public static final byte[] cmdSetOut = { 6, 0, -48 };
    public static final byte[] cmdNextPage = { 7, 0, -48 };
    public static final byte[] trackFormCodes = { 16, 32, 48, 64, 80 };
}
