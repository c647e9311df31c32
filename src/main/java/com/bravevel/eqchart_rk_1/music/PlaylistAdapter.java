/*
 * Binds a list of playlist entries to RecyclerView rows that show each song's title, artist and a
 * mm:ss duration. onCreateViewHolder inflates a row and wraps it in a SongViewHolder.
 * onBindViewHolder fills that holder from items, shows a group header only on the first row of
 * each run of equal groupId, marks the row at selectedPosition as selected and sends clicks to
 * listener with the row's index. items, listener and selectedPosition are public and are read only
 * while binding, so a change reaches rows already on screen only after the adapter is notified.
 */
package com.bravevel.eqchart_rk_1.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;

import java.util.List;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, so entries added or removed from outside need a matching notify call
     * before the view asks getItemCount again.
     */
    public List<PlaylistEntry> items;
    public OnItemSelectedListener listener;
    /**
     * NO_POSITION (-1) matches no row, so no row starts out selected.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    private Context context;

    public PlaylistAdapter(Context context, List<PlaylistEntry> items) {
        this.context = context;
        this.items = items;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.item_playlist_audio, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The adapter is declared raw, so the holder arrives as the base type; every holder comes
        // from onCreateViewHolder, which is why the cast holds.
        SongViewHolder songHolder = (SongViewHolder) holder;

        new StringBuilder("onBindViewHolder: ").append(position).append(" selectedPosition: ").append(selectedPosition);
        PlaylistEntry entry = items.get(position);
        SongInfo song = entry.song;
        songHolder.titleView.setText(song.title);
        songHolder.artistView.setText(song.artist);
        // duration is in milliseconds and integer division drops the remainders: 245999 gives t
        // 245, m 4 and s 5, shown as "04:05", while 6000000 gives "100:00" because %02d only pads
        // and never cuts.
        int t = song.duration / 1000;
        int m = t / 60;
        int s = t % 60;
        songHolder.durationView.setText(String.format("%02d:%02d", m, s));
        // A header opens each run of equal groupId, and position 0 is tested first so
        // items.get(position - 1) never reads index -1; for example, groupIds 1, 1, 2 put headers
        // on rows 0 and 2.
        if (position == 0 || entry.groupId != items.get(position - 1).groupId) {
            songHolder.classificationView.setText(entry.header);
            // A recycled holder may come back with the header hidden, so the stored layout height
            // is set again along with its visibility.
            songHolder.classificationView.setHeight(songHolder.classificationHeight);
            songHolder.classificationView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so a reused row shows no stale header if it
            // is later made visible.
            songHolder.classificationView.setText("");
            songHolder.classificationView.setVisibility(View.GONE);
        }

        // Highlight the selected song
        if (selectedPosition == position) {
            songHolder.itemView.setSelected(true);
        } else {
            // Holders are reused, so this branch is needed to clear a highlight left over from an
            // earlier bind.
            songHolder.itemView.setSelected(false);
        }

        // When listener is null no handler is set, so a reused holder keeps whatever handler an
        // earlier bind gave it.
        if (listener != null) {
            songHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is the position captured at bind time, so if items move without a
                    // rebind the listener receives the old index.
                    listener.onItemSelected(position);
                }
            });
        }
    }

    /**
     * Finds each row view once per holder. classificationHeight is the header's layout height,
     * since no layout pass has run at construction.
     */
    public static final class SongViewHolder extends RecyclerView.ViewHolder {
        private TextView classificationView;
        private TextView titleView;
        private TextView artistView;
        private TextView durationView;
        private ImageView statusView;
        private int classificationHeight;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            artistView = (TextView) itemView.findViewById(R.id.artist);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            statusView = (ImageView) itemView.findViewById(R.id.status);
            classificationView = (TextView) itemView.findViewById(R.id.classification);
            classificationHeight = classificationView.getLayoutParams().height;
        }

    }
}
