package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.view.ProgressBarView;

import pro.usura.usuraknob.KnobListener;
import pro.usura.usuraknob.KnobView;

/**
 * MainFragment에 놓이는 볼륨 Knob Fragment.
 * 볼륨 값을 조작한다.
 */
public final class VolumeFragment extends android.support.v4.app.Fragment {
	/**
	 * Called on every knob turn with the new value 0..max, and never null-checked there, so it
	 * must be set before the knob can move. f() clears it.
	 */
	public LevelListener listener;

	/**
	 * 볼륨 Knob
	 */
	private KnobView knob;

	/**
	 * 볼륨 숫자 표시
	 */
	private TextView valueText;

	/**
	 * 볼륨을 표시하는 progress bar view
	 */
	private ProgressBarView progressBar;

	/**
	 * 볼륨 값(0~60)
	 */
	private int value = 0;
	/**
	 * 최대값
	 */
	private int max = 60;

	/**
	 * knob 각도 최소값
	 */
	private float minAngle;
	/**
	 * knob 각도 최대값
	 */
	private float maxAngle;
	/**
	 * 현재 knob 위치 각도
	 */
	private float currentAngle;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_knob, container, false);

		// view setting
		this.valueText = (TextView) layout.findViewById(R.id.tv_knob_value);

		this.knob = (KnobView) layout.findViewById(R.id.knob);
		this.knob.setListener(this.knobListener);

		this.progressBar = (ProgressBarView) layout.findViewById(R.id.progressbar_view);
		this.progressBar.setMax(this.max);
		this.progressBar.setProgress(this.value);

		// current volume/angle
		this.minAngle = this.knob.getMinAngle();
		// The angle range must be read before progressToAngle runs, or both bounds are 0 and every
		// value maps to angle 0.
		this.maxAngle = this.knob.getMaxAngle();
		this.currentAngle = this.progressToAngle(this.value);
		this.knob.setCurrentAngle(this.currentAngle);

		this.valueText.setText(String.format("%d", this.value));

		return layout;
	}

	/**
	 * progress bar view 값을 knob 각도로 변환한다.
	 * 
	 * @param progress
	 *            progress bar view 값(0~max)
	 * @return knob 각도
	 */
	private float progressToAngle(int progress) {
		// The float cast avoids integer division. With minAngle 0 and maxAngle 300, progress 30 of
		// 60 gives 150.
		return (float) progress / this.max * (this.maxAngle - this.minAngle) + this.minAngle;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Knob 롤링에 대해 콜백하는 리스너
	 */
	private KnobListener knobListener = new KnobListener() {
		// This is the inverse of progressToAngle. The int cast truncates, so max is reached only
		// at exactly maxAngle.
		@Override
		public final void onAngleChanged(float angle) {
			// value 갱신
			VolumeFragment.this.value = (int) ((angle - VolumeFragment.this.minAngle)
					/ (VolumeFragment.this.maxAngle - VolumeFragment.this.minAngle) * VolumeFragment.this.max);
			// progress bar 값 갱신
			VolumeFragment.this.progressBar.setProgress(VolumeFragment.this.value);
			// knob 숫자 갱신
			VolumeFragment.this.valueText.setText(String.format("%d", VolumeFragment.this.value));
			// Only knob turns notify the listener. setValue does not, so pushing a stored value
			// into the knob sends nothing back.
			VolumeFragment.this.listener.onValueChanged(VolumeFragment.this.value);
		}
	};

	/**
	 * value를 Knob에 표시한다. currentAngle를 설정한다.
	 * 
	 * @param value
	 */
	public final void setValue(int value) {
		// progress bar 값 갱신
		this.value = value;
		this.progressBar.setProgress(this.value);
		// knob 숫자 갱신
		this.valueText.setText(String.format("%d", value));
		// currentAngle 갱신: 각도로 변환
		this.currentAngle = this.progressToAngle(this.value);
		// knob currentAngle 갱신
		this.knob.setCurrentAngle(this.currentAngle);
		// 캔버스 다시 그리기
		this.knob.invalidate();
	}

	@Override
	public final void onDetach() {
		// Drops the reference to the parent's listener so it is not held after detach.
		this.listener = null;
		super.onDetach();
	}
}
