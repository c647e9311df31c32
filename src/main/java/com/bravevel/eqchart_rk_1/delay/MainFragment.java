package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.dialog.PasswordCallback;
import com.bravevel.eqchart_rk_1.dialog.PasswordDialog;
import com.bravevel.eqchart_rk_1.service.BTService;
import com.bravevel.eqchart_rk_1.table.BandIdTable;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.value.ValueCodec;
import com.bravevel.eqchart_rk_1.view.TabView;

/**
 * 메인 화면 Fragment.
 * 입력 선택.
 * DSP 모드 선택.
 * 볼륨 조절.
 * 페이지 전환, 고급 설정 화면 전환.
 */
public final class MainFragment extends android.support.v4.app.Fragment {
	/**
	 * 입력 선택 TextView
	 */
	private TextView[] inputTexts;
	/**
	 * Index i must line up with OffsetTable.inputCodes[i]. The view loop reads OffsetTable.inputCodes.length entries
	 * from this array.
	 */
	private static final int[] inputTextIds = new int[] {
		R.id.tv_input_1,
		R.id.tv_input_2,
		R.id.tv_input_3,
		R.id.tv_input_4
	};

	/**
	 * 8개의 DSP모드 선택 Layout
	 */
	private LinearLayout[] dspModeLayouts;
	/**
	 * Index is mode - 1, so mode 1..8 selects entries 0..7.
	 */
	private static final int[] dspModeLayoutIds = new int[] {
		R.id.layout_dsp_mode_1,
		R.id.layout_dsp_mode_2,
		R.id.layout_dsp_mode_3,
		R.id.layout_dsp_mode_4,
		R.id.layout_dsp_mode_5,
		R.id.layout_dsp_mode_6,
		R.id.layout_dsp_mode_7,
		R.id.layout_dsp_mode_8
	};
	// dspModeLayouts의 child view 참조
	private ImageView[] dspModeIcons;
	// dspModeLayouts의 child view 참조
	private TextView[] modeNameViews;

	/**
	 * 5개의 페이지 전환 button과 layout
	 */
	private LinearLayout[] pageLayouts;
	private Button[] pageButtons;
	/**
	 * Same order as pageButtonIds. The index is what onPageSelected receives (0..4).
	 */
	private static final int[] pageLayoutIds = new int[] {
		R.id.layout_page_general,
		R.id.layout_page_eq,
		R.id.layout_page_setting,
		R.id.layout_page_mixer,
		R.id.layout_page_musicplayer
	};
	private static final int[] pageButtonIds = new int[] {
		R.id.btn_page_general,
		R.id.btn_page_eq,
		R.id.btn_page_setting,
		R.id.btn_page_mixer,
		R.id.btn_page_musicplayer
	};

	/**
	 * 비밀번호 확인 다이얼로그
	 */
	private PasswordDialog advancedDialog;

	/**
	 * 현재 선택된 DSP 모드(1~8)
	 */
	private int selectedMode = 1;

	/**
	 * 메인볼륨탭/기타볼륨탭
	 */
	private TabView volumeTab;
	/**
	 * 현재 선택된 볼륨탭
	 */
	private int currentTab = 0;

