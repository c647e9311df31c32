package com.bravevel.eqchart_rk_1.playlist;

public interface PlayerView {
    void setTitle(String s);
    /**
     * Takes a 1-based position and the list size.
     */
    void setIndex(int i, int j);
    void setProgress(int s, int e);
    void setPlaying(boolean b);
    void setAlbum(String s);
    void setListOrder(boolean listOrder);
    void setLoopWay(int loopWay);
}
