package com.bravevel.eqchart_rk_1.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the DSP's USB list: folders (playState 0) or the tracks of one folder (playState 1).
 * names and indices run in parallel; a tap reports the row's index, not its position.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {
    public List<String> names;
    public List<Integer> indices;
    public int selection = -1;
    public int playState = 0;
    public ItemClickListener itemListener;
    public LoadMoreListener loadMoreListener;
    private Context context;

    public PlaylistAdapter(Context context, ArrayList<String> names, ArrayList<Integer> indices) {
        this.context = context;
        this.names = names;
        this.indices = indices;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    @Override
    public final int getItemCount() {
        return names.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_playlist_usb, parent, false);
        return new RowHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RowHolder row = (RowHolder) holder;
        row.nameView.setText(names.get(position));
        // Folders show in bold, tracks in plain text.
        row.nameView.setTypeface(null, playState == 0 ? Typeface.BOLD : Typeface.NORMAL);
        row.itemView.setSelected(position == selection);
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) itemListener.onItemClick(indices.get(position));
            }
        });
        // Reaching the last row means the user is browsing the list.
        if (position == names.size() - 1 && loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        RowHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_name);
        }
    }
}
