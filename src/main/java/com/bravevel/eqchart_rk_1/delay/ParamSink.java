/*
 * Callback taking each parameter write as a word index and encoded value.
 */
package com.bravevel.eqchart_rk_1.delay;

public interface ParamSink {
    void setParam(int index, int value);
}
