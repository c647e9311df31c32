/*
 * Runs the music player screen for two sources: a phone-side player in a PlaylistFragment (source
 * 2) and an external USB player reached through the PlayerControl controller (source 7). Any other
 * source only shows its name over a hidden player. onCreateView creates both child fragments,
 * wires the listeners and ends with switchPlayList. switchPlayList shows one child, restores that
 * source's cached fields and calls updateTextCover to set overlay and control visibility. Clicks
 * and touches route by inputSource, either to controller.sendAction or to Intents given to
 * audioFragment.player. The local player reports back through audioListener, and the USB side
 * through the public setters.
 */
package com.bravevel.eqchart_rk_1.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.adapter.PlaylistAdapter;
import com.bravevel.eqchart_rk_1.table.OffsetTable;
import com.bravevel.eqchart_rk_1.control.VolumeListener;
import com.bravevel.eqchart_rk_1.control.VolumeRepeater;

/**
 * 主播放器 Fragment
 */

public final class MusicPlayerFragment extends Fragment {
    // ========== 静态成员 ==========
    
    private static final int[] inputLabelIds = {
            R.id.tv_input_1,
            R.id.tv_input_2,
            R.id.tv_input_3,
            R.id.tv_input_4
    };
    
    // ========== 实例成员 ==========
    
    // 子 Fragment
    public UsbPlaylistFragment playlistFragment;  // U盘播放列表
    public PlaylistFragment audioFragment;      // 本地音频播放器
    
    // 输入标签
    private TextView[] inputTextViews;
    
    // 控制按钮
    private Button prevButton;
    private Button nextButton;
    public ToggleButton playPauseButton;
    public Button repeatButton;
    public ToggleButton shuffleButton;
    
    // 信息显示
    public TextView trackNowText;       // 当前曲目序号
    public TextView trackAllText;       // 总曲目数
    private TextView id3View;           // 曲名
    private TextView folderView;        // 文件夹
    public TextView trackFormText;      // 音频格式信息
    public TextView timeMinText;        // 播放时间分（当前）
    public TextView timeSecText;        // 播放时间秒（当前）
    public TextView totalMinText;       // 播放时间分（总长）
    public TextView totalSecText;       // 播放时间秒（总长）
    public ProgressBar progressBar;     // 播放进度条
    
    // 音量控制
    private LinearLayout volumeLayout;
    private TextView volumeText;
    private Button volumeDownButton;
    private Button volumeUpButton;
    private VolumeRepeater volumeRepeater;
    
    // 播放列表覆盖时的文本提示
    private TextView inputCoverText;
    
    // ========== 播放器状态 ==========
    public int playState = 0;
    public int trackForm;
    public int inputSource = 2;          // 当前输入源（2：本地播放，7：USB 播放）
    /**
     * Assigned from outside this class; onDetach sets it back to null.
     */
    public PlayerControl controller;      // 外部控制回调接口
    
    // USB播放信息
    public int trackNowCount, trackAllCount;
    
    // USB 音乐信息
    private String trackId3, folderName;   // 当前曲目信息
    /**
     * Last volume sent to or received from the controller; volumeListener compares against it to
     * skip repeats.
     */
    private int volume = 0;                // 音量值
    
    // 播放状态标志
    private boolean deviceConnected = false; // 媒体源是否已连接
    /**
     * Starts true, so a newly connected device shows the player until setMediaPresent(false)
     * arrives.
     */
    private boolean mediaPresent = true;     // 媒体源是否存在歌曲文件
    
    // 本地播放器状态（切换输入源时恢复显示）
    private boolean playing;
    /**
     * Cached local-player display values. audioListener writes them only while source 2 shows
     * (playing is the exception), and switchPlayList reads them back on return to source 2.
     */
    private String folderText, id3Text;
    private int trackNow, trackAll;
    private int repeatMode;
    
    // 时间相关（单位：秒）
    public int curMinutes, curSeconds;
    public int lastMinutes;
    public int totalMinutes, totalSeconds;
    public int durationSeconds, positionSeconds;
    
