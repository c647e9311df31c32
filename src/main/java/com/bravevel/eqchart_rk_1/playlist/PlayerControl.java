/*
 * Callbacks that MusicPlayerFragment calls through its controller field for USB actions, volume,
 * list navigation and input selection.
 */
package com.bravevel.eqchart_rk_1.playlist;

/**
 * 播放控制接口
 */

public interface PlayerControl {
    // 选择播放列表项
    void selectItem(int item);
    
    // 发送播放控制命令
    void sendAction(int action);
    
    // 设置音量
    void setVolume(int value);
    
    // 高层命令
    
    void refreshList();
    
    void showFolders();
    
    // 加载更多项目
    void loadMore();
    
    // 切换输入源
    void selectInput(int code);
}
