package com.bravevel.eqchart_rk_1.delay;

/**
 * Receives the whole slot value from MixerFragment: bit 0 is enable and the level is in steps of
 * 256.
 */
public interface ParamListener {
	/**
	 * 파라미터 값 변경을 알린다.
	 * 
	 * @param id
	 *            수정된 파라미터의 id
	 * @param value
	 *            수정된 파라미터의 결과 값
	 */
	void setParam(int id, int value);
}
