package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;

/**
 * 믹서 설정 Fragment.
 */
public final class MixerFragment extends android.support.v4.app.Fragment {
	// sub layout 참조
	private LinearLayout inputAllLayout;
	private LinearLayout outputAllLayout;

	// sub layout이 비표시 될때
	private TextView messageText;

	private RadioButton[] outputRadios;
	/**
	 * Eight radios exist, but 6 and 7 are hidden in the view setup, so users pick outputs 0..5.
	 */
	private static final int[] mixerOutIds = new int[] {
		R.id.rd_mixer_out1,
		R.id.rd_mixer_out2,
		R.id.rd_mixer_out3,
		R.id.rd_mixer_out4,
		R.id.rd_mixer_out5,
		R.id.rd_mixer_out6,
		R.id.rd_mixer_out7,
		R.id.rd_mixer_out8
	};
	private LinearLayout[] inputLayouts;
	/**
	 * Only the first four ids are looked up in the view setup.
	 */
	private static final int[] mixerInIds = new int[] {
		R.id.layout_mixer_in1,
		R.id.layout_mixer_in2,
		R.id.layout_mixer_in3,
		R.id.layout_mixer_in4,
		R.id.layout_mixer_in5,
		R.id.layout_mixer_in6
	};
	private LinearLayout[] inputLabelLayouts;
	private ImageView[] inputIcons;
	private TextView[] inputLabels;
	private TextView[] inputValueTexts;
	private SeekBar[] inputSeekBars;

	public ParamListener paramListener;

	/**
	 * BTService
	 */
	public BTService btService;

	/**
	 * Mode 1 uses two AUX inputs from mixerAuxIds. Mode 3 uses four inputs from mixerInIds. Every
	 * other mode uses two BT inputs from mixerBtIds.
	 */
	private int mixMode;

	private int selectedOutput = 0;

	/**
	 * Handles both the output radios and the input enable toggles. The input check uses the mode
	 * read after any output change.
	 */
	private View.OnClickListener radioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// OUT 라디오버튼
			for (int i = 0; i < MixerFragment.this.outputRadios.length; i++) {
				if (v == MixerFragment.this.outputRadios[i]) {
					// 페이지 첨자 보관
					MixerFragment.this.selectedOutput = i;
					// 라디오버튼 상태변경
					MixerFragment.this.updateOutputRadios();
					// 각 입력 상태 갱신
					MixerFragment.this.refreshInputs();
				}
			}

			int inputNum = 0;
			// 모드 3일 때만 입력 4개
			if (MixerFragment.this.mixMode == 3) {
				inputNum = 4;
			} else {
				inputNum = 2;
			}