    // 重复按钮图标（按下/常态）
    public int repeatPressRes;
    /**
     * updateRepeatIcon swaps this pair. The touch listener shows repeatPressRes on press and
     * repeatIconRes on release.
     */
    public int repeatIconRes;
    
    // ========== 事件监听器 ==========
    
    /**
     * 按钮点击事件监听器
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Input labels are handled first and only while deviceConnected. A label matches none of
        // the later branches, so nothing else fires for it.
        @Override
        public final void onClick(View view) {
            // 若设备已连接，点击数据源标签时切换数据源
            if (deviceConnected) {
                // This indexes inputTextViews, which is built with the same length as
                // OffsetTable.inputCodes.
                for (int i = 0; i < OffsetTable.inputCodes.length; ++i) {
                    if (view == inputTextViews[i]) {
                        controller.selectInput(OffsetTable.inputCodes[i]);
                    }
                }
            }
            
            if (inputSource == 7) {
                // USB 媒体模式
                if (view == playPauseButton) {
                    // 播放/暂停按钮
                    if (playPauseButton.isChecked()) {
                        // ToggleButton flips its checked state before onClick runs, so checked
                        // here means the button has just become checked. That sends action 0;
                        // unchecking sends 1.
                        controller.sendAction(0);
                    } else {
                        controller.sendAction(1);
                    }
                } else if (view == prevButton) {
                    // 上一曲按钮
                    controller.sendAction(3);
                } else if (view == nextButton) {
                    // 下一曲按钮
                    controller.sendAction(4);
                }
            } else if (inputSource == 2) {
                // 本地媒体模式
                if (view == playPauseButton) {
                    // 播放/暂停按钮
                    audioFragment.togglePlayback();
                } else if (view == prevButton) {
                    // 上一曲按钮
                    Intent intent = new Intent();
                    // The local player takes commands as Intents whose "action" extra names the
                    // step; previous and next carry no other extras.
                    intent.putExtra("action", "previous");
                    audioFragment.player.handleCommand(intent);
                } else if (view == nextButton) {
                    // 下一曲按钮
                    Intent intent = new Intent();
                    intent.putExtra("action", "next");
                    audioFragment.player.handleCommand(intent);
                } else if (view == shuffleButton) {
                    // 随机播放按钮
                    Intent intent = new Intent();
                    intent.putExtra("action", "list_shuffle");
                    // listOrder is flipped before it goes into the Intent, so the player receives
                    // the new order. setListOrder then sets shuffleButton's checked state to that
                    // value, overriding the toggle the click already made; for example, true
                    // becomes false and the button ends unchecked.
                    audioFragment.listOrder = !audioFragment.listOrder;
                    intent.putExtra("list_is_order", audioFragment.listOrder);
                    audioFragment.player.handleCommand(intent);
                    audioFragment.playerView.setListOrder(audioFragment.listOrder);
                }
            }
        }
    };
    
    /**
     * 触摸事件监听器（按钮按压效果和音量长按）
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returns false in every branch, so the buttons still run their own touch handling after
        // this one.
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Repeat acts on release rather than on press. The volume buttons repeat while held,
            // and CANCEL also stops the repeater, so a gesture taken over by a parent does not
            // leave it running.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 按下
                if (view == repeatButton) {
                    // 重复按钮切换为按下状态的背景
                    repeatButton.setBackgroundResource(repeatPressRes);
                } else if (view == volumeDownButton || view == volumeUpButton) {
                    // 音量按钮开始调整音量
                    if (view == volumeDownButton) {
                        // Down passes 1 and up passes 0. volumeListener, set as the repeater's
                        // listener in onCreateView, forwards values to the controller.
                        volumeRepeater.start(1);
                    } else if (view == volumeUpButton) {
                        volumeRepeater.start(0);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // 抬起
                if (view == repeatButton) {
                    // 恢复重复按钮常态背景
                    repeatButton.setBackgroundResource(repeatIconRes);
                    
                    // 切换循环方式
                    if (inputSource == 7) {
                        // USB 播放下的切换
                        controller.sendAction(5);
                    } else if (inputSource == 2) {
                        // 本地播放下的切换
                        Intent intent = new Intent();
                        intent.putExtra("action", "loop_way");
                        // The local loop way flips between 1 and 2, and any other value becomes 1.
                        // The new value is sent to the player and echoed through
                        // playerView.setLoopWay, which picks the icon: 1 becomes 2 and shows the
                        // btn_repeat_1 pair.
                        if (audioFragment.loopWay == 1) {
                            audioFragment.loopWay = 2;
                        } else {
                            audioFragment.loopWay = 1;
                        }
                        intent.putExtra("loop_way", audioFragment.loopWay);
                        audioFragment.player.handleCommand(intent);
                        audioFragment.playerView.setLoopWay(audioFragment.loopWay);
                    }
                } else if (view == volumeDownButton || view == volumeUpButton) {
                    // 音量按钮停止调整音量
                    volumeRepeater.stop();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // 取消
                if (view == volumeDownButton || view == volumeUpButton) {
                    volumeRepeater.stop();
                }
            }
            return false;
        }
    };
    
    /**
     * 音量变化监听器
     */
    private VolumeListener volumeListener = new VolumeListener() {
        @Override
        public final void onVolumeChanged(int value) {
            // Equal values are dropped, so a tick that does not move the volume, or a value just
            // stored by setVolume, is not sent back to the controller.
            if (value == volume) return;
            
            volume = value;
            controller.setVolume(volume);
        }
    };
    