	/**
	 * Knob 0 stays gain 0. Knob 1..60 is sent as gain 41..100, so knob 20 becomes 60. syncVolume
	 * subtracts 40 again when reading back.
	 */
	private LevelListener gainListener = new LevelListener() {
		/**
		 * 메인볼륨탭일 경우 6개 항목의 Gain을 모두 조작한다.
		 * 기타탭일 경우 2개 항목의 Gain을 모두 조작한다.
		 */
		@Override
		public final void onValueChanged(int value) {
			// 메인볼륨탭
			if (MainFragment.this.currentTab == 0) {
				if (value > 0) {
					value = value + 40;
				}
				// 6개 항목에 적용
				for (int i = 0; i < 6; i++) {
					int id = BandIdTable.sliderRowIds[i];
					// The main tab always encodes unmuted, so turning it clears mute on all six
					// rows.
					int eachvalue = ValueCodec.encodeGain(false, value);
					MainFragment.this.callback.onParamChanged(id, eachvalue);
				}
			}
			// 기타탭
			else if (MainFragment.this.currentTab == 1) {
				if (value > 0) {
					value = value + 40;
				}
				// 2개 항목에 적용
				for (int i = 0; i < 2; i++) {
					// Only rows 0 and 1 of gainRowIds are written. Each row keeps its own stored
					// mute flag.
					int id = BandIdTable.gainRowIds[0 + i];
					// 현재 mute 여부
					boolean mute = ValueCodec.decodeInvert(MainFragment.this.btService.getSlotValue(id));
					int eachvalue = ValueCodec.encodeGain(mute, value);
					MainFragment.this.callback.onParamChanged(id, eachvalue);
				}
			}
		}
	};

	/**
	 * 리스너
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Each group below is compared by identity, and v belongs to at most one of them.
		public void onClick(View v) {
			/**
			 * 입력 선택
			 */
			for (int i = 0; i < OffsetTable.inputCodes.length; i++) {
				if (v == MainFragment.this.inputTexts[i]) {
					MainFragment.this.callback.onInputSelected(i);
				}
			}

			/**
			 * DSP모드 선택 layout, icon, name이 선택되어도 같은 모드 선택.
			 * callback의 onDspModeSelected 호출.
			 */
			for (int i = 0; i < 8; i++) {
				if (v == MainFragment.this.dspModeLayouts[i] ||
						v == MainFragment.this.dspModeIcons[i] ||
						v == MainFragment.this.modeNameViews[i]) {
					// 1~8
					MainFragment.this.selectedMode = i + 1;
					// 선택 표시 갱신
					MainFragment.this.updateSelection();
					// callback에서 처리하도록
					MainFragment.this.callback.onDspModeSelected(MainFragment.this.selectedMode);
					// A click can come from the layout, the icon or the label. Stopping here keeps
					// it to one callback per click.
					break;
				}
			}