			// IN 위치 버튼
			for (int i=0; i < inputNum; i++) {
				// 클릭된 입력 항목을 찾아서 enable 설정을 반전시킨다.
				if (v == MixerFragment.this.inputLabelLayouts[i] || v == MixerFragment.this.inputLabels[i] || v == MixerFragment.this.inputIcons[i]) {
					// id 결정
					int id = 0;
					switch (MixerFragment.this.mixMode) {
					case 1:
						// Slot index is input + output * inputNum. In mode 3, output 2 input 1 is
						// mixerInIds[9]; in mode 1 it is mixerAuxIds[5].
						id = BandIdTable.mixerAuxIds[i + MixerFragment.this.selectedOutput * inputNum];
						break;
					case 3:
						id = BandIdTable.mixerInIds[i + MixerFragment.this.selectedOutput * inputNum];
						break;
					default:
						id = BandIdTable.mixerBtIds[i + MixerFragment.this.selectedOutput * inputNum];
						break;
					}
					int value;

					/**
					 * 현재 값을 받는다.
					 */
					int oldValue = MixerFragment.this.btService.getSlotValue(id);
					// 상태를 반전
					if (MixerFragment.this.inputLabelLayouts[i].isSelected()) {
						// Bit 0 is the enable flag, and only that bit changes. The toggle follows
						// the view's selected state, not the stored bit.
						value = oldValue & ~1;
						MixerFragment.this.inputLabelLayouts[i].setSelected(false);
					} else {
						value = oldValue | 0x01;
						MixerFragment.this.inputLabelLayouts[i].setSelected(true);
					}
					// paramListener must be set by the owner; it is cleared in f().
					MixerFragment.this.paramListener.setParam(id, value);
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// refreshInputs calls setProgress, which arrives here with fromUser false. This check
			// keeps restored values from being written back.
			if (fromUser) {
				int inputNum = 0;
				// 모드 3일 때만 입력 4개
				if (MixerFragment.this.mixMode == 3) {
					inputNum = 4;
				} else {
					inputNum = 2;
				}

				for (int i = 0; i < inputNum; i++) {
					// 변경된 seekbar를 찾는다.
					if (seekBar == MixerFragment.this.inputSeekBars[i]) {
						// id 결정
						int id = 0;
						switch (MixerFragment.this.mixMode) {
						case 1:
							id = BandIdTable.mixerAuxIds[i + MixerFragment.this.selectedOutput * inputNum];
							break;
						case 3:
							id = BandIdTable.mixerInIds[i + MixerFragment.this.selectedOutput * inputNum];
							break;
						default:
							id = BandIdTable.mixerBtIds[i + MixerFragment.this.selectedOutput * inputNum];
							break;
						}

						// 하위 bit(enable)값을 유지한다.
						int value = MixerFragment.this.btService.getSlotValue(id);
						if ((value & 0x01) > 0) {
							// The level sits in steps of 256 above the enable bit. Enabled
							// progress 75 sends 1 + 75 * 256 = 19201. Bits 1..7 of the old value
							// are not kept.
							value = 1 + progress * 256;
						} else {
							value = progress * 256;
						}
						MixerFragment.this.paramListener.setParam(id, value);

						MixerFragment.this.inputValueTexts[i].setText(String.format("%d", progress));
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * 입력선 선택상태와 값을 갱신시켜 준다.
	 */
	private void refreshInputs() {
		// Sets labels and visibility for the mode, then loads enable and level for each shown
		// input from btService.
		int inputNum = 0;
		switch (this.mixMode) {
		case 1:
			// 2개 탭만 보이라
			inputNum = 2;
			// 첫번째 탭
			this.inputLabels[0].setText(getResources().getString(R.string.mixer_aux_l));
			// 두번째 탭
			this.inputLabels[1].setText(getResources().getString(R.string.mixer_aux_r));
			// 4개 항목중 처음 2개만 보이라.
			this.inputLayouts[2].setVisibility(View.INVISIBLE);
			this.inputLayouts[3].setVisibility(View.INVISIBLE);
			break;

		case 3:
			// 4개 탭 보이라
			inputNum = 4;
			// 첫번째 탭
			this.inputLabels[0].setText(getResources().getString(R.string.mixer_in) + "1");
			// 두번째 탭
			this.inputLabels[1].setText(getResources().getString(R.string.mixer_in) + "2");
			// 4개 항목 전부 보이라
			this.inputLayouts[2].setVisibility(View.VISIBLE);
			this.inputLayouts[3].setVisibility(View.VISIBLE);
			break;
		default:
			// 첫번째 탭
			this.inputLabels[0].setText(getResources().getString(R.string.mixer_bt_l));
			// 두번째 탭
			this.inputLabels[1].setText(getResources().getString(R.string.mixer_bt_r));
			// 4개 항목중 처음 2개만 보이라.
			this.inputLayouts[2].setVisibility(View.INVISIBLE);
			this.inputLayouts[3].setVisibility(View.INVISIBLE);
			inputNum = 2;
			break;
		}

		for (int i = 0; i < inputNum; i++) {
			// id 결정
			int id = 0;
			switch (this.mixMode) {
			case 1:
				// Stride 2 or 4 per output matches the inputNum used by the click and seekbar
				// handlers.
				id = BandIdTable.mixerAuxIds[(i + this.selectedOutput * 2)];
				break;
			case 3:
				id = BandIdTable.mixerInIds[(i + this.selectedOutput * 4)];
				break;
			default:
				id = BandIdTable.mixerBtIds[(i + this.selectedOutput * 2)];
				break;
			}
			int value = this.btService.getSlotValue(id);
			// enable, 하위 bit값을 통해 결정
			if ((value & 0x01) > 0) {
				this.inputLabelLayouts[i].setSelected(true);
			} else {
				this.inputLabelLayouts[i].setSelected(false);
			}
			// volume
			int progress = value / 256;
			// 최대 100
			if (progress > 100) {
				// A stored 19201 decodes to 75. Anything above 25855 decodes past 100 and is
				// capped to match the seekbar max.
				progress = 100;
			}

			this.inputSeekBars[i].setProgress(progress);
			this.inputValueTexts[i].setText(String.format("%d", progress));
		}
	}

	private void updateOutputRadios() {
		for (int i = 0; i < this.outputRadios.length; i++) {
			if (i == this.selectedOutput) {
				this.outputRadios[i].setChecked(true);
			} else {
				this.outputRadios[i].setChecked(false);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_mixer, container, false);

		this.messageText = (TextView) layout.findViewById(R.id.tv_mixer_msg);
		this.inputAllLayout = (LinearLayout) layout.findViewById(R.id.layout_mixer_in_all);
		this.outputAllLayout = (LinearLayout) layout.findViewById(R.id.layout_mixer_out_all);

		this.outputRadios = new RadioButton[8];
		for (int i = 0; i < 8; i++) {
			this.outputRadios[i] = (RadioButton) layout.findViewById(MixerFragment.mixerOutIds[i]);
			// Track title 설정
			this.outputRadios[i].setText(getResources().getTextArray(R.array.track_title)[i]);
			this.outputRadios[i].setOnClickListener(this.radioClickListener);
		}
		// OUT 라디오 버튼 6~7을 안보이라
		for (int i = 6; i < 8; i++) {
			// Outputs 6 and 7 stay hidden in every mode.
			this.outputRadios[i].setVisibility(View.INVISIBLE);
		}

		this.inputLayouts = new LinearLayout[4];
		this.inputLabelLayouts = new LinearLayout[4];
		this.inputIcons = new ImageView[4];
		this.inputLabels = new TextView[4];
		this.inputValueTexts = new TextView[4];
		this.inputSeekBars = new SeekBar[4];
		// IN 항목 4개 설정
		for (int i = 0; i < 4; i++) {
			this.inputLayouts[i] = (LinearLayout) layout.findViewById(MixerFragment.mixerInIds[i]);
			// 상태 변환 버튼
			this.inputLabelLayouts[i] = (LinearLayout) this.inputLayouts[i].findViewById(R.id.layout_mixer_in_label);
			this.inputLabelLayouts[i].setOnClickListener(this.radioClickListener);
			// IN 아이콘
			this.inputIcons[i] = (ImageView) this.inputLayouts[i].findViewById(R.id.iv_mixer_in_label);
			this.inputIcons[i].setOnClickListener(this.radioClickListener);
			// IN 문자열
			this.inputLabels[i] = (TextView) this.inputLayouts[i].findViewById(R.id.tv_mixer_in_label);
			this.inputLabels[i].setOnClickListener(this.radioClickListener);
			this.inputLabels[i].setText(getResources().getString(R.string.mixer_in) + (i + 1));
			// 값 표시 텍스트
			this.inputValueTexts[i] = (TextView) this.inputLayouts[i].findViewById(R.id.tv_mixer_in_value);
			// 값 조절 seekbar
			this.inputSeekBars[i] = (SeekBar) this.inputLayouts[i].findViewById(R.id.seekbar_mixer);
			// Matches the 100 cap in refreshInputs.
			this.inputSeekBars[i].setMax(100);
			// 디폴트 설정
			this.inputSeekBars[i].setProgress(0);
			this.inputSeekBars[i].setOnSeekBarChangeListener(this.seekBarListener);
		}
		return layout;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 믹서 모드를 설정하고 화면을 갱신한다.
	 * 모드 1, 2, 3, 7에서만 믹서를 표시한다.
	 * 
	 * @param mode
	 *            믹서 모드
	 */
	public final void setMixMode(int mode) {
		// Touches views right away, so call it only after the view is built. Inputs are refreshed
		// even in modes where the mixer is hidden.
		mixMode = mode;

		switch (mode) {
		case 1:
		case 2:
		case 3:
		case 7:
			this.messageText.setVisibility(View.GONE);
			this.outputAllLayout.setVisibility(View.VISIBLE);
			this.inputAllLayout.setVisibility(View.VISIBLE);
			break;
		default:
			this.messageText.setVisibility(View.VISIBLE);
			this.outputAllLayout.setVisibility(View.GONE);
			this.inputAllLayout.setVisibility(View.GONE);
			break;
		}

		// out tab 선택 상태 갱신
		this.updateOutputRadios();
		// input label/icon 텍스트 갱신
		this.refreshInputs();
	}

	@Override
	public final void onDetach() {
		// Releases the owner's listener on detach.
		this.paramListener = null;

		super.onDetach();
	}
}