    /**
     * USB 播放列表事件监听器
     */
    PlaylistListener usbListener = new PlaylistListener() {
        // 加载更多项目
        @Override
        public final void onLoadMore() {
            controller.loadMore();
        }
        
        @Override
        public final void onItemSelected(int index) {
            controller.selectItem(index);
        }
        
        @Override
        public final void onBack() {
            // Back is forwarded only when playState, last stored by setPlaylistFolder, equals 1.
            if (playState == 1) {
                controller.showFolders();
            }
        }
        
        @Override
        public final void onRefresh() {
            controller.refreshList();
        }
    };
    
    /**
     * 音频播放器事件监听器
     */
    PlayerView audioListener = new PlayerView() {
        @Override
        public final void setLoopWay(int which) {
            // Like every callback here except setPlaying, updates that arrive while another source
            // shows are dropped, not cached. switchPlayList therefore restores the last values
            // seen under source 2.
            if (inputSource != 2) return;
            
            repeatMode = which;
            
            updateRepeatIcon(repeatMode);
        }
        
        @Override
        public final void setProgress(int offset, int duration) {
            if (inputSource != 2) return;
            
            // Offset 125 and duration 200 display as "02:" "05" and "03:" "20".
            curMinutes = offset / 60;
            curSeconds = offset % 60;
            
            timeMinText.setText(String.format("%02d:", curMinutes));
            timeSecText.setText(String.format("%02d", curSeconds));
            
            totalMinutes = duration / 60;
            totalSeconds = duration % 60;
            
            totalMinText.setText(String.format("%02d:", totalMinutes));
            totalSecText.setText(String.format("%02d", totalSeconds));
            
            durationSeconds = duration;
            positionSeconds = offset;
            
            // When the position runs past the duration, for example 210 against 200, the time
            // texts still update but the bar keeps its previous max and progress.
            if (positionSeconds > durationSeconds) return;
            
            // setMax comes first so the new progress is clamped against the new duration, not the
            // old one.
            progressBar.setMax(durationSeconds);
            progressBar.setProgress(positionSeconds);
        }
        
        @Override
        public final void setTitle(String title) {
            if (inputSource != 2) return;
            
            id3Text = title;
            
            id3View.setText(title);
        }
        
        @Override
        public final void setPlaying(boolean bPlaying) {
            // The flag is kept while USB shows so switchPlayList can restore it on return to
            // source 2; the button follows the phone player only while source 2 shows.
            playing = bPlaying;
            if (inputSource == 2) playPauseButton.setChecked(playing);
        }
        
        @Override
        public final void setIndex(int count, int total) {
            if (inputSource != 2) return;
            
            trackNow = count;
            trackAll = total;
            
            trackNowText.setText(String.format("%d", trackNow));
            trackAllText.setText(String.format("%d", trackAll));
        }
        
        @Override
        public final void setAlbum(String album) {
            if (inputSource != 2) return;
            
            folderText = album;
            folderView.setText(folderText);
        }
    
        @Override
        public final void setListOrder(boolean isOrder) {
            if (inputSource != 2) return;
        
            if (isOrder) {
                shuffleButton.setChecked(true);
            } else {
                shuffleButton.setChecked(false);
            }
        }
    };
    
