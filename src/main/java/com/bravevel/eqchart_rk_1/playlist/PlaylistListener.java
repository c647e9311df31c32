package com.bravevel.eqchart_rk_1.playlist;

/**
 * 播放列表回调接口（MusicPlayerFragment <----> UsbPlaylistFragment）
 */

public interface PlaylistListener {
    // 播放列表项被选中
    void onItemSelected(int position);
    
    // 加载更多项目
    void onLoadMore();
    
    // 返回按钮
    void onBack();
    
    // 刷新按钮
    void onRefresh();
}
