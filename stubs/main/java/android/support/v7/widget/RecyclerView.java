// Stand-in for the Android support library's RecyclerView (member names obfuscated as the app calls
// them): a working vertical list over android.widget.ListView.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setSelector(new ColorDrawable(0));
    }

    public void setAdapter(Adapter adapter) {
        setAdapter(adapter == null ? null : new Bridge(adapter));
    }

    /** The list always lays its rows out vertically. */
    public void setLayoutManager(LayoutManager layout) {
    }

    /** The list does not animate. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    /** addItemDecoration: a u's drawable becomes the row divider. */
    public void a(ItemDecoration decoration) {
        if (decoration instanceof u && ((u) decoration).d != null) {
            setDivider(((u) decoration).d);
            if (getDividerHeight() <= 0) {
                setDividerHeight(1);
            }
        }
    }

    /** scrollToPosition. */
    public void a(int position) {
        setSelection(position);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /** mObservable; a() tells the list that the data changed. */
        public final AdapterDataObservable a = new AdapterDataObservable();

        public abstract int getItemCount();

        /** getItemCount. */
        public int a() {
            return getItemCount();
        }

        /** onCreateViewHolder. */
        public abstract VH a(ViewGroup parent);

        public abstract void onBindViewHolder(VH holder, int position);
    }

    public static final class AdapterDataObservable {
        private final List<BaseAdapter> observers = new ArrayList<>();

        /** notifyChanged. */
        public void a() {
            for (BaseAdapter observer : new ArrayList<>(observers)) {
                observer.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {
    }

    public abstract static class ItemAnimator {
    }

    /** Feeds an Adapter to the ListView; each row keeps its holder in a Row wrapper's tag. */
    private static final class Bridge extends BaseAdapter {
        private final Adapter adapter;

        Bridge(Adapter adapter) {
            this.adapter = adapter;
            adapter.a.observers.add(this);
        }

        @Override
        public int getCount() {
            return adapter.a();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = (Row) convertView;
            if (row == null) {
                ViewHolder holder = adapter.a(parent);
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                row = new Row(parent.getContext());
                row.addView(holder.itemView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setTag(holder);
            }
            adapter.onBindViewHolder((ViewHolder) row.getTag(), position);
            return row;
        }
    }

    /**
     * Row wrapper: ListView sets its own selection state on rows; the wrapper keeps that from
     * reaching the item view, whose selected state belongs to the adapter. Taps go to the item
     * view's own click listener.
     */
    private static final class Row extends FrameLayout {
        Row(Context context) {
            super(context);
        }

        @Override
        public void dispatchSetSelected(boolean selected) {
        }
    }
}