    // ========== 创建视图 ==========
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both child fragments and their listeners are created anew each time the view is created.
        // commit schedules the add transaction rather than running it, so the children's views,
        // including playlistFragment.adapter, appear only after it executes.
        View root = inflater.inflate(R.layout.fragment_music_player, container, false);
        
        // 创建播放列表 Fragment
        playlistFragment = new UsbPlaylistFragment();
        // Listeners are wired before add, so each child has its callback from its own onCreateView
        // onward.
        playlistFragment.listener = usbListener;
        
        audioFragment = new PlaylistFragment();
        audioFragment.playerView = audioListener;
        
        // 添加子 Fragment
        getChildFragmentManager().beginTransaction()
                .add(R.id.layout_usb_play, playlistFragment)
                .add(R.id.layout_audio_play, audioFragment)
                .commit();
        
        // 输入源标签
        inputTextViews = new TextView[OffsetTable.inputCodes.length];
        for (int i = 0; i < OffsetTable.inputCodes.length; ++i) {
            // inputLabelIds has four entries, so OffsetTable.inputCodes must not be longer. Codes are
            // 1-based into input_item: code 2 takes item 1.
            inputTextViews[i] = (TextView) root.findViewById(inputLabelIds[i]);
            inputTextViews[i].setText(getResources().getStringArray(R.array.input_item)[OffsetTable.inputCodes[i] - 1]);
            inputTextViews[i].setOnClickListener(buttonClickListener);
        }
        
        // 信息显示
        trackNowText = (TextView) root.findViewById(R.id.tv_track_now);
        trackAllText = (TextView) root.findViewById(R.id.tv_track_all);
        id3View = (TextView) root.findViewById(R.id.tv_id3);
        folderView = (TextView) root.findViewById(R.id.tv_folder);
        trackFormText = (TextView) root.findViewById(R.id.tv_track_form);
        timeMinText = (TextView) root.findViewById(R.id.tv_time_min);
        timeSecText = (TextView) root.findViewById(R.id.tv_time_sec);
        totalMinText = (TextView) root.findViewById(R.id.tv_time_total_min);
        totalSecText = (TextView) root.findViewById(R.id.tv_time_total_sec);
        progressBar = (ProgressBar) root.findViewById(R.id.music_progressbar);
        
        // 播放器控制按钮
        prevButton = (Button) root.findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(buttonClickListener);
        nextButton = (Button) root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(buttonClickListener);
        playPauseButton = (ToggleButton) root.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(buttonClickListener);
        repeatButton = (Button) root.findViewById(R.id.btn_repeat);
        repeatButton.setOnTouchListener(touchListener);
        shuffleButton = (ToggleButton) root.findViewById(R.id.btn_shuffle);
        shuffleButton.setOnClickListener(buttonClickListener);
        
        // 默认图标
        repeatIconRes = R.drawable.btn_repeat_all_normal;
        // The repeat-all pair is the default until setLoopWay reports 2.
        repeatPressRes = R.drawable.btn_repeat_all_press;
        repeatButton.setBackgroundResource(repeatIconRes);
        
