/*
 * Changes volume step by step in one direction until stopped. start(dir) applies one step at once
 * and starts a Timer that posts message 0 to handler, and handler calls onTick on its own thread
 * until stop() clears running. The step size grows with the tick count since the run began. volume
 * is clamped to minVolume..maxVolume before every report to listener.
 */
package com.bravevel.eqchart_rk_1.control;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public final class VolumeRepeater {
    Timer timer;

    private int direction;
    private boolean running;
    private int tick;
    private int step;

    /**
     * Both limits stay 0 with the no-arg constructor, so every up step then clamps volume to at
     * most 0.
     */
    public	int minVolume;
    public	int maxVolume;
    public int	volume;

    TimerTask timerTask;

    public VolumeListener listener;

    /**
     * The no-arg Handler binds to the Looper of the creating thread, so onTick and listener run on
     * that thread and not on the Timer's.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what)
            {
                case 0:
                    // A tick the timer posted while stop() ran is dropped too.
                    if (running) onTick();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VolumeRepeater() {}

    // Sets up a volume range of 0 to 100
    public VolumeRepeater(byte marker)
    {
        minVolume = 0;
        maxVolume = 100;
    }

    /**
     * Does nothing unless running. tick is left as it is here and is reset by the next start().
     */
    public final void stop()
    {
        if(running)
        {
            handler.removeMessages(0);

            timer.cancel();
            timer = null;

            timerTask.cancel();

            timerTask = null;
            running = false;
        }
    }

    /**
     * dir 0 raises and 1 lowers the volume. A call while already running only switches direction
     * and applies one more step, without resetting tick or the timer.
     */
    public final void start(int dir)
    {
        this.direction = dir;

        if(!running)
        {
            timer = new Timer();
            timerTask = new TimerTask(){

                @Override
                public void run()
                {
                    Message message = Message.obtain();

                    message.what = 0;

                    handler.sendMessage(message);
                }
            };

            // The first tick comes after 500 ms and the next ones every 50 ms, giving time for a
            // single step before repeating starts.
            timer.schedule(timerTask, 500, 50);
            running = true;
            tick = 0;
        }

        onTick();
    }

    /**
     * Ticks 1 to 19 step by 1, ticks 20 to 39 by 3, and later ticks by 10. For example, going up
     * from 0 gives 19 after tick 19, 79 after tick 39, 99 after tick 41, and tick 42 clamps to
     * 100. Any direction other than 0 or 1 leaves volume unchanged but still reports it.
     */
    final void onTick()
    {
        tick++;

        if(tick < 20) step = 1;
        else if(tick < 40) step = 3;
        else step = 10;

        if (direction == 0)
        {
            volume += step;

            if (volume >= maxVolume) volume = maxVolume;
        }
        else if(direction == 1)
        {
            volume -= step;
            if(volume < minVolume)volume = minVolume;
        }

        // listener must be set before start(). It receives a value on every tick, even when the
        // volume is held at a limit.
        listener.onVolumeChanged(volume);
    }
}
