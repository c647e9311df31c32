/*
 * Tracks whether a phone call is in progress and reports each change to one static
 * CallStateCallback. A broadcast with any action other than a new outgoing call registers the
 * shared static listener with TelephonyManager for call-state events. The listener keeps a static
 * in-call flag. It fires onCallBusy when ringing or off-hook starts a call, and onCallIdle when
 * the state returns to idle. setCallback may be called at any time and replaces the target for all
 * instances.
 */
package com.bravevel.eqchart_rk_1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver
{
    /**
     * Static, so the flag lives across receiver instances and broadcasts.
     */
    private static boolean inCall = false;
    private static CallStateCallback callback;

    /**
     * One listener for all receiver instances, so registering it again on each broadcast replaces
     * the registration instead of adding one.
     */
    static final PhoneStateListener phoneListener = new PhoneStateListener()
    {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);

            // Reports only transitions: RINGING then OFFHOOK fires onCallBusy once, and the IDLE
            // after them fires onCallIdle once.
            switch (state)
            {
            case TelephonyManager.CALL_STATE_IDLE:
                if (inCall)
                {
                    inCall = false;

                    // With no callback set the flag still changes, so a callback set mid-call
                    // hears only the next transition.
                    if (PhoneReceiver.callback != null)
                    {
                        if (inCall)
                        {
                            PhoneReceiver.callback.onCallBusy();
                        }
                        else
                        {
                            PhoneReceiver.callback.onCallIdle();
                        }
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                // The flag is set before the callback check, so the busy branch below is the one
                // that runs.
                if (!inCall)
                {
                    inCall = true;

                    if (PhoneReceiver.callback != null)
                    {
                        if (inCall)
                        {
                            PhoneReceiver.callback.onCallBusy();
                        }
                        else
                        {
                            PhoneReceiver.callback.onCallIdle();
                        }
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (!inCall)
                {
                    inCall = true;

                    if (PhoneReceiver.callback != null)
                    {
                        if (inCall)
                        {
                            PhoneReceiver.callback.onCallBusy();
                        }
                        else
                        {
                            PhoneReceiver.callback.onCallIdle();
                        }
                    }
                }
                break;
            }
        }
    };

    public static void setCallback(CallStateCallback callback)
    {
        PhoneReceiver.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The flag only starts changing after the first broadcast that reaches this registration.
        if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener and the in-call state it updates are shared by all instances.
            manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