        // 音量控制
        volumeLayout = (LinearLayout) root.findViewById(R.id.layout_vol);
        volumeText = (TextView) root.findViewById(R.id.tv_music_vol);
        // The label is built from the music_vol string and the current volume, which starts at 0.
        volumeText.setText(getResources().getString(R.string.music_vol) + String.format("%d", volume));
        volumeDownButton = (Button) root.findViewById(R.id.btn_vol_sub);
        volumeDownButton.setOnTouchListener(touchListener);
        volumeUpButton = (Button) root.findViewById(R.id.btn_vol_add);
        volumeUpButton.setOnTouchListener(touchListener);
        volumeRepeater = new VolumeRepeater((byte) 0);
        volumeRepeater.listener = volumeListener;
        
        // 输入源覆盖提示文本
        inputCoverText = (TextView) root.findViewById(R.id.tv_input_cover);
        
        // 主播放器区域
        musicPlayerLayout = (LinearLayout) root.findViewById(R.id.layout_musicplayer_all);
        
        // 初始化播放列表
        switchPlayList();
        
        // switchPlayList has run with every view assigned, so the visible child, the highlighted
        // label and the overlay already match inputSource.
        return root;
    }
    
    // ========== 播放列表操作方法 ==========
    
    public static void refresh() {
    }
    
    /**
     * 清除播放列表
     */
    public final void clearPlaylist() {
        // Both steps act on the USB child only; the local player's list is untouched.
        playlistFragment.clearList();
        playlistFragment.setTrackInfo("");
    }
    
    /**
     * 在指定位置插入播放列表项目
     *
     * @param pos 项目位置
     * @param index 项目索引
     * @param name 项目名称
     */
    public final void addPlaylistItemAt(int pos, int index, String name) {
        // Names and indices are inserted at the same pos so the two lists stay aligned. pos must
        // lie between 0 and the current size, or ArrayList.add throws.
        if (playlistFragment.adapter != null) {
            PlaylistAdapter adapter = playlistFragment.adapter;
            adapter.names.add(pos, name);
            adapter.indices.add(pos, index);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 添加项目到播放列表末尾
     *
     * @param index 项目索引
     * @param name 项目名称
     */
    public final void addPlaylistItem(int index, String name) {
        if (playlistFragment.adapter != null) {
            PlaylistAdapter adapter = playlistFragment.adapter;
            // Appending to both lists keeps each name paired with its index.
            adapter.names.add(name);
            adapter.indices.add(index);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 设置播放列表状态与标题
     *
     * @param playState 播放状态
     * @param title     标题文本
     */
    public final void setPlaylistFolder(int playState, String title) {
        // playState is stored here for onBack and also copied into the adapter; the title replaces
        // the list header.
        this.playState = playState;
        playlistFragment.adapter.playState = playState;
        playlistFragment.titleText.setText(title);
    }
    
    /**
     * 高亮显示播放列表中的项目
     *
     * @param pos 要选择的项目位置
     */
    public final void setPlaylistSelection(int pos) {
        // Only the highlight changes; setPlaylistTrack handles scrolling.
        if (playlistFragment.adapter != null) {
            PlaylistAdapter adapter = playlistFragment.adapter;
            // refresh uses -1 to mean no selection.
            adapter.selection = pos;
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 将播放列表定位到指定项目
     *
     * @param pos 项目位置
     */
    public final void setPlaylistTrack(int pos) {
        // Scrolls so pos is visible without changing the highlight.
        playlistFragment.recyclerView.scrollToPosition(pos);
    }
    
    // ========== 数据设置 ==========
    
    /**
     * 设置输入源并切换显示
     *
     * @param source 输入源码
     */
    public final void setInputSource(int source) {
        // A repeat of the current source returns early, so switchPlayList and its USB reset run
        // only on a real change.
        if (source == inputSource) return;
        
        inputSource = source;
        
        switchPlayList();
    }
    
    /**
     * 设置音量并更新音量文本
     *
     * @param vol 音量值
     */
    public final void setVolume(int vol) {
        // The repeater gets the new value so a held button continues from it. volumeListener then
        // drops an equal value instead of echoing it.
        volume = vol;
        volumeRepeater.volume = volume;
        
        volumeText.setText(String.format("%s %d", getResources().getString(R.string.music_vol), volume));
    }
    
    /**
     * 设置当前曲目 ID3标签（仅 USB 播放）
     *
     * @param trackId3 ID3标签字符串
     */
    public final void setTrackId3(String trackId3) {
        // Values that arrive while the local player shows are dropped, not cached. switchPlayList
        // restores only what was stored under source 7.
        if (inputSource != 7) return;
        
        this.trackId3 = trackId3;
        
        id3View.setText(this.trackId3);
    }
    
    /**
     * 设置当前文件夹名（仅 USB 播放）
     *
     * @param folderName 文件夹名
     */
    public final void setFolderName(String folderName) {
        if (inputSource != 7) return;
        
        this.folderName = folderName;
        
        folderView.setText(this.folderName);
    }
    
    /**
     * 启动本地播放
     */
    public final void startPlayback() {
        // Toggles only when the state differs, so repeated calls leave playback as it is.
        if (!audioFragment.playing) {
            audioFragment.togglePlayback();
        }
    }
    
    /**
     * 暂停本地播放
     */
    public final void pausePlayback() {
        // Same guard as startPlayback, in reverse.
        if (audioFragment.playing) {
            audioFragment.togglePlayback();
        }
    }
    
    // ========== 播放列表切换 ==========
    
    /**
     * 切换显示播放列表（USB 或本地媒体）
     */
    private void switchPlayList() {
        new StringBuilder("switchPlayList: ").append(inputSource);
        
        // Highlights the label whose code matches inputSource; an unknown code highlights label 0.
        selectInput(indexOfInput(inputSource));
        
        // One transaction shows the active child and hides the other. commitAllowingStateLoss lets
        // it run after the activity has saved its state, but that change is then not saved. For
        // any other source nothing is committed, and both children keep their current visibility.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        
        switch (inputSource) {
            case 7: // 硬件播放
                // 恢复 USB 播放信息
                trackNowText.setText(String.format("%d", trackNowCount));
                trackAllText.setText(String.format("%d", trackAllCount));
                if (trackId3 != null) id3View.setText(trackId3);
                if (folderName != null) folderView.setText(folderName);
                
                transaction
                        .show(playlistFragment)
                        .hide(audioFragment)
                        .commitAllowingStateLoss();
                break;
            
            case 2: // 软件播放
                // 恢复本地播放信息
                trackNowText.setText(String.format("%d", trackNow));
                trackAllText.setText(String.format("%d", trackAll));
                if (id3Text != null) id3View.setText(id3Text);
                if (folderText != null) folderView.setText(folderText);
                
                // 显示当前音频播放器状态
                playPauseButton.setChecked(playing);
                updateRepeatIcon(repeatMode);
                transaction.show(audioFragment).hide(playlistFragment).commitAllowingStateLoss();
                break;
            
            default:
                break;
        }
        
        // Runs for every source, including the ones with no case above.
        updateTextCover();
    }
    
    private void updateRepeatIcon(int repeatMod) {
        // 2 selects the btn_repeat_1 pair; 0, 1 or any other value selects the repeat-all pair.
        // The press resource is stored as well, so the next press uses the matching pair.
        if (repeatMod == 2) {
            repeatIconRes = R.drawable.btn_repeat_1_normal;
            repeatPressRes = R.drawable.btn_repeat_1_press;
        } else {
            repeatIconRes = R.drawable.btn_repeat_all_normal;
            repeatPressRes = R.drawable.btn_repeat_all_press;
        }
        
        repeatButton.setBackgroundResource(repeatIconRes);
    }
    
    private LinearLayout musicPlayerLayout;
    
    /**
     * 根据输入源更新覆盖层提示文本与控件可见性
     */
    private void updateTextCover() {
        new StringBuilder("updateTextCover: ").append(inputSource);
        switch (inputSource) {
            case 2: // 显示软件播放
                musicPlayerLayout.setVisibility(View.VISIBLE);
                inputCoverText.setVisibility(View.INVISIBLE);
                shuffleButton.setVisibility(View.VISIBLE);
                // The volume row is for the USB player (7) alone. Sources other than 2 never set
                // shuffleButton, so it keeps whatever visibility it last had.
                volumeLayout.setVisibility(View.GONE);
                trackFormText.setVisibility(View.GONE);
                break;
            
            case 7:// 显示硬件播放
                // Every call under source 7 empties the USB list and resets the track, title and
                // time fields, including calls from setDeviceConnected and setMediaPresent.
                playlistFragment.clearList();
                playlistFragment.refresh();
                trackNowText.setText("");
                trackAllText.setText("");
                folderView.setText("");
                id3View.setText("");
                timeMinText.setText("00:");
                timeSecText.setText("00");
                totalMinText.setText("00:");
                totalSecText.setText("00");
                progressBar.setProgress(0);
                playlistFragment.setTrackInfo("");
                
                // A disconnected device takes precedence over missing media. INVISIBLE hides the
                // player but keeps its space in the layout.
                if (!deviceConnected) { // 媒体源未连接
                    musicPlayerLayout.setVisibility(View.INVISIBLE);
                    inputCoverText.setVisibility(View.VISIBLE);
                    inputCoverText.setText(getResources().getString(R.string.device_disconnected));
                } else { // 媒体源已连接
                    if (!mediaPresent) { // 但没有媒体
                        musicPlayerLayout.setVisibility(View.INVISIBLE);
                        inputCoverText.setVisibility(View.VISIBLE);
                        inputCoverText.setText(getResources().getString(R.string.no_media));
                    } else { // 有媒体
                        musicPlayerLayout.setVisibility(View.VISIBLE);
                        inputCoverText.setVisibility(View.INVISIBLE);
                        inputCoverText.setText("");
                    }
                }
                
                // These are shown whether or not a device is connected.
                trackFormText.setVisibility(View.VISIBLE);
                volumeLayout.setVisibility(View.VISIBLE);
                break;
            
            default:// 显示其他输入源名称
                musicPlayerLayout.setVisibility(View.INVISIBLE);
                
                inputCoverText.setVisibility(View.VISIBLE);
                // The overlay shows input_item at inputSource - 1; for example, code 3 reads item
                // 2.
                inputCoverText.setText(getResources().getStringArray(R.array.input_item)[inputSource - 1]);
                break;
        }
    }
    
    /**
     * 高亮对应标签并重置其他标签
     */
    private void selectInput(int input) {
        // Clears every label first so that exactly one stays selected. input must be below
        // OffsetTable.inputCodes.length.
        for (int i = 0; i < OffsetTable.inputCodes.length; ++i) {
            inputTextViews[i].setSelected(false);
        }
        
        inputTextViews[input].setSelected(true);
    }
    
    /**
     * 查找输入源码在索引表中的位置，找不到时返回 0
     */
    private static int indexOfInput(int input) {
        // Returns on the first match, so a duplicate code resolves to its earlier index.
        int index = 0;
        for (; index < OffsetTable.inputCodes.length; ++index) {
            if (input == OffsetTable.inputCodes[index]) return index;
        }
        return 0;
    }
    
    // ========== USB 设备连接状态 ==========
    
    /**
     * 设置 USB 设备连接状态
     *
     * @param isConnected true 表示设备已连接，false 表示断开
     */
    public final void setDeviceConnected(boolean isConnected) {
        // Unlike setMediaPresent, this refreshes the overlay even when the value is unchanged.
        // Under source 7 that also clears the USB list.
        deviceConnected = isConnected;
        
        updateTextCover();
    }
    
    // ========== 媒体存在状态 ==========
    
    /**
     * 设置媒体存在状态
     *
     * @param isPresent true 表示有媒体存在，false 表示无媒体
     */
    public final void setMediaPresent(boolean isPresent) {
        // An unchanged value returns early, so the overlay and USB list are left alone.
        if (mediaPresent == isPresent) return;
        
        mediaPresent = isPresent;
        
        updateTextCover();
    }
    
    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
    }
    
    @Override
    public final void onDetach() {
        // controller stays null until it is reassigned after a new attach.
        controller = null;
        super.onDetach();
    }
}
