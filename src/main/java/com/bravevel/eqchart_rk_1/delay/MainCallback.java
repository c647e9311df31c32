package com.bravevel.eqchart_rk_1.delay;

/**
 * MainFragment에서 이벤트 발생시 콜백을 통해 요청하는 인터페이스.
 */
public interface MainCallback {
	/**
	 * Input 선택.
	 * @param inputCode 선택된 Input의 인덱스.
	 */
	public void onInputSelected(int inputCode);

	/**
	 * DSP 모드 선택.
	 * @param selectedMode 1~8 사이의 값.
	 */
	public void onDspModeSelected(int selectedMode);

	/**
	 * 다른 Page 선택.
	 * @param selectedPage 0~4 사이의 값.
	 */
	public void onPageSelected(int selectedPage);

	/**
	 * 고급설정 버튼 클릭.
	 * @param show 비밀번호 다이얼로그에서 비밀번호를 확인 여부. 
	 */
	public void onAdvancedToggled(boolean show);

	/**
	 * Gain값 등 각종 파라미터를 변경한다.
	 * @param id 파라미터 식별자
	 * @param value 파라미터 값
	 */
	public void onParamChanged(int id, int value);
}