			/**
			 * 페이지 선택 전환
			 */
			for (int i = 0; i < 5; i++) {
				if (v == MainFragment.this.pageButtons[i]) {
					// callback에서 처리하도록
					MainFragment.this.callback.onPageSelected(i);
				}
			}
			/**
			 * 고급설정 선택
			 */
			if (v == MainFragment.this.advancedButton) {
				// 다이얼로그가 없다면
				if (MainFragment.this.advancedDialog == null) {
					// 비밀번호 다이얼로그 생성
					MainFragment.this.advancedDialog = new PasswordDialog();
					// 콜백 등록
					MainFragment.this.advancedDialog.callback = MainFragment.this.dialogListener;
					// Built once and reused. onResult sets it back to null, so the next tap builds
					// a fresh dialog.
					MainFragment.this.advancedDialog.setCancelable(false);
				}
				// dialog window가 열려있지 않다면
				if (MainFragment.this.advancedDialog.isAdded() == false) {
					MainFragment.this.advancedDialog.show(MainFragment.this.getFragmentManager(), "dialog_style");
				}
			}
		}
	};

	/**
	 * Any result closes and drops the dialog. Only yes swaps the base view for the advanced view,
	 * but the callback gets both yes and no.
	 */
	private PasswordCallback dialogListener = new PasswordCallback() {
		/// 고급설정 dialog의 확인 결과 콜백
		@Override
		public final void onResult(boolean yes) {
			// dialog window 끄기
			if (MainFragment.this.advancedDialog != null) {
				MainFragment.this.advancedDialog.dismiss();
				MainFragment.this.advancedDialog = null;
			}
			// 비밀번호 확인 완료시
			if (yes) {
				// base view 안보임
				baseLayout.setVisibility(View.GONE);
				// advanced view 보임
				advancedLayout.setVisibility(View.VISIBLE);
			}

			// callback에서 처리하도록
			MainFragment.this.callback.onAdvancedToggled(yes);
		}
	};

	/**
	 * 이벤트 콜백
	 */
	public MainCallback callback;

	/**
	 * baseLayout view, advancedLayout view
	 */
	private LinearLayout baseLayout;
	private LinearLayout advancedLayout;

	/**
	 * 설정값을 읽어오는 BTService
	 */
	public BTService btService;

	/**
	 * 볼륨 knob Fragment
	 */
	private VolumeFragment volumeFragment;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_main, container, false);

		// input text 객체 생성
		this.inputTexts = new TextView[OffsetTable.inputCodes.length];
		for (int i = 0; i < OffsetTable.inputCodes.length; i++) {
			// Input codes are 1-based into input_item, so code 3 shows the third string.
			this.inputTexts[i] = (TextView) layout.findViewById(MainFragment.inputTextIds[i]);
			// 문자열 셋팅
			this.inputTexts[i].setText(getResources().getStringArray(R.array.input_item)[OffsetTable.inputCodes[i] - 1]);
			// 클릭리스너
			this.inputTexts[i].setOnClickListener(this.clickListener);
		}

		// dsp모드 객체 생성
		this.dspModeLayouts = new LinearLayout[8];
		this.dspModeIcons = new ImageView[8];
		this.modeNameViews = new TextView[8];
		for (int i = 0; i < 8; i++) {
			this.dspModeLayouts[i] = (LinearLayout) layout.findViewById(MainFragment.dspModeLayoutIds[i]);
			// 클릭리스너
			this.dspModeLayouts[i].setOnClickListener(this.clickListener);
			// 클릭리스너
			this.dspModeIcons[i] = (ImageView) this.dspModeLayouts[i].findViewById(R.id.iv_dsp_mode);
			this.dspModeIcons[i].setOnClickListener(this.clickListener);
			// 클릭리스너
			this.modeNameViews[i] = (TextView) this.dspModeLayouts[i].findViewById(R.id.tv_dsp_mode);
			this.modeNameViews[i].setOnClickListener(this.clickListener);
			// 문자열 셋팅
			this.modeNameViews[i].setText(getResources().getString(R.string.dsp_mode_name) + Integer.toString(i + 1));
		}

		// 페이지 객체 생성
		this.pageLayouts = new LinearLayout[5];
		this.pageButtons = new Button[5];
		for (int i = 0; i < 5; i++) {
			this.pageLayouts[i] = (LinearLayout) layout.findViewById(MainFragment.pageLayoutIds[i]);
			// 버튼 생성
			this.pageButtons[i] = (Button) layout.findViewById(MainFragment.pageButtonIds[i]);
			// 클릭리스너
			this.pageButtons[i].setOnClickListener(this.clickListener);
		}

		// 고급설정 버튼 생성
		this.advancedButton = (Button) layout.findViewById(R.id.btn_advanced);
		// 클릭리스너
		this.advancedButton.setOnClickListener(this.clickListener);

		// base view 생성
		this.baseLayout = (LinearLayout) layout.findViewById(R.id.layout_base);
		// advanced view 생성
		this.advancedLayout = (LinearLayout) layout.findViewById(R.id.layout_advanced);

		// 볼륨탭 view 생성
		this.volumeTab = (TabView) layout.findViewById(R.id.tab_view_vol);
		// 클릭리스너
		this.volumeTab.setOnTabSelectedListener(this.tabListener);
		// 초기 선택상태는 메인볼륨탭
		this.volumeTab.selectTab(0);
		// 탭 이름 설정
		this.volumeTab.setTitle(new String[] {
				getResources().getString(R.string.main_vol),
				getResources().getString(R.string.other_vol)
		});
		// 선택 갱신
		this.volumeTab.selectTab(this.currentTab);

		// volumeFragment hierarchy
		this.volumeFragment = new VolumeFragment();
		// Must be set before the knob can fire, because VolumeFragment calls it without a null
		// check.
		this.volumeFragment.listener = this.gainListener;
		// Each time this view is built, a new VolumeFragment with gainListener replaces any knob
		// left in the container by an earlier build.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.layout_vol, this.volumeFragment)
				.commit();

		return layout;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 음량탭이 선택되었을 때
	 */
	private TabView.TabSelectionListener tabListener = new TabView.TabSelectionListener() {
		@Override
		public final void onTabSelected(int index) {
			// 0 is the main tab and 1 is the other tab. Any other index leaves the knob unchanged
			// and makes gainListener send nothing.
			MainFragment.this.currentTab = index;
			// knob 갱신
			MainFragment.this.syncVolume();
		}
	};

	/**
	 * VolumeFragment값을 적용한다.
	 */
	private void syncVolume() {
		// 일단 볼륨 값 받아오기
		int mainGain = ValueCodec.decodeGain(this.btService.getSlotValue(BandIdTable.sliderRowIds[0]));
		// Undoes the +40 from gainListener, so a stored 60 shows as 20. Values 1..40 pass through
		// unchanged.
		if (mainGain > 40) {
			mainGain = mainGain - 40;
		}
		int otherGain = ValueCodec.decodeGain(this.btService.getSlotValue(BandIdTable.gainRowIds[0]));
		if (otherGain > 40) {
			otherGain = otherGain - 40;
		}

		if (this.currentTab == 0) {
			// knob 갱신
			this.volumeFragment.setValue(mainGain);
		} else if (this.currentTab == 1) {
			// knob 갱신
			this.volumeFragment.setValue(otherGain);
		}
	}

	/**
	 * 선택 상태와 볼륨을 UI에 갱신한다.
	 */
	public final void refresh() {
		// 선택 리프레쉬
		this.updateSelection();
		// Reads btService and drives volumeFragment, so both must exist and the view must already
		// be built.
		this.syncVolume();
	}

	/**
	 * 선택된 입력을 UI에 표시한다.
	 */
	public final void setInputSelected(int input) {
		// Zero or negative leaves the current highlight. A code not in OffsetTable.inputCodes clears every
		// highlight.
		if (input > 0) {
			for (int i = 0; i < OffsetTable.inputCodes.length; i++) {
				if (input == OffsetTable.inputCodes[i]) {
					this.inputTexts[i].setSelected(true);
				} else {
					this.inputTexts[i].setSelected(false);
				}
			}
		}
	}

	/**
	 * 선택된 DSP 모드를 설정한다.
	 */
	public final void setSelectedMode(int mode) {
		// Only stores the mode. It shows after refresh() or updateSelection.
		if (mode > 0) {
			this.selectedMode = mode;
		}
	}

	/**
	 * 선택된 값들을 UI에 적용시켜 준다.
	 */
	private void updateSelection() {
		// 선택 아이템이 모두 초기화 된다.
		for (int i = 0; i < 8; i++) {
			this.dspModeLayouts[i].setSelected(false);
			this.dspModeIcons[i].setSelected(false);
			this.modeNameViews[i].setSelected(false);
		}
		// 하나의 선택만 적용
		if (this.selectedMode > 0 && selectedMode <= 8) {
			// Mode 1..8 maps to index 0..7. Out-of-range modes leave everything unselected.
			this.dspModeLayouts[this.selectedMode - 1].setSelected(true);
			this.dspModeIcons[this.selectedMode - 1].setSelected(true);
			this.modeNameViews[this.selectedMode - 1].setSelected(true);
		}
	}

	/**
	 * 콜백 참조 해제
	 */
	@Override
	public final void onDetach() {
		// Only the callback is released; btService stays referenced.
		this.callback = null;

		super.onDetach();
	}

	/**
	 * 비밀번호 창을 띄울 버튼
	 */
	private Button advancedButton;
}
