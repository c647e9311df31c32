/*
 * Shows the USB folder and track list in a RecyclerView. It passes item taps, load-more requests,
 * back and refresh taps to the PlaylistListener that MusicPlayerFragment assigns before adding it.
 * The parent also fills the list by writing to adapter.names and adapter.indices, and sets
 * titleText and recyclerView directly, which is why those fields are package-private. onDetach
 * drops the listener.
 */
package com.bravevel.eqchart_rk_1.playlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.eqchart_rk_1.R;
import com.bravevel.eqchart_rk_1.adapter.PlaylistAdapter;

import java.util.ArrayList;

/**
 * U盘播放列表 Fragment
 */

public final class UsbPlaylistFragment extends Fragment {
    // ========== 控件 ==========
    
    private Button backButton;              // 返回按钮
    TextView titleText;             // 标题文本
    private TextView trackInfoText;         // 曲目信息文本
    private Button refreshButton;           // 刷新按钮
    
    RecyclerView recyclerView;      // 播放列表列表
    
    // ========== 数据 ==========
    
    private ArrayList<String> playlistNames;    // 播放列表项名称
    private ArrayList<Integer> playlistIndices; // 播放列表项索引
    
    /**
     * Null until the view is created. clearList, refresh and the parent's list methods
     * return early while it is null, except setPlaylistFolder.
     */
    PlaylistAdapter adapter;    // 适配器
    
    // ========== 回调 ==========
    
    // 回调接口（由父 Fragment 设置）
    PlaylistListener listener;
    
    // ========== 列表事件监听器 ==========
    
    PlaylistAdapter.ItemClickListener adapterItemListener = new PlaylistAdapter.ItemClickListener() {
        @Override
        public final void onItemClick(int position) {
            // The adapter position is forwarded unchanged; the parent passes it to
            // controller.selectItem.
            listener.onItemSelected(position);
        }
    };
    
    /**
     * Fires when the adapter asks for more rows; the parent answers with controller.loadMore.
     */
    PlaylistAdapter.LoadMoreListener adapterLoadListener = new PlaylistAdapter.LoadMoreListener() {
        @Override
        public final void onLoadMore() {
            // 回调接口，加载更多项目
            listener.onLoadMore();
        }
    };
    
    // ========== 按钮点击事件监听器 ==========
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Compares by identity; any other view is ignored.
            if (view == backButton) {
                // 返回
                listener.onBack();
            } else if (view == refreshButton) {
                // 刷新
                listener.onRefresh();
            }
        }
    };
    
    // ========== 创建与销毁 ==========
    
    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
    }
    
    @Override
    public final void onDetach() {
        // 清除回调接口
        listener = null;
        super.onDetach();
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_usb_play, container, false);
        
        // 标题栏
        backButton = (Button) root.findViewById(R.id.btn_playlist_back);
        backButton.setOnClickListener(clickListener);
        titleText = (TextView) root.findViewById(R.id.tv_playlist_title);
        // The header reads folder_list until the parent calls setPlaylistFolder with a title.
        titleText.setText(getResources().getString(R.string.folder_list));
        trackInfoText = (TextView) root.findViewById(R.id.tv_track_info);
        refreshButton = (Button) root.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(clickListener);
        
        // 适配器
        playlistNames = new ArrayList<String>();
        playlistIndices = new ArrayList<Integer>();
        
        // 播放列表
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview_usb_play);
        adapter = new PlaylistAdapter(getActivity(), playlistNames, playlistIndices);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.shape_playlist_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        
        // The click and load-more hooks are set after the adapter is attached, and both forward to
        // listener.
        adapter.itemListener = adapterItemListener;
        adapter.loadMoreListener = adapterLoadListener;
        
        return root;
    }
    
    /**
     * Names and indices are cleared together so they stay aligned.
     */
    public final void clearList() {
        if (adapter == null) return;
        adapter.names.clear();
        adapter.indices.clear();
        adapter.notifyDataSetChanged();
    }
    
    public final void refresh() {
        if (adapter == null) return;
        // Removes the highlight and redraws; the items themselves stay.
        adapter.selection = -1;
        adapter.notifyDataSetChanged();
    }
    
    public final void setTrackInfo(String info) {
        // The parent passes an empty string to blank this line when it clears the list.
        trackInfoText.setText(info);
    }
}
