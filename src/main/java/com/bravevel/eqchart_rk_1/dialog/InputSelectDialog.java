package com.bravevel.eqchart_rk_1.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.bravevel.eqchart_rk_1.R;

import java.util.ArrayList;

/**
 * Dialog with a title and a list of texts. Each time it builds its view it clears its items and
 * asks the listener to fill them; a tap reports the item's position to the listener.
 */
public final class InputSelectDialog extends android.support.v4.app.DialogFragment {

    /**
     * Must be set before the dialog is shown.
     */
    public InputListener listener;

    private final ArrayList<String> items = new ArrayList<String>();
    private String title = "";

    private TextView titleView;
    private ArrayAdapter<String> adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input_select, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        titleView = (TextView) view.findViewById(R.id.tv_select_title);

        items.clear();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_select, items);
        ListView list = (ListView) view.findViewById(R.id.lv_select_items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);

        listener.onFillItems();
        titleView.setText(title);

        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listener.onItemSelected(position);
        }
    };

    public final void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the text at position; positions past the end grow the list.
     */
    public final void setItem(int position, String text) {
        while (items.size() <= position) {
            items.add("");
        }
        items.set(position, text);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
