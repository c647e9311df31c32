/*
 * Lists the songs from SongLibrary in a RecyclerView, sorted by the pinyin of their titles, and
 * drives an AudioPlayService by passing command Intents to its handleCommand. Answers come back as
 * local broadcasts. EventReceiver turns finished, next and previous events into the index of the
 * next song, following list order, a shuffled order or a repeated song, and it mirrors the play
 * state into the PlayerView. PlaybackInfoReceiver forwards progress. currentIndex, shuffleOrder,
 * shuffleCursor, playing, listOrder and loopWay are shared by these paths, and loopWay, listOrder
 * and currentIndex are saved to preferences whenever a song loads or a mode changes. playerView
 * must be set before onCreateView runs, and player must be set before any song is played.
 */
package com.bravevel.eqchart_rk_1.playlist;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.music.AudioPlayService;
import com.bravevel.eqchart_rk_1.music.PlaylistAdapter;
import com.bravevel.eqchart_rk_1.music.PlaylistEntry;
import com.bravevel.eqchart_rk_1.music.SongInfo;
import com.bravevel.eqchart_rk_1.music.SongLibrary;
import com.bravevel.eqchart_rk_1.value.PrefsHelper;
import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaylistFragment extends Fragment {
    /**
     * True from onCreateView until the first song loads. While it is set, playSong asks the player
     * to abandon audio focus, and EventReceiver reloads the current song instead of stepping.
     */
    boolean abandonFocus;

    private BroadcastReceiver eventReceiver;

    private BroadcastReceiver playInfoReceiver;

    /**
     * Assigned from outside. Every command goes through handleCommand, so it must be set before
     * playSong or togglePlayback runs.
     */
    public AudioPlayService player;

    /**
     * Must be set before onCreateView, which calls it. onDetach clears it.
     */
    PlayerView playerView;
    RecyclerView recyclerView;

    PlaylistAdapter adapter;

    /**
     * Index in listItems of the loaded song. It is restored from "last_play" and saved on every
     * load.
     */
    int currentIndex = 0;

    /**
     * Position within shuffleOrder, not within listItems. It is reset to 0 whenever the order is
     * reshuffled, because the current song then sits at the front.
     */
    int shuffleCursor = 0;

    boolean playing = false;
    /**
     * When true, next and previous follow shuffleOrder instead of list order. It is stored as
     * "list_is_order".
     */
    boolean listOrder = false;
    /**
     * 2 reloads the current song on every finished, next or previous event. 0 stops at the start
     * of the list after a natural finish. Any other value keeps stepping and wrapping.
     */
    int loopWay;
    List<PlaylistEntry> listItems;
    /**
     * A permutation of listItems indices, used for stepping when listOrder is true.
     */
    List<Integer> shuffleOrder;
    private List<SongInfo> songs;

    /**
     * Writes the three values that onCreateView reads back under the same "player_data" keys.
     */
    final void savePlayerState() {
        PrefsHelper.putPref(getActivity(), "player_data", "loop_way", loopWay);
        PrefsHelper.putPref(getActivity(), "player_data", "list_is_order", listOrder);
        PrefsHelper.putPref(getActivity(), "player_data", "last_play", currentIndex);
    }

    /**
     * Loads listItems[index] into the player, optionally reshuffling with it first, then shows its
     * title and album and records it as current. It does nothing on an empty list. An index
     * outside the list throws from get.
     */
    private void playSong(int index, boolean playNow, boolean shuffle) {

        if (listItems.size() > 0) {
            SongInfo song = listItems.get(index).song;

            // Puts index first in a fresh order and resets the cursor, so the next forward step
            // plays shuffleOrder[1].
            if (shuffle) {
                shuffleWithCurrentFirst(listItems, index);
                shuffleCursor = 0;
            }

            Intent intent = new Intent();
            intent.putExtra("path", song.filePath);
            intent.putExtra("title", song.title);
            intent.putExtra("artist", song.artist);
            intent.putExtra("albumId", song.albumId);
            intent.putExtra("duration", song.duration);
            intent.putExtra("current", 0);
            intent.putExtra("action", "play");
            intent.putExtra("playNow", playNow);

            if (abandonFocus) {
                intent.putExtra("abandon_audio_focus", true);
                // A loaded song ends the start-up state, so a later next or previous moves on.
                abandonFocus = false;
            }

            // Only the title and album update here. Selection, shown index and play state wait for
            // the play_event broadcast.
            player.handleCommand(intent);

            playerView.setTitle(song.title);
            playerView.setAlbum(song.album);

            String path = song.filePath;
            // The file is opened only to read the format of its first track, and the extractor is
            // released straight after.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A file the extractor can't open has no tracks; its properties read as unset.
            MediaFormat format = extractor.getTrackCount() > 0 ? extractor.getTrackFormat(0) : new MediaFormat();
            extractor.release();

            // The track properties are read but not used further
            final int bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE) ?
                    format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
            final int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ?
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
            final int channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;

            // currentIndex changes only after the command is sent, so savePlayerState stores the
            // new index.
            currentIndex = index;
            savePlayerState();
        }
    }

    /**
     * Reshuffles the play order of the list's indices and moves the given index to the front.
     */
    private void shuffleWithCurrentFirst(List<? extends Object> list, int current) {
        // The identity list 0..n-1 is rebuilt only when the length changed. Otherwise the previous
        // permutation is shuffled again, and it still holds the same indices.
        if (shuffleOrder.size() != list.size()) {
            shuffleOrder.clear();
            for (int i = 0; i < list.size(); i++) {
                shuffleOrder.add(i);
            }
        }

        Collections.shuffle(shuffleOrder);
        // Swaps current into position 0, and the song that was first takes current's old slot. For
        // example, [3,0,2,1] with current 2 becomes [2,0,3,1]. If current is not in the order,
        // nothing moves.
        for (int i = 0; i < shuffleOrder.size(); i++) {
            // The Integer is unboxed, so this compares values, not references.
            if (shuffleOrder.get(i) == current) {
                Collections.swap(shuffleOrder, i, 0);
                break;
            }
        }
    }

    /**
     * Builds a sort and header key by replacing each char with its first pinyin reading. Chars
     * without a reading stay as they are, so "Abc" stays "Abc". An empty title gives "", and a
     * null title throws.
     */
    private static String toPinyin(String chStr) {
        int strLen = chStr.length();
        StringBuilder pinyinBuilder = new StringBuilder();
        for (int i = 0; i < strLen; i++) {
            char ch = chStr.charAt(i);
            pinyinBuilder.append(getCharacterPinYin(ch));
        }
        return pinyinBuilder.toString();
    }

    /**
     * 汉字转拼音,没用中文和汉字则返回原字符
     *
     * @param ch 中国字符
     * @return 中国字符转成的拼音
     */
    private static String getCharacterPinYin(char ch) {
        // Readings are looked up one UTF-16 code unit at a time, so supplementary characters are
        // looked up one surrogate half at a time.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch);
        if (pinyin == null) {
            return String.valueOf(ch);
        }
        // Only the first reading is used
        return pinyin[0];
    }

    /**
     * Builds the list and loads songs only if storage read permission is already granted;
     * otherwise loadSongs has to be called later. It then restores the saved modes and index and
     * registers both receivers, which onDestroyView unregisters.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView =
                inflater.inflate(R.layout.fragment_audio_play, container, false);

        listItems = new ArrayList<>();
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recyclerview_audio_play);
        adapter = new PlaylistAdapter(getActivity(), listItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider));
        recyclerView.addItemDecoration(itemDecoration);
        adapter.listener = itemListener;

        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            this.loadSongs();
        }

        // getPref returns Object, so these casts rely on the stored types matching the defaults
        // given.
        loopWay = (int) PrefsHelper.getPref(getActivity(), "player_data", "loop_way", 0);
        listOrder = (boolean) PrefsHelper.getPref(getActivity(), "player_data", "list_is_order", false);
        int lastPlay = (int) PrefsHelper.getPref(getActivity(), "player_data", "last_play", 0);

        // A stored index that is not below adapter.getItemCount() is ignored, and currentIndex stays 0.
        if (lastPlay < adapter.getItemCount()) currentIndex = lastPlay;
        playerView.setLoopWay(loopWay);
        playerView.setListOrder(listOrder);

        // Must exist before any tap or broadcast reaches playSong or the stepping code, both of
        // which read it.
        shuffleOrder = new ArrayList<>();

        // A restored shuffle mode gets a fresh order with the saved song first.
        if (listOrder && listItems.size() > 0) shuffleWithCurrentFirst(listItems, currentIndex);

        // Until a song is loaded, the first next, previous or finished event loads the current
        // song instead of moving; loading a song clears the flag.
        abandonFocus = true;

        // Both receivers listen through LocalBroadcastManager, so only broadcasts sent in-process
        // that way reach them.
        eventReceiver = new EventReceiver();
        playInfoReceiver = new PlaybackInfoReceiver();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,
                new IntentFilter("AUDIO_PLAYER_EVENT"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playInfoReceiver,
                new IntentFilter("AUDIO_PLAYER_PLAYING"));

        return fragmentView;
    }

    /**
     * Public so it can run again after a late permission grant. Each song is wrapped in a
     * PlaylistEntry whose header and groupId come from the first letter of its upper-cased pinyin
     * title.
     */
    public final void loadSongs() {
        Comparator<SongInfo> comparator = new Comparator<SongInfo>() {
            @Override
            public int compare(SongInfo songInfo1, SongInfo songInfo2) {
                // Pinyin for both titles is recomputed on each comparison, and the comparison
                // ignores case.
                return toPinyin(songInfo1.title).compareToIgnoreCase(toPinyin(songInfo2.title));
            }
        };
        songs = SongLibrary.getSortedSongs(getActivity(), comparator);
        // A reload after a late permission grant replaces the list instead of appending to it.
        adapter.items.clear();

        for (int i = 0; i < songs.size(); i++) {
            SongInfo songInfo = songs.get(i);
            PlaylistEntry playlistEntry = new PlaylistEntry(songInfo);
            String pinyin = toPinyin(songInfo.title).toUpperCase();
            // groupId holds the char's code, so a title starting with "B" gives 66. An empty title
            // gives -1 and an empty header.
            playlistEntry.groupId = pinyin.length() > 0 ? pinyin.charAt(0) : -1;
            playlistEntry.header = pinyin.length() > 0 ? pinyin.charAt(0) + "" : "";
            new StringBuilder().append("list: ").append(playlistEntry.song.title);
            new StringBuilder().append("list: ").append(playlistEntry.song.album);
            adapter.items.add(i, playlistEntry);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Pauses when playing and otherwise asks the player to replay. The playing flag itself changes
     * only when pause_event or replay_event comes back.
     */
    public final void togglePlayback() {
        if (currentIndex >= 0) {
            Intent intent = new Intent();
            if (playing) {
                intent.putExtra("action", "pause");
                intent.putExtra("abandon_audio_focus", true);
            } else {
                intent.putExtra("action", "replay");
            }
            player.handleCommand(intent);
        }
    }

    @Override
    public final void onDetach() {
        playerView = null;
        super.onDetach();
    }

    /**
     * Unregisters the two receivers registered in onCreateView, so events stop while there is no
     * view.
     */
    @Override
    public final void onDestroyView() {
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playInfoReceiver);
        super.onDestroyView();
    }

    /**
     * Dispatches "AUDIO_PLAYER_EVENT" broadcasts on their "event" extra. A missing or unknown
     * event is ignored.
     */
    final class EventReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");

            if (event != null) {
                switch (event) {
                    // Finished, next and previous share one path. Previous steps backward and the
                    // others step forward, and only finished counts as not coming from the user.
                    case "finished":
                    case "next_event":
                    case "previous_event":
                        boolean forward;
                        boolean fromUser = true;
                        int prevOrNext = 0;

                        switch (event) {
                            case "previous_event":
                                forward = false;
                                break;
                            default:
                                forward = true;
                                break;
                        }

                        switch (event) {
                            case "finished":
                                fromUser = false;
                                break;
                        }

                        // Reloads the current song with the current play state and skips stepping.
                        // playSong has already cleared the flag, so the assignment here only
                        // matters when the list is empty.
                        if (abandonFocus) {
                            playSong(currentIndex, playing, false);
                            abandonFocus = false;
                            break;
                        }

                        // Repeat-one applies to user steps as well as to natural finishes.
                        if (loopWay == 2) {
                            playSong(currentIndex, playing, false);
                            break;
                        }

                        // An empty shuffleOrder (no songs) is not stepped, as % count would
                        // throw. Stepping wraps around both ends, and the cursor is the position
                        // in the kept order, so previous goes back to the song played before.
                        boolean shuffled = listOrder && shuffleOrder.size() > 0;
                        if (shuffled) {
                            int count = shuffleOrder.size();
                            // With count 4, cursor 3 stepped forward gives 0, and cursor 0 stepped
                            // back gives (0-1+4)%4 = 3.
                            if (forward) shuffleCursor = (shuffleCursor + 1) % count;
                            else shuffleCursor = (shuffleCursor - 1 + count) % count;
                            prevOrNext = shuffleOrder.get(shuffleCursor);
                        } else if (listItems.size() > 0) {
                            int size = listItems.size();
                            // With size 5, index 4 stepped forward gives 0, and index 0 stepped
                            // back gives 4. With an empty list prevOrNext stays 0, and playSong
                            // does nothing.
                            if (forward) prevOrNext = (currentIndex + 1) % size;
                            else prevOrNext = (currentIndex - 1 + size) % size;
                        }

                        // When a song finishes naturally, wraps to the start of the list (or of
                        // the shuffled order) and loop mode is 0, the first song is loaded but not
                        // started. A step within the shuffled order keeps that order.
                        if ((shuffled ? shuffleCursor : prevOrNext) == 0 && forward &&
                                !fromUser && loopWay == 0) {
                            // In shuffle mode this also reshuffles, starting a new round with the
                            // stopped-at song first.
                            playSong(prevOrNext, false, listOrder);
                        } else {
                            // When shuffled is false, shuffleOrder is regenerated with the new
                            // song first and shuffleCursor is reset to 0.
                            playSong(prevOrNext, playing, !shuffled);
                        }

                        break;
                    // Highlights and scrolls to currentIndex, shows a 1-based position such as 3
                    // of 10, and takes the play state from the playNow extra.
                    case "play_event":
                        boolean playNow = intent.getBooleanExtra("playNow", false);
                        adapter.selectedPosition = currentIndex;
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(currentIndex);
                        playerView.setIndex(currentIndex + 1, listItems.size());
                        if (playNow) playing = true;
                        else playing = false;
                        playerView.setPlaying(playing);
                        break;
                    case "pause_event":
                        playing = false;
                        playerView.setPlaying(playing);
                        break;
                    case "replay_event":
                        // With no songs the player answers too, but nothing plays.
                        playing = listItems.size() > 0;
                        playerView.setPlaying(playing);
                        break;
                    case "list_order_event":
                        // Defaults to true if the extra is missing. Turning shuffle on builds an
                        // order with the current song first and resets the cursor. Turning it off
                        // leaves shuffleOrder as it was.
                        listOrder = intent.getBooleanExtra("list_is_order", true);

                        if (listOrder && listItems.size() > 0) {
                            shuffleWithCurrentFirst(listItems, currentIndex);
                            shuffleCursor = 0;
                        }

                        savePlayerState();

                        break;
                    case "change_loop_event":
                        // A missing extra defaults to 1, which steps and wraps like plain list
                        // play.
                        loopWay = intent.getIntExtra("loop_way", 1);
                        savePlayerState();
                        break;
                }
            }
        }
    }

    /**
     * Handles "AUDIO_PLAYER_PLAYING" broadcasts, which carry position and duration, and shows them
     * as whole seconds.
     */
    final class PlaybackInfoReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("title");
            String artist = bundle.getString("artist");
            String path = bundle.getString("path");
            int duration = bundle.getInt("duration", 0);
            int current = bundle.getInt("current", 0);

            // Clamps so the shown position never passes the duration.
            if (current > duration) current = duration;

            // Integer division truncates, so 61999 becomes 61.
            int durationSeconds = duration / 1000;
            int currentSeconds = current / 1000;

            // shows the current amount played, meaning time played and the full time
            playerView.setProgress(currentSeconds, durationSeconds);
        }
    }

    /**
     * Plays a tapped row at once. Shuffle is true here, so shuffleOrder is rebuilt with the tapped
     * song first and the cursor reset, even in list mode.
     */
    final PlaylistAdapter.OnItemSelectedListener itemListener =
            new PlaylistAdapter.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(int pos) {
            playSong(pos, true, true);
        }
    };
}
