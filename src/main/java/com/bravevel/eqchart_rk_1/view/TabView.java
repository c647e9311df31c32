/*
 * Builds a horizontal row of equal-width text tabs from an array of titles and keeps one index
 * highlighted through each view's selected state. A tap goes through the shared click listener,
 * which finds the tab's position, highlights it and then tells the registered listener. setTitle
 * rebuilds every tab but reapplies the stored index, so the highlight survives a rebuild.
 */
package com.bravevel.eqchart_rk_1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;

import java.util.ArrayList;

/**
 * Row of tabs, one per title. A tap highlights the tab and reports its index; selectTab only
 * highlights.
 */
public class TabView extends LinearLayout
{
    public interface TabSelectionListener
    {
        void onTabSelected(int index);
    }

    private TabSelectionListener listener;
    private final ArrayList<TextView> tabs = new ArrayList<TextView>();
    /**
     * The highlighted index is kept even when no tab exists yet, so a selectTab call before
     * setTitle still takes effect once the tabs are built.
     */
    private int selectedIndex = 0;

    public TabView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectedListener(TabSelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Rebuilds the tabs, one per title, keeping the highlighted index.
     */
    public void setTitle(String[] titles)
    {
        removeAllViews();
        tabs.clear();
        // 8 dp in pixels, truncated to an int: at density 2.0 this gives 16 px of padding on each
        // side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++)
        {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setTextColor(getResources().getColor(R.color.color_tab_text));
            tab.setBackgroundResource(R.drawable.bg_selectable);
            tab.setOnClickListener(tabClickListener);
            // A width of zero with weight 1 gives each tab an equal share of the row's width,
            // whatever its title's length.
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs.add(tab);
        }
        // If the new titles are fewer than the stored index, no tab ends up highlighted.
        selectTab(selectedIndex);
    }

    /**
     * Highlights the tab at index without telling the listener.
     */
    public void selectTab(int index)
    {
        selectedIndex = index;
        // The loop clears the highlight on every other tab, so at most one tab is selected. An
        // index outside the range leaves none selected.
        for (int i = 0; i < tabs.size(); i++)
        {
            tabs.get(i).setSelected(i == index);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The clicked view's position in the tab list is its index. The listener gets it only
            // after the highlight has moved.
            int index = tabs.indexOf(v);
            selectTab(index);
            if (listener != null)
            {
                listener.onTabSelected(index);
            }
        }
    };
}
