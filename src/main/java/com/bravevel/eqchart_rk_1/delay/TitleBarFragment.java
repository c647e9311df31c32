/*
 * Shows a title bar with back, input and device-connect buttons, and reports taps to a
 * TitleBarListener as action codes: 0 for back, 1 for connect with the toggle's new state, and 2
 * for input. The host updates the input label, the connect state and visibility through the public
 * setters.
 */
package com.bravevel.eqchart_rk_1.delay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;

public final class TitleBarFragment extends Fragment {
	
	/**
	 * Set to null in onDetach. Taps after that would reach no listener.
	 */
	public TitleBarListener listener;
	
	private LinearLayout rootLayout;
	private TextView titleText;
	private Button backButton;
	public Button inputButton;
	private ToggleButton devConnectButton;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(final View view) {
			if (view == TitleBarFragment.this.backButton) {
				TitleBarFragment.this.listener.onTitleAction(0, false);
			}
			else if (view == TitleBarFragment.this.devConnectButton) {
				// The toggle has already flipped when onClick runs, so the state passed on is the
				// new one.
				TitleBarFragment.this.listener.onTitleAction(1, TitleBarFragment.this.devConnectButton.isChecked());
			}
			else if (view == TitleBarFragment.this.inputButton) {
				TitleBarFragment.this.listener.onTitleAction(2, false);
			}
		}
	};
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_title_bar, container, false);
		
		this.rootLayout = (LinearLayout) root.findViewById(R.id.layout_self);
		this.titleText = (TextView) root.findViewById(R.id.tv_titlebar);
		this.backButton = (Button) root.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(this.clickListener);
		this.inputButton = (Button) root.findViewById(R.id.btn_input);
		this.inputButton.setOnClickListener(this.clickListener);
		this.devConnectButton = (ToggleButton) root.findViewById(R.id.btn_dev_connect);
		this.devConnectButton.setOnClickListener(this.clickListener);
		
		return root;
	}
	
	/**
	 * The index is one-based, so index 1 shows input_item[0]. Indexes of 0 or below are ignored.
	 */
	public final void setInputIndex(final int index) {
		if (index > 0) {
			this.inputButton.setText(this.getResources().getTextArray(R.array.input_item)[index - 1]);
		}
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public final void setDevConnected(final boolean connected) {
		// Changing the state in code does not trigger onClick, so the listener is not told.
		this.devConnectButton.setChecked(connected);
	}
	
	public final void setLayoutVisible(final boolean visible) {
		if (visible) {
			this.rootLayout.setVisibility(View.VISIBLE);
		}
		else {
			// GONE also gives up the bar's layout space, not just its drawing.
			this.rootLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final void onDetach() {
		this.listener = null;
		
		super.onDetach();
	}
	
}
