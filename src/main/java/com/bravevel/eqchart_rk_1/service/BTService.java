/*
 * Android bound service that finds BLE devices, opens a GATT link to one of them, keeps a local
 * mirror of the device's numbered value slots and eight presets in step with it, and browses and
 * drives a music player on the device. Public methods called from the UI mostly set flags, values
 * and cursors. A background link thread turns those into framed commands and resends them until
 * they are acknowledged. Notifications arrive in gattCallback, which reassembles frames, checks
 * their CRC and clears the matching flags. Every outcome reaches the bound DeviceCallback as a
 * numbered message through handler, so controller and deviceAddress must be set before connect is
 * called.
 */
package com.bravevel.eqchart_rk_1.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bravevel.eqchart_rk_1.table.CommandTable;
import com.bravevel.eqchart_rk_1.value.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT callback thread, the link thread and the handler's thread all work on the same fields.
 * The synchronized methods lock the service instance, but the GATT callback and the link thread's
 * loop read and write most flags and counters without that lock.
 */
public class BTService extends Service
{
    /**
     * Created in onCreate and returned by onBind, so in-process clients reach the instance through
     * LocalBinder.getService.
     */
    private LocalBinder binder;

    /**
     * Must hold a device address before connect runs, because connect passes it straight to
     * getRemoteDevice. The scan callback reports addresses in the same string form.
     */
    public String deviceAddress;
    public BluetoothAdapter adapter = null;
    private BluetoothDevice connectedDevice = null;
    private BluetoothGatt gatt = null;
    /**
     * Both are looked up in onServicesDiscovered under SERVICE_UUID and cleared by disconnect.
     * sendCommand writes every outgoing frame to writeChar, and notifications from readChar feed
     * onCharacteristicChanged.
     */
    private BluetoothGattCharacteristic writeChar = null, readChar = null;
    private static UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static UUID WRITE_CHAR_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static UUID READ_CHAR_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor on readChar that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE,
     * after notifications have been enabled locally.
     */
    private static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public DeviceCallback controller;

    /**
     * rxIndex, frameLength and frameStarted carry the receive reassembly state across
     * notifications. slotScanPos and flagScanPos are round-robin cursors for the write and read
     * passes over the slots. writePos is the next free index in txBuffer and is shared by every
     * sender on the link thread.
     */
    private int rxCount = 0, txLength = 0, rxIndex = 0, frameLength = 0, slotScanPos = 0, flagScanPos = 0, writePos = 0;
    private boolean frameStarted = false;
    public boolean scanning = false;
    public ArrayList<BluetoothDevice> scanResults;

    public boolean connected;
    public boolean busy;
    public boolean ready = false;
    /**
     * handshakeSlot is a 1-based slot number; code indexes slots with handshakeSlot - 1.
     * expectedId is compared with the ping reply. pollPhase counts slow ticks up to three between
     * preset passes. retryCount counts GATT disconnects. selectedPreset names the preset that a
     * save acknowledgement is credited to.
     */
    public int expectedId, handshakeSlot, pollPhase, retryCount, usbStatus, selectedPreset;
    public int folderCursor = 0, trackCursor = 0;
    /**
     * Bounds every loop over slots and every bulk-read clip. The constructor fills exactly 4096
     * entries, so this must not exceed that length.
     */
    public int slotCapacity = 4096;

    /**
     * Index is the slot id as sent on air, one less than the numbers taken by setSlot,
     * setSlotAndEnable and getSlotValue. Each entry holds a value, a write-pending flag, a
     * read-pending flag and a retry counter that the senders advance and the acknowledgements
     * reset.
     */
    public HeartbeatState[] slots = new HeartbeatState[4096];
    /**
     * Eight entries indexed from 0, while frames number presets from 1. Each entry keeps a 14-byte
     * name, the name-read, save and recall pending flags and a retry counter.
     */
    public NameBuffer[] presets;
    /**
     * Filled in depth-first order during a folder scan, because subfolders are inserted right
     * after their parent. Index 0 is the root added by resetFolderTree.
     */
    public ArrayList<PacketInfo> folders;
    /**
     * Appended in scan order. Each track stores its folder's index through setLength and its
     * cluster through setCommand.
     */
    public ArrayList<StringPacket> tracks;
    /**
     * Receive the text of ID3 replies. Their flags show which of the two replies has arrived, and
     * id3Reading ends once both are set.
     */
    public PacketInfo curFolder;
    public StringPacket curTrack;

    private LinkThread linkThread;
    /**
     * linkRunning keeps LinkThread looping and active gates its player and folder part.
     * pingPending, pollEnabled, queryPending, bulkSyncing, verifyPending and bulkSweep select
     * slow-tick work. sendBlocked chooses the save command. cmdPending tells flushCommands that
     * cmdBuffers hold data. folderScanning, listDirty and inFolderMode steer the folder scan, and
     * inFrame belongs to the music sub-frame parser.
     */
    private boolean linkRunning, pingPending, ackReceived, pollEnabled, resendPending, queryPending, bulkSyncing,
            verifyPending, sendBlocked, bulkSweep, inFrame, active, cmdPending, folderScanning, listDirty, inFolderMode,
            id3Reading, playerCommandPending, pendingTrack;
    /**
     * sleepTicks sets the loop delay in units of 10 ms. tickCounter groups three loop passes into
     * one slow tick. The scan, ID3, ping, bulk and sweep counters time out their exchanges. The
     * position, duration and track fields hold the last player status decoded from the device.
     */
    private int sleepTicks, tickCounter, pingCounter, pollCounter, spareCounter, queryWait, bulkStep, bulkIndex, bulkRound,
            sweepEnd, sweepIndex, sweepWait, progressTicks, positionMinutes, positionSeconds, durationMinutes, durationSeconds, trackNow, trackAll,
            idleTicks, scanTicks, scanRetries, id3Timer, id3Retries, playerCommand, trackIndex, frameIndex, subFrameLength,
            pendingValue, activePreset, lastPreset;
    /**
     * The *Saved copies form a checkpoint taken before each folder-scan request, so a request that
     * times out can be rolled back to that point and sent again.
     */
    private int folderWriteIndex = 0, folderCountSaved = 0, folderTotal = 0, folderTotalSaved = 0,
            trackIndexSaved = 0, pageIndex = 0, reCheckCount = 0;
    /**
     * Set by connect, the connection callback and disconnect. onCharacteristicChanged ignores
     * data, and sendCommand skips the write, unless this is STATE_CONNECTED.
     */
    private int connState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Holds the 14 name bytes of a name-read reply before they are passed to the preset's setName.
     */
    private byte[] presetBuffer;
    /**
     * Five 3-byte command entries with a send flag. flushCommands packs every flagged entry into
     * one command-114 frame.
     */
    private ByteStore[] cmdBuffers;
    /**
     * frameBuffer holds one music sub-frame of up to 80 bytes. rxFrame holds one link frame.
     * rxBuffer receives each notification and txBuffer builds each outgoing frame, 512 bytes each.
     */
    private byte[] frameBuffer, rxBuffer, txBuffer, rxFrame;

    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public final void onLeScan(
                        BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                    // Each device is reported only once through event 100, until scanResults is
                    // cleared. Repeat advertisements from a listed device are dropped here.
                    if (!scanResults.contains(device))
                    {
                        scanResults.add(device);
                        String str = device.getName()+ "     RSSI: " + rssi + "dB\n" + device.getAddress();
                        postText(device.getAddress());
                    }
                }
            };

    /**
     * Ends an LE scan and posts event 101, which reaches controller.onScanFinished. stopScan
     * removes this task when a scan is stopped early, so the finish event is not posted for that
     * stop.
     */
    public Runnable stopScanTask = new Runnable()
    {
        @Override
        public final void run()
        {
            scanning = false;
            adapter.stopLeScan(scanCallback);
            postEvent(101);
        }
    };

    /**
     * connect posts this task five seconds ahead. It only reports failure through event 2 if the
     * link is still connecting then. Service discovery and the reconnect path remove it first.
     */
    private Runnable connectTimeout = new Runnable()
    {
        @Override
        public final void run()
        {
            if (connState == BluetoothProfile.STATE_CONNECTING) postEvent(2);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] btRead = characteristic.getValue();
            String str;

            if (connState == BluetoothProfile.STATE_CONNECTED)
            {
                // The notification bytes are copied into rxBuffer and then scanned one at a time,
                // feeding the frame state machine below.
                rxCount = btRead.length;
                if (rxCount > 0)
                {
                    System.arraycopy(btRead, 0, rxBuffer, 0, rxCount);

                    for (int i = 0; i < rxCount; i++)
                    {
                        byte b = rxBuffer[i];
                        if (frameStarted)
                        {
                            rxIndex++;
                            if (rxIndex >= rxFrame.length)
                            {
                                rxIndex = 0;
                                frameStarted = false;
                            }
                            rxFrame[rxIndex] = b;

                            // Byte 1 is L. For example, a 17-byte frame carries 15 here.
                            if (rxIndex == 1) frameLength = b&0xFF;

                            // A frame ends at index frameLength + 1. For frameLength 15, the frame
                            // completes at rxIndex 16, the CRC is computed over indexes 0..14, and
                            // it is compared with the big-endian pair at indexes 15 and 16. The
                            // frameLength > 0 test keeps a frame from completing before byte 1 has
                            // arrived.
                            if ((frameLength > 0) && (rxIndex == frameLength+2-1))
                            {
                                int crc = Crc16.computeCrc16(rxFrame, frameLength);
                                int packetCrc = ((rxFrame[rxIndex-1]&0xFF)<<8) | (rxFrame[rxIndex]&0xFF);
                                if (crc == packetCrc)
                                {
                                    // The command byte uses the same numbers that sendCommand uses
                                    // for the matching requests: 0 ping, 1 recall, 3 slot write, 4
                                    // name read, 6 slot read, 16 and 17 save, 49 sweep, 97 bulk
                                    // read and 113 music player.
                                    switch (rxFrame[2])
                                    {
                                        case 0:
                                        {
                                            // Ping reply: a big-endian id in bytes 3..4. A match
                                            // gives event 1 (connected) unless ackReceived was set
                                            // by a handshake-slot read of 1 during the ping, in
                                            // which case it gives event 2 like a mismatch.
                                            int val = ((rxFrame[3]&0xFF)<<8)|(rxFrame[4]&0xFF);
                                            if (val == expectedId)
                                            {
                                                if (ackReceived) postEvent(2);
                                                else postEvent(1);
                                            }
                                            else
                                            {
                                                postEvent(2);
                                            }
                                            // Clearing pingPending stops the 30-tick ping timeout
                                            // in the link thread, and it also lets the keep-alive
                                            // poll run.
                                            pingPending = false;
                                            pingCounter = 0;
                                            break;
                                        }

                                        case 1:
                                        {
                                            // Presets are numbered from 1 on air. The
                                            // acknowledgement counts only if it names the preset
                                            // most recently sent by sendPresetRecall and that
                                            // preset is still pending. Otherwise nothing changes
                                            // and the recall keeps being resent.
                                            int presetNo = rxFrame[3] - 1;
                                            if (presetNo == lastPreset && presets[presetNo].isRecallPending())
                                            {
                                                presets[presetNo].setRecallPending(false);
                                                presets[presetNo].resetCounter();

                                                postEvent(8);

                                                busy = false;
                                            }
                                            break;
                                        }

                                        case 3:
                                            // The write acknowledgement holds 4-byte id/value
                                            // entries from index 3 up to frameLength. For example,
                                            // frameLength 15 gives n = 3, 7 and 11. The pending
                                            // write is cleared only when the echoed value equals
                                            // the mirror, but the counter is reset either way, so
                                            // a slot changed after it was sent is written again.
                                            for (int n = 3; n < frameLength; n += 4)
                                            {
                                                int id = ((rxFrame[n]&0xFF)<<8)|(rxFrame[n+1]&0xFF);
                                                int val = ((rxFrame[n+2]&0xFF)<<8)|(rxFrame[n+3]&0xFF);
                                                if (id >= slots.length) continue;
                                                if (val == slots[id].getValue()) slots[id].setWritePending(false);
                                                slots[id].resetCounter();
                                            }
                                            break;

                                        case 4:
                                        {
                                            // The name reply carries the preset number in byte 3
                                            // and the 14 name bytes at indexes 4..17. Numbers
                                            // outside 1..8 are ignored.
                                            int presetNo = rxFrame[3] - 1;
                                            if ((presetNo < 0) || (presetNo >= presets.length)) break;

                                            for (int n = 0; n < 14; n++) presetBuffer[n] = rxFrame[n+4];

                                            presets[presetNo].setName(presetBuffer);
                                            presets[presetNo].setNameReadPending(false);
                                            presets[presetNo].resetCounter();

                                            activePreset = presetNo;

                                            // Event 5 carries the preset's name bytes in msg.obj,
                                            // and the handler calls controller.onPresetNameRead.
                                            postBytes(presets[activePreset].getName());

                                            // busy is released only after the last outstanding
                                            // name read has been answered.
                                            if (allPresetsIdle())
                                                busy = false;
                                            break;
                                        }

                                        case 6:
                                            // The read reply uses the same 4-byte id/value entries
                                            // as the write acknowledgement. Each value overwrites
                                            // the mirror and clears the slot's pending read.
                                            for (int n = 3; n < frameLength; n += 4)
                                            {
                                                int id = ((rxFrame[n]&0xFF)<<8)|(rxFrame[n+1]&0xFF);
                                                int val = ((rxFrame[n+2]&0xFF)<<8)|(rxFrame[n+3]&0xFF);
                                                if (id >= slots.length) continue;

                                                // While the ping is running, a value of 1 read from
                                                // the handshake slot sets ackReceived, which changes
                                                // how a later ping reply is taken.
                                                if (id == (handshakeSlot - 1))
                                                {
                                                    if (pingPending)
                                                    {
                                                        if (val == 1) ackReceived = true;
                                                    }
                                                }

                                                slots[id].setValue(val);
                                                slots[id].setReadPending(false);
                                                slots[id].resetCounter();
                                            }
                                            break;

                                        case 16:
                                        {
                                            // The save reply carries no preset number, so
                                            // selectedPreset must still name the preset being
                                            // saved when the reply arrives.
                                            int presetNo = selectedPreset;
                                            presets[presetNo].setSavePending(false);
                                            presets[presetNo].resetCounter();

                                            postEvent(6);
                                            busy = false;
                                            break;
                                        }

                                        case 17:
                                        {
                                            int presetNo = selectedPreset;
                                            presets[presetNo].setSavePending(false);
                                            presets[presetNo].resetCounter();

                                            // Event 9 passes the preset index to
                                            // controller.onPresetSaved. Clearing sendBlocked puts
                                            // the next save back on the command-16 path.
                                            postWithArg(9, presetNo);
                                            busy = false;
                                            sendBlocked = false;
                                            break;
                                        }

                                        case 49:
                                            // The sweep acknowledgement carries only the start id,
                                            // so frameLength is 5. It clears the six slots from
                                            // that id, matching the six values in each sweep
                                            // frame. Runs that would pass the table end are
                                            // ignored.
                                            if (frameLength == 5)
                                            {
                                                int id = ((rxFrame[3]&0xFF)<<8)|(rxFrame[4]&0xFF);
                                                if (id + 6 <= slots.length)
                                                {
                                                    for (int n = 0; n < 6; n++)
                                                    {
                                                        slots[id+n].setWritePending(false);
                                                        slots[id+n].resetCounter();
                                                    }
                                                }
                                            }
                                            break;

                                        case 97:
                                        {
                                            int id = ((rxFrame[3]&0xFF)<<8)|(rxFrame[4]&0xFF);

                                            // A bulk reply is accepted only if it starts where the
                                            // bulk read expects, so late or duplicate replies are
                                            // dropped.
                                            if (id == bulkIndex)
                                            {
                                                // Values start at index 5 as big-endian pairs. For
                                                // example, frameLength 25 gives (25 - 5) / 2 = 10
                                                // values at indexes 5..24.
                                                int len = (frameLength-5)/2;

                                                // The count is clipped to the end of the table. For
                                                // example, bulkIndex 4090 with 10 values gives len =
                                                // 6, so bulkIndex reaches 4096 and the bulk phase
                                                // ends.
                                                if (len - (slotCapacity-bulkIndex) >= 0)
                                                    len = slotCapacity-bulkIndex;

                                                for (int n = 0; n < len; n++)
                                                {
                                                    int val = ((rxFrame[(n*2)+5]&0xFF)<<8)|(rxFrame[(n*2)+5+1]&0xFF);

                                                    slots[id+n].setValue(val);
                                                    slots[id+n].setReadPending(false);
                                                    slots[id+n].resetCounter();
                                                }

                                                bulkIndex += len;

                                                if (slotCapacity == bulkIndex)
                                                {
                                                    bulkSyncing = false;
                                                    bulkIndex = 0;
                                                }

                                                // Setting bulkStep to 7 and clearing bulkRound makes
                                                // the next sendReadRequests pass request the next
                                                // block at once, with a fresh retry budget.
                                                bulkRound = 0;
                                                bulkStep = 7;
                                            }
                                            break;
                                        }

                                        case 113:
                                            // Byte 3 selects the player message: 0x82 carries a
                                            // stream of sub-frame bytes, 0x80 carries position and
                                            // duration, and any other value is a status report.
                                            if (rxFrame[3] == (byte)0x82)
                                            {
                                                // Music player sub-frames, framed by 0xAA
                                                idleTicks = 0;
                                                // Byte 4 gives how many stream bytes follow from
                                                // index 5. A sub-frame may span several link frames,
                                                // because inFrame and frameIndex persist between
                                                // them.
                                                byte count = rxFrame[4];
                                                for (int n = 0; n < count; n++)
                                                {
                                                    byte value = rxFrame[n+5];
                                                    if (inFrame)
                                                    {
                                                        frameIndex++;
                                                        // A sub-frame that grows past the 80-byte
                                                        // frameBuffer is dropped by resetting the parser.
                                                        if (frameIndex >= frameBuffer.length)
                                                            resetFrame();

                                                        frameBuffer[frameIndex] = value;
                                                        if (frameIndex == 1)
                                                        {
                                                            // Bytes 1 and 2 hold the sub-frame length
                                                            // big-endian. A value that cannot fit frameBuffer
                                                            // abandons the sub-frame.
                                                            subFrameLength = (value&0xFF)<<8;
                                                        }
                                                        else if (frameIndex == 2)
                                                        {
                                                            subFrameLength |= value&0xFF;
                                                            if (subFrameLength >= frameBuffer.length)
                                                                resetFrame();
                                                        }

                                                        // The sub-frame ends at index subFrameLength + 2.
                                                        // Its last byte must equal the low byte of the sum
                                                        // of all earlier bytes. For example, subFrameLength
                                                        // 14 gives indexes 0..16, a sum over 0..15, and a
                                                        // check against byte 16.
                                                        if ((subFrameLength > 0) && (frameIndex == subFrameLength+3-1))
                                                        {
                                                            int cr = frameBuffer[frameIndex]&0xFF;
                                                            int checksum = 0;
                                                            for (int k = 0; k < subFrameLength+2; k++)
                                                                checksum += frameBuffer[k];

                                                            boolean valid = ((byte)checksum&0xFF) == cr;
                                                            str = "==== musicPlayerInfoProcess: " + valid + " ===";
                                                            parse:
                                                            {
                                                                if (valid)
                                                                {
                                                                    // Type 0 carries ID3 text, type 2 ends the folder, others are list entries
                                                                    boolean id3Info = false;
                                                                    if ((frameBuffer[3]&0xFF) == 0x00)
                                                                    {
                                                                        id3Info = true;
                                                                    }
                                                                    else if ((frameBuffer[3]&0xFF) == 0x02)
                                                                    {
                                                                        folders.get(folderCursor).setFlagF(true);
                                                                        listDirty = true;
                                                                        break parse;
                                                                    }

                                                                    // Within a sub-frame, byte 3 is the type, byte 6 the
                                                                    // control bits (0x80 text encoding, 0x40 end of
                                                                    // folder, 0x01 track or folder), bytes 8..11 a
                                                                    // big-endian cluster and text from byte 12.
                                                                    int ctrl = frameBuffer[6]&0xFF;
                                                                    int cluster = ((frameBuffer[8]&0xFF)<<24)
                                                                            | ((frameBuffer[9]&0xFF)<<16)
                                                                            | ((frameBuffer[10]&0xFF)<<8)
                                                                            | (frameBuffer[11]&0xFF);

                                                                    str = String.format("cluster: %08X", cluster);
                                                                    // Text length is the sub-frame length minus the ten
                                                                    // bytes from index 3 through 11 plus the checksum.
                                                                    // For example, subFrameLength 20 leaves 10 text
                                                                    // bytes.
                                                                    int len = subFrameLength - 10;
                                                                    byte[] text;
                                                                    if ((ctrl&0x80) == 0x80)
                                                                    {
                                                                        // UTF-16 text, byte order swapped
                                                                        if (!id3Info) len -= 2;
                                                                        // For list entries two bytes fewer are taken. The
                                                                        // bytes of each 16-bit pair are swapped: frame bytes
                                                                        // 0x41, 0x00 become text bytes 0x00, 0x41.
                                                                        if (len < 0) break parse;

                                                                        text = new byte[len];
                                                                        for (int m = 0; m < (len/2); m++)
                                                                        {
                                                                            text[(m*2)+1] = frameBuffer[(m*2)+12];
                                                                            text[m*2] = frameBuffer[(m*2)+12+1];
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        // Single-byte text widened to two bytes
                                                                        if (!id3Info) len -= 1;
                                                                        if (len < 0) break parse;

                                                                        // Each byte gets a zero high byte, so both encodings
                                                                        // reach decodeText as the same pair form. For
                                                                        // example, 4 source bytes become 8 text bytes and
                                                                        // len becomes 8.
                                                                        text = new byte[len*2];
                                                                        for (int m = 0; m < len; m++)
                                                                        {
                                                                            text[m*2] = 0;
                                                                            text[(m*2)+1] = frameBuffer[m+12];
                                                                        }

                                                                        len = len*2;
                                                                    }

                                                                    if (!id3Info)
                                                                    {
                                                                        // The index of the current folder's first track,
                                                                        // recorded in param1 when the scan entered that
                                                                        // folder.
                                                                        int trackStart = folders.get(folderCursor).getParam1();
                                                                        if ((ctrl&0x01) == 0)
                                                                        {
                                                                            str = "folder: " + folderWriteIndex;
                                                                            // Folders are inserted at folderWriteIndex, directly
                                                                            // after the folder being listed, so subfolders come
                                                                            // before that folder's later siblings. folderTotal
                                                                            // counts every folder listed so far, including the
                                                                            // root.
                                                                            PacketInfo folder = new PacketInfo();
                                                                            folder.decodeText(text, len);
                                                                            folder.setCommand(cluster);
                                                                            folder.setFlagF(false);
                                                                            folder.setFlagG(false);
                                                                            folders.add(folderWriteIndex, folder);
                                                                            str = "String:" + folders.get(folderWriteIndex).getText();
                                                                            folderWriteIndex++;
                                                                            folderTotal++;
                                                                        }
                                                                        else if ((ctrl&0x01) == 0x01)
                                                                        {
                                                                            // The track records its folder index through
                                                                            // setLength, which getTrackFolderIndex later returns
                                                                            // for a cluster.
                                                                            StringPacket track = new StringPacket();
                                                                            track.setLength(folderCursor);
                                                                            track.setCommand(cluster);
                                                                            track.decodeText(text, len);
                                                                            tracks.add(trackCursor, track);
                                                                            str = "String:" + tracks.get(trackCursor).getText();
                                                                            // The first track listed in a folder sets the
                                                                            // folder's G flag and posts event 20 with the folder
                                                                            // index.
                                                                            if (trackCursor == trackStart)
                                                                            {
                                                                                folders.get(folderCursor).setFlagG(true);
                                                                                postWithArg(20, folderCursor);
                                                                            }

                                                                            postWithArg(21, trackCursor);

                                                                            trackCursor++;
                                                                            str = "track: " + trackCursor;
                                                                            // param3 holds the number of tracks listed so far
                                                                            // for this folder. For example, trackStart 12 and
                                                                            // trackCursor 15 give 3.
                                                                            folders.get(folderCursor).setParam3((trackCursor - trackStart));
                                                                        }

                                                                        // Control bit 0x40 marks the current folder as fully
                                                                        // listed, so the next scan step moves on to another
                                                                        // folder.
                                                                        if ((ctrl&0x40) == 0x40)
                                                                            folders.get(folderCursor).setFlagF(true);

                                                                        // Raising listDirty tells the link thread's folder
                                                                        // scan to pick its next request and resets its
                                                                        // timeout.
                                                                        listDirty = true;
                                                                    }
                                                                    else
                                                                    {
                                                                        // A trailing 16-bit zero is dropped from ID3 text
                                                                        // before decoding.
                                                                        if ((len >= 2) && (text[len-1] == 0) && (text[len-2] == 0))
                                                                            len -= 2;

                                                                        if ((ctrl&0x01) == 0)
                                                                        {
                                                                            curFolder.decodeText(text, len);
                                                                            curFolder.setFlagF(true);
                                                                            str = "ID3-Folder String:" + curFolder.getText();
                                                                            postEvent(23);
                                                                        }
                                                                        else if ((ctrl&0x01) == 0x01)
                                                                        {
                                                                            curTrack.decodeText(text, len);
                                                                            curTrack.setFlag(true);
                                                                            str = "ID3-Track String:" + curTrack.getText();
                                                                            postEvent(24);
                                                                        }

                                                                        if (curFolder.isFlagF() && curTrack.isFlag()) id3Reading = false;
                                                                    }
                                                                }
                                                            }
                                                            // Every completed sub-frame, whatever its checksum,
                                                            // resets the parser so the next 0xAA can start a new
                                                            // one.
                                                            resetFrame();
                                                        }
                                                    }
                                                    else if ((frameIndex == 0) && (value == (byte)0xAA))
                                                    {
                                                        // Only a 0xAA byte seen while idle at index 0 opens
                                                        // a sub-frame. Any other byte between sub-frames is
                                                        // skipped.
                                                        inFrame = true;
                                                        subFrameLength = 0;
                                                        frameBuffer[frameIndex] = value;
                                                    }
                                                }
                                            }
                                            else if (rxFrame[3] == (byte)0x80)
                                            {
                                                idleTicks = 0;
                                                // Only the seconds are updated here. The minutes
                                                // posted with event 14 are the ones kept from the
                                                // last status report.
                                                positionSeconds = (rxFrame[4]&0xff);
                                                postMessage(14, positionMinutes, positionSeconds);

                                                durationMinutes = (rxFrame[5]&0xff);
                                                durationSeconds = (rxFrame[6]&0xff);
                                                postMessage(15, durationMinutes, durationSeconds);

                                                // Bytes 7..10 form a big-endian 32-bit value, posted
                                                // as event 19 to onCurrentTrack.
                                                int val = (rxFrame[7]&0xff)<<24;
                                                val |= (rxFrame[8]&0xff)<<16;
                                                val |= (rxFrame[9]&0xff)<<8;
                                                val |= (rxFrame[10]&0xff);
                                                postWithArg(19, val);
                                            }
                                            else
                                            {
                                                idleTicks = 0;
                                                // usbStatus takes byte 5 and gains bit 0x80 when
                                                // byte 3 is zero. isUsbReady tests that bit.
                                                usbStatus = (rxFrame[5]&0xFF);

                                                if ((rxFrame[3]&0xFF) == 0x00)
                                                {
                                                    str = "USB-Status: " + (rxFrame[3]&0xFF);
                                                    usbStatus |= 0x80;
                                                }

                                                // Byte 7 is split into its high and low nibbles. For
                                                // example, 0x23 gives 2 and 3.
                                                postMessage(17, (rxFrame[7]&0xF0)>>4, (rxFrame[7]&0x0F));
                                                // The track counters are little-endian. For example,
                                                // byte 10 = 0x05 and byte 11 = 0x01 give trackNow
                                                // 0x0105 = 261.
                                                trackNow = ((rxFrame[11]&0xFF)<<8)|(rxFrame[10]&0xFF);
                                                trackAll = ((rxFrame[9]&0xFF)<<8)|(rxFrame[8]&0xFF);
                                                postMessage(16, trackNow, trackAll);
                                                positionMinutes = rxFrame[12]&0xFF;
                                                positionSeconds = rxFrame[13]&0xFF;
                                                postMessage(14, positionMinutes, positionSeconds);
                                                // Event 18 carries bit 0x08 of byte 14 as arg1 (0 or
                                                // 8) and its high nibble unshifted as arg2.
                                                postMessage(18, rxFrame[14]&0x08, rxFrame[14]&0xF0);
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                // After any completed frame, whether or not its CRC matched, the
                                // state machine waits for the next 0x80.
                                rxIndex = 0;
                                frameStarted = false;
                            }
                        }
                        else
                        {
                            // A frame starts with 0x80
                            if ((rxIndex == 0) && (b == (byte)0x80))
                            {
                                // frameLength is cleared so that a length left from the previous
                                // frame cannot complete this one early.
                                frameStarted = true;
                                frameLength = 0;
                                rxFrame[rxIndex] = b;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            // A new connection starts service discovery, and onServicesDiscovered continues the
            // setup from there.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                connState = newState;
                boolean status1 = BTService.this.gatt.discoverServices();
                String str = "Attempting to start service discovery:" + status1;
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                connState = newState;
                // retryCount is only increased here. From the third counted disconnect on, event 2
                // ends the link. Before that, the GATT is closed and connect runs again after one
                // second.
                retryCount++;
                if (retryCount >= 3) postEvent(2);
                else
                {
                    // Closing first leaves gatt null and the state DISCONNECTED, so connect takes
                    // its connectGatt path. The old timeout is removed because connect posts a new
                    // one.
                    disconnect();
                    handler.removeCallbacks(connectTimeout);
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public final void run() { connect(); }
                    }, 1000L);
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            // found depends only on both characteristics being present. A missing notification
            // descriptor posts its own event 2 separately.
            boolean found = false;
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                boolean status1;

                // The loop over services and characteristics only builds strings. The lookup below
                // is what selects the characteristics.
                List<BluetoothGattService> services = BTService.this.gatt.getServices();
                String str = services.toString();
                for (BluetoothGattService svc : services)
                {
                    String uuid = svc.getUuid().toString();
                    str = "Service ID: " + svc.getInstanceId() + " String: " + uuid;
                    List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();

                    for (BluetoothGattCharacteristic ch : chars)
                    {
                        uuid = ch.getUuid().toString();
                        str = "Characteristic ID: " + ch.getInstanceId() + " String: " + uuid;
                    }
                }

                BluetoothGattService svc = BTService.this.gatt.getService(SERVICE_UUID);
                if (svc != null)
                {
                    writeChar = svc.getCharacteristic(WRITE_CHAR_UUID);
                    readChar = svc.getCharacteristic(READ_CHAR_UUID);
                }

                if ((writeChar != null) && (readChar != null))
                {
                    str = "writeCharacteristic UUID: " + writeChar.getUuid();
                    str = "readCharacteristic UUID: " + readChar.getUuid();

                    BluetoothGattCharacteristic readCharacteristic = readChar;
                    // Notifications need both the local registration and the descriptor write to
                    // the device before readChar data reaches onCharacteristicChanged.
                    status1 = BTService.this.gatt.setCharacteristicNotification(readCharacteristic, true);

                    BluetoothGattDescriptor desc = readCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                    str = "descriptor: " + desc;
                    if (desc != null)
                    {
                        str = "write descriptor: " + desc.getUuid().toString();
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        BTService.this.gatt.writeDescriptor(desc);
                    }
                    else postEvent(2);
                    found = true;
                }

                if (found)
                {
                    // Once the characteristics are in place, the connect timeout is cancelled and
                    // event 12 starts the link thread on the handler's thread.
                    handler.removeCallbacks(connectTimeout);
                    postEvent(12);
                }
                else postEvent(2);
            }
            else postEvent(2);
        }
    };

    /**
     * Allocates the fixed tables: 4096 slots, 8 presets, 5 command buffers and the frame buffers.
     * The binder and scanResults are created in onCreate instead.
     */
    public BTService()
    {
        for (int i = 0; i < 4096; i++)
            slots[i] = new HeartbeatState();

        presets = new NameBuffer[8];
        for (int i = 0; i < 8; i++)
            presets[i] = new NameBuffer();

        presetBuffer = new byte[14];

        folders = new ArrayList<>();
        tracks = new ArrayList<>();

        curFolder = new PacketInfo();
        curTrack = new StringPacket();

        cmdBuffers = new ByteStore[5];
        for (int i = 0; i < 5; i++) cmdBuffers[i] = new ByteStore();

        frameBuffer = new byte[80];
        rxBuffer = new byte[512];
        txBuffer = new byte[512];
        rxFrame = new byte[512];

        pendingValue = 0;
        activePreset = 0;
        selectedPreset = 0;
        lastPreset = 0;
    }

    /**
     * postMessage, postText, postBytes, postWithArg and postEvent wrap a code and its arguments in
     * a pooled Message and queue it on handler. Controller callbacks therefore run on the
     * handler's thread, not on the GATT callback or link thread.
     */
    private synchronized void postMessage(int command, int param1, int param2)
    {
        Message msg = Message.obtain();
        msg.what = command;
        msg.arg1 = param1;
        msg.arg2 = param2;
        handler.sendMessage(msg);
    }

    private synchronized void postText(String text)
    {
        Message msg = Message.obtain();
        msg.what = 100;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    private synchronized void postBytes(byte[] text)
    {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    private synchronized void postWithArg(int command, int param)
    {
        Message msg = Message.obtain();
        msg.what = command;
        msg.arg1 = param;
        handler.sendMessage(msg);
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the service. Codes 0 to 2 report link progress, 12 starts the link thread, 13 to
     * 25 forward sync and player data, and 100 and 101 report scanning.
     */
    public Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                case 1:
                case 2:
                    if (msg.what == 0) controller.onLinkConnecting();
                    else if (msg.what == 1)
                    {
                        controller.onLinkConnected();
                        connected = true;
                    }
                    else
                    {
                        // Failure is reported before closeLink, which calls controller.onLinkLost
                        // last.
                        controller.onLinkFailed();
                        closeLink();
                    }
                    break;

                case 3:
                    controller.onSyncStarted();
                    break;

                case 4:
                    controller.onSyncDone();
                    break;

                case 5:
                    controller.onPresetNameRead();
                    break;

                case 6:
                    controller.onPresetNameSaved();
                    break;

                case 7:
                    controller.onPresetRecallStarted();
                    break;

                case 8:
                    controller.onPresetRecalled();
                    break;

                case 9:
                    controller.onPresetSaved(msg.arg1);
                    break;

                case 10:
                    controller.onDownloadStarted();
                    break;

                case 11:
                    controller.onDownloadDone();
                    break;

                case 12:
                    // A reconnect ends the earlier link thread before the new one starts.
                    linkRunning = false;
                    if (linkThread != null)
                    {
                        try { linkThread.join(); }
                        catch (InterruptedException e1) { e1.printStackTrace(); }
                    }
                    // ready becomes true so the public request methods accept work. pingPending is
                    // set so the handshake runs first, with the keep-alive poll held until it
                    // ends. sleepTicks 5 makes each loop pass about 50 ms.
                    connected = false;
                    ready = true;
                    frameStarted = false;
                    rxIndex = 0;
                    frameLength = 0;
                    linkRunning = true;
                    sleepTicks = 5;
                    tickCounter = 0;
                    pingPending = true;
                    pingCounter = 0;
                    ackReceived = false;
                    pollEnabled = true;
                    pollCounter = 6;
                    spareCounter = 0;
                    resendPending = false;
                    queryPending = false;
                    bulkSyncing = false;
                    busy = false;
                    verifyPending = false;
                    bulkSweep = false;
                    sendBlocked = false;
                    active = true;
                    idleTicks = 0;
                    // resetState also empties the folder and track lists and the command buffers,
                    // so a new link starts with no leftover player state.
                    resetState();
                    linkThread = new LinkThread();
                    linkThread.start();
                    break;

                case 13:
                    controller.onProgress(msg.arg1);
                    break;

                case 14:
                    controller.onPlayPosition(msg.arg1, msg.arg2);
                    break;

                case 15:
                    controller.onPlayDuration(msg.arg1, msg.arg2);
                    break;

                case 16:
                    controller.onTrackCounter(msg.arg1, msg.arg2);
                    break;

                case 17:
                    controller.onUsbStatus();
                    break;

                case 18:
                    controller.onPlayMode(msg.arg1, msg.arg2);
                    break;

                case 19:
                    controller.onCurrentTrack(msg.arg1);
                    break;

                case 20:
                    controller.onFolderListed(msg.arg1);
                    break;

                case 21:
                    controller.onTrackListed(msg.arg1);
                    break;

                case 22:
                    controller.onFolderScanDone();
                    break;

                case 23:
                    controller.onId3FolderRead();
                    break;

                case 24:
                    controller.onId3TrackRead();
                    break;

                case 25:
                    controller.onVolumeRead(msg.arg1);
                    break;

                case 100:
                    controller.onDeviceFound((String)msg.obj);
                    break;

                case 101:
                    controller.onScanFinished();
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Each pass sleeps sleepTicks*10 ms. While active, a pass handles at most one of a player
     * command, a track play, an ID3 retry or a folder-scan step, in that priority, then flushes
     * cmdBuffers. Every third pass is a slow tick that runs the resend, ping, poll, slot read and
     * slot write steps. Every third slow tick runs the preset steps. The loop exits when
     * linkRunning turns false, and closeLink or event 12 join it.
     */
    private final class LinkThread extends Thread
    {
        @Override
        public final void run()
        {
            super.run();
            while (linkRunning)
            {
                if (active)
                {
                    if (playerCommandPending)
                    {
                        playerCommandPending = false;
                        // The chosen CommandTable array is copied into buffer 0. A command number
                        // with no case leaves the buffers as they were but still sets cmdPending.
                        switch (playerCommand)
                        {
                            case 0:
                                for (int i = 0; i < CommandTable.cmdPlay.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdPlay[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 1:
                                for (int i = 0; i < CommandTable.cmdPause.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdPause[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 2:
                                for (int i = 0; i < CommandTable.cmdSetGain.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdSetGain[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 3:
                                for (int i = 0; i < CommandTable.cmdPrevious.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdPrevious[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 4:
                                for (int i = 0; i < CommandTable.cmdNext.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdNext[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 5:
                                for (int i = 0; i < CommandTable.cmdRepeat.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdRepeat[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 8:
                                for (int i = 0; i < CommandTable.cmdReadId3.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdReadId3[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                            case 10:
                                for (int i = 0; i < CommandTable.cmdNextPage.length; i++)
                                {
                                    cmdBuffers[0].setByte(i, CommandTable.cmdNextPage[i]);
                                    cmdBuffers[0].setFlag(true);
                                }
                                break;
                        }
                        cmdPending = true;
                    }
                    else if (pendingTrack)
                    {
                        pendingTrack = false;
                        int index = trackIndex;

                        String str = String.format("setMusicPlayerTrackPlay: %x", index);
                        // The track's 32-bit cluster is split over two entries and followed by a
                        // D0 entry. For example, cluster 0x12345678 gives D1 with 0x12 and 0x34,
                        // D2 with 0x56 and 0x78, and D0 with 0x00 and 0x01. trackIndex must be a
                        // valid index into tracks.
                        int command = tracks.get(index).getCommand();

                        cmdBuffers[0].setByte(2, (byte)0xD1);
                        cmdBuffers[0].setByte(1, (byte)(command >> 24));
                        cmdBuffers[0].setByte(0, (byte)(command >> 16));

                        cmdBuffers[1].setByte(2, (byte)0xD2);
                        cmdBuffers[1].setByte(1, (byte)(command >> 8));
                        cmdBuffers[1].setByte(0, (byte)command);

                        cmdBuffers[2].setByte(2, (byte)0xD0);
                        cmdBuffers[2].setByte(1, (byte)0x00);
                        cmdBuffers[2].setByte(0, (byte)0x01);

                        cmdBuffers[0].setFlag(true);
                        cmdBuffers[1].setFlag(true);
                        cmdBuffers[2].setFlag(true);
                        cmdPending = true;
                    }
                    else if (id3Reading)
                    {
                        // startId3Read sets id3Timer to 50, so the first pass sends command 8 at
                        // once. After that it is resent every 51 passes, about 2.5 s at 50 ms, and
                        // the sixth retry also posts event 2.
                        id3Timer++;
                        if (id3Timer > 50)
                        {
                            id3Timer = 0;
                            id3Retries++;
                            if (id3Retries > 5)
                            {
                                id3Retries = 0;
                                postEvent(2);
                            }
                            if (id3Retries > 1)
                            {
                                String str = String.format("*** btMusicPlayerReadID3Error - %d !!! ***", id3Retries);
                            }
                            requestPlayerCommand(8);
                        }
                    }
                    else if (folderScanning)
                    {
                        String str;
                        if (listDirty)
                        {
                            listDirty = false;
                            scanTicks = 0;
                            scanRetries = 0;
                            // A folder count of 1 with no tracks means only the root is present,
                            // so the root is entered directly. Otherwise the first folder without
                            // its F flag is chosen.
                            if ((folderTotal != 1) || (trackCursor != 0))
                            {
                                int i;
                                for (i = 0; i < folderTotal; i++)
                                {
                                    if (!(folders.get(i)).isFlagF())
                                    {
                                        // A different unfinished folder is entered, and its
                                        // subfolders will be inserted right after it. If the same
                                        // folder is still unfinished, its listing continues with
                                        // command 10, the next page.
                                        if (i != folderCursor)
                                        {
                                            folderCursor = i;
                                            folderWriteIndex = folderCursor+1;
                                            folders.get(folderCursor).setParam1(trackCursor);
                                            inFolderMode = true;
                                            resetFrame();
                                            loadFolderCommands(folderCursor);
                                            pageIndex = 0;
                                            str = "setMusicPlayerFolderIn: " + folderCursor;
                                        }
                                        else
                                        {
                                            inFolderMode = false;
                                            requestPlayerCommand(10);
                                            pageIndex++;
                                        }

                                        // Checkpoint taken before this request goes out, so the
                                        // timeout below can roll back whatever arrives for it.
                                        folderCountSaved = folderWriteIndex;
                                        folderTotalSaved = folderTotal;
                                        trackIndexSaved = trackCursor;
                                        break;
                                    }
                                }

                                // Every folder has been listed
                                if (i >= folderTotal)
                                {
                                    str = "reCheckCount: " + reCheckCount;
                                    str = "musicFolders size: " + folders.size();
                                    str = "musicTracks size: " + tracks.size();

                                    // Event 22 reaches controller.onFolderScanDone, and clearing
                                    // folderScanning ends this branch.
                                    reCheckCount = 0;
                                    postEvent(22);
                                    folderScanning = false;
                                }
                            }
                            else
                            {
                                folders.get(folderCursor).setParam1(trackCursor);
                                inFolderMode = true;
                                resetFrame();
                                loadFolderCommands(folderCursor);
                            }
                        }

                        // scanTicks restarts on every listDirty, so the timeout fires only after
                        // about 51 passes, roughly 2.5 s at 50 ms, with no new list data. The
                        // sixth retry also posts event 2.
                        scanTicks++;
                        if (scanTicks > 50)
                        {
                            scanTicks = 0;
                            scanRetries++;
                            if (scanRetries > 5)
                            {
                                scanRetries = 0;
                                postEvent(2);
                            }

                            reCheckCount ++;

                            str = "+++++++++++++++ reCheckCount: " + reCheckCount + " +++++++++++++++";

                            if (inFolderMode) str = "+++++++++++++++ setMusicPlayerFolderIn: " + folderCursor + " +++++++++++++++";
                            else str = "+++++++++++++++ setMusicPlayerPage: " + pageIndex + " +++++++++++++++";

                            // Drop the entries received since the last request and ask again
                            for (int i = folderWriteIndex; i > folderCountSaved; i--)
                                folders.remove(i-1);

                            // For example, folderCountSaved 3 and folderWriteIndex 5 remove
                            // indexes 4 and then 3, bringing the list back to the checkpoint.
                            // Tracks are trimmed the same way.
                            for (int i = trackCursor; i > trackIndexSaved; i--)
                                tracks.remove(i-1);

                            folderWriteIndex = folderCountSaved;
                            folderTotal = folderTotalSaved;
                            trackCursor = trackIndexSaved;

                            resetFrame();
                            if (inFolderMode)
                            {
                                loadFolderCommands(folderCursor);
                            }
                            else
                            {
                                // A page that timed out is asked for again with a D1 entry holding
                                // the page number and a D0 entry holding 0x0008.
                                int page = pageIndex;

                                cmdBuffers[0].setByte(2, (byte)0xD1);
                                cmdBuffers[0].setByte(1, (byte)(page >> 8));
                                cmdBuffers[0].setByte(0, (byte)page);

                                cmdBuffers[1].setByte(2, (byte)0xD0);
                                cmdBuffers[1].setByte(1, (byte)0x00);
                                cmdBuffers[1].setByte(0, (byte)0x08);

                                cmdBuffers[0].setFlag(true);
                                cmdBuffers[1].setFlag(true);

                                cmdPending = true;
                            }
                        }
                    }

                    // Sends whatever the branch above queued in cmdBuffers, as one command-114
                    // frame.
                    flushCommands();
                }

                tickCounter++;
                if (tickCounter >= 3)
                {
                    tickCounter = 0;

                    if (resendPending)
                    {
                        resendPending = false;
                        writePos = 3;
                        // resendPending sends pendingValue as a one-byte payload. Command -16 is
                        // stored in the frame as the byte 0xF0.
                        txBuffer[writePos++] = (byte)pendingValue;
                        sendCommand(6, -16);
                    }

                    if (queryPending)
                    {
                        // queryWait counts down once per slow tick. sendReadRequests does nothing
                        // until it reaches 0, which holds a non-update sync for five slow ticks.
                        if (queryWait > 0) queryWait--;
                    }

                    // The handshake runs for up to 30 slow ticks. On even counts below 10 it asks
                    // for a read of the handshake slot, and on even counts from 10 to 28 it sends
                    // command 0 with a zero byte. Reaching 30 without a reply ends the link with
                    // event 2.
                    if (pingPending)
                    {
                        pingCounter++;
                        if (pingCounter >= 30)
                        {
                            pingCounter = 0;
                            pingPending = false;
                            postEvent(2);
                        }
                        else if ((pingCounter%2) == 0)
                        {
                            if (pingCounter < 10)
                            {
                                slots[handshakeSlot-1].setReadPending(true);
                            }
                            else
                            {
                                txLength = 6;
                                writePos = 3;
                                txBuffer[writePos++] = 0x00;
                                sendCommand(txLength, 0);
                            }
                        }
                    }

                    // The keep-alive runs only when no sync, verify, busy preset work or ping is
                    // in progress. Every seventh slow tick it writes 2 to the handshake slot. Any
                    // blocking state restarts the countdown at 6.
                    if (pollEnabled && (!queryPending) && (!verifyPending) && (!busy) && (!pingPending))
                    {
                        if (pollCounter > 0)
                        {
                            pollCounter--;
                        }
                        else
                        {
                            pollCounter = 6;

                            slots[handshakeSlot-1].setValue(2);
                            slots[handshakeSlot-1].setWritePending(true);
                        }
                    }
                    else pollCounter = 6;

                    // At most one read request frame and one write frame go out per slow tick.
                    sendReadRequests();
                    sendSlotUpdate();

                    // At pollPhase 3 the counter wraps, so the preset steps run every third slow
                    // tick. recallPreset sets it to 3 so the next slow tick runs them at once.
                    pollPhase++;
                    if (pollPhase >= 3)
                    {
                        pollPhase = 0;
                        sendPresetNameReads();
                        sendPresetSaves();
                        sendPresetRecall();
                    }
                }

                try { Thread.sleep(sleepTicks*10); }
                catch (InterruptedException e1) { e1.printStackTrace(); }
            }
        }
    }

    /**
     * The caller sets writePos to 3 and writes its payload from there. The length passed must
     * equal writePos + 2. The method fills the header and appends the CRC over the first length -
     * 2 bytes. For example, a one-byte payload leaves writePos at 4 and needs length 6, with byte
     * 1 = 4 and the CRC at indexes 4 and 5. All callers run on the link thread, which owns
     * txBuffer and writePos.
     */
    private void sendCommand(int length, int command)
    {
        txBuffer[0] = (byte)0x80;
        txBuffer[1] = (byte)(length-2);
        txBuffer[2] = (byte)command;

        int crc = Crc16.computeCrc16(txBuffer, length-2);
        txBuffer[writePos++] = (byte)(crc >> 8);
        txBuffer[writePos++] = (byte)crc;

        // The callback thread may drop the link meanwhile, so the write uses the handles as read
        // once here.
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic target = writeChar;
        if ((connState == BluetoothProfile.STATE_CONNECTED) && (link != null) && (target != null))
        {
            // Only the frame's own bytes are copied out of the 512-byte txBuffer for the write.
            byte[] tx_Packet = new byte[length];
            System.arraycopy(txBuffer, 0, tx_Packet, 0, length);

            target.setValue(tx_Packet);
            link.writeCharacteristic(target);
        }
    }

    /**
     * Drops the characteristics, then disconnects only if the link is connecting or connected, and
     * always closes and releases the GATT. This leaves the state that connect needs to open a
     * fresh connection.
     */
    private void disconnect()
    {
        if (writeChar != null) writeChar = null;
        if (readChar != null) readChar = null;

        if (gatt != null)
        {
            if ((connState == BluetoothProfile.STATE_CONNECTING) || (connState == BluetoothProfile.STATE_CONNECTED))
                gatt.disconnect();

            gatt.close();
            gatt = null;
        }
        connState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Puts the music sub-frame parser back to waiting for 0xAA at index 0.
     */
    private void resetFrame()
    {
        inFrame = false;
        frameIndex = 0;
        subFrameLength = 0;
    }

    private synchronized void postEvent(int command)
    {
        Message msg = Message.obtain();
        msg.what = command;
        handler.sendMessage(msg);
    }

    // Sends slot values that still wait for a write acknowledgement
    private void sendSlotUpdate()
    {
        // Packs up to three pending writes as 4-byte id/value entries and sends command 3. For
        // example, with slots 10, 11, 12 and 40 pending and the cursor at 0, the first call sends
        // 10 to 12 (length 17) and moves the cursor to 13. The next call sends 40 (length 9) and
        // wraps the cursor to 0. A slot whose counter runs out ends the link with event 2.
        if (!bulkSweep)
        {
            txLength = 0;
            writePos = 3;
            int slot;
            for (slot = slotScanPos; slot < slotCapacity; slot++)
            {
                if (slots[slot].isWritePending())
                {
                    if (!slots[slot].advanceCounter())
                    {
                        slots[slot].resetCounter();
                        postEvent(2);
                        return;
                    }
                    txBuffer[writePos++] = (byte)(slot >> 8);
                    txBuffer[writePos++] = (byte)slot;
                    txBuffer[writePos++] = (byte)(slots[slot].getValue() >> 8);
                    txBuffer[writePos++] = (byte)slots[slot].getValue();
                    txLength += 4;
                    if (txLength >= 12)
                    {
                        slotScanPos = slot+1;
                        break;
                    }
                }
            }
            // The cursor wraps only when the scan reached the table end without filling a frame,
            // so a long pending run is spread over several ticks.
            if (slot == slotCapacity) slotScanPos = 0;

            if (txLength > 0)
            {
                // Adds the five bytes of header and CRC around the payload.
                txLength += 5;
                sendCommand(txLength, 3);
            }
        }
        else if (sweepEnd - 1 - sweepIndex < 6)
        {
            sweepWait++;
            if (sweepWait >= 4)
            {
                sweepWait = 0;
                bulkSweep = false;
                sweepIndex = 0;
            }
        }
        else
        {
            // A sweep frame holds a 2-byte start id and six big-endian values: 14 payload bytes,
            // so 19 bytes in all, sent as command 49. It advances six slots per slow tick.
            txLength = 0;
            writePos = 3;
            txBuffer[writePos++] = (byte)(sweepIndex >> 8);
            txBuffer[writePos++] = (byte)sweepIndex;
            txLength += 2;
            for (int n = 0; n < 6; n++)
            {
                int slot = sweepIndex + n;
                txBuffer[writePos++] = (byte)(slots[slot].getValue() >> 8);
                txBuffer[writePos++] = (byte)slots[slot].getValue();
                txLength += 2;
            }
            txLength += 5;
            sendCommand(txLength, 49);
            sweepIndex += 6;
        }

        // While verifyPending is set, each call checks whether every write has been acknowledged.
        // If so, it posts event 11 (download done) and restores the 50 ms loop delay.
        if (verifyPending)
        {
            boolean allSent = true;
            for (int i = 0; i < slotCapacity; i++)
            {
                if (slots[i].isWritePending())
                {
                    allSent = false;
                    break;
                }
            }

            if (allSent)
            {
                verifyPending = false;
                sleepTicks = 5;
                postEvent(11);
                return;
            }

            progressTicks++;
            if (progressTicks > 0)
            {
                progressTicks = 0;

                int done = 0;
                for (int i = 0; i < slotCapacity; i++)
                {
                    if (!slots[i].isWritePending()) done++;
                }
                // Because progressTicks is reset every time, a progress event goes out on each
                // call. For example, 1024 of 4096 slots done gives 25.
                postWithArg(13, (int)((double)done/slotCapacity*100.0));
            }
        }
    }

    // Requests slot values that have not been read yet
    private void sendReadRequests()
    {
        if (queryWait == 0)
        {
            if (!bulkSyncing)
            {
                txLength = 0;
                writePos = 3;
                int slot;
                // Without a bulk read, up to seven pending slot ids (14 bytes) go out as command
                // 6, a 19-byte frame. The cursor works the same way as in sendSlotUpdate.
                for (slot = flagScanPos; slot < slotCapacity; slot++)
                {
                    if (slots[slot].isReadPending())
                    {
                        if (!slots[slot].advanceCounter())
                        {
                            slots[slot].resetCounter();
                            postEvent(2);
                            return;
                        }
                        txBuffer[writePos++] = (byte)(slot >> 8);
                        txBuffer[writePos++] = (byte)slot;

                        txLength += 2;
                        if (txLength >= 14)
                        {
                            flagScanPos = slot+1;
                            break;
                        }
                    }
                }
                if (slot == slotCapacity) flagScanPos = 0;

                if (txLength > 0)
                {
                    txLength += 5;
                    sendCommand(txLength, 6);
                }
            }
            else
            {
                // During a bulk read, bulkStep counts calls, and a request for the block at
                // bulkIndex goes out when it reaches 8. startSync and each accepted reply set it
                // to 7, so the first request is immediate. Without replies it resends every eight
                // slow ticks, and after four unanswered requests the fifth attempt posts event 2
                // instead.
                bulkStep++;
                if (bulkStep >= 8)
                {
                    bulkStep = 0;
                    bulkRound++;
                    if (bulkRound >= 5)
                    {
                        bulkRound = 0;
                        postEvent(2);
                        return;
                    }

                    writePos = 3;
                    txBuffer[writePos++] = (byte)(bulkIndex >> 8);
                    txBuffer[writePos++] = (byte)bulkIndex;
                    sendCommand(7, 97);
                }
            }

            // The sync is complete once no slot waits for a read. Then event 4 reaches onSyncDone;
            // until then event 13 reports the share already read.
            if (queryPending)
            {
                boolean isOK = true;
                for (int i = 0; i < slotCapacity; i++)
                {
                    if (slots[i].isReadPending())
                    {
                        isOK = false;
                        break;
                    }
                }

                if (isOK)
                {
                    queryPending = false;
                    postEvent(4);
                    return;
                }

                progressTicks++;
                if (progressTicks > 0)
                {
                    progressTicks = 0;

                    int progress = 0;
                    for (int i = 0; i < slotCapacity; i++)
                    {
                        if (!slots[i].isReadPending()) progress++;
                    }
                    progress = (int)((double)progress/slotCapacity*100.0);

                    postWithArg(13, progress);
                }
            }
        }
    }

    /**
     * Queues a folder-enter request for folders[posit]: its cluster split over D1 and D2, followed
     * by D0 0x0002, sent by the next flushCommands. posit must be a valid folder index.
     */
    private void loadFolderCommands(int posit)
    {
        int command = folders.get(posit).getCommand();

        cmdBuffers[0].setByte(2, (byte)0xD1);
        cmdBuffers[0].setByte(1, (byte)(command >> 24));
        cmdBuffers[0].setByte(0, (byte)(command >> 16));

        cmdBuffers[1].setByte(2, (byte)0xD2);
        cmdBuffers[1].setByte(1, (byte)(command >> 8));
        cmdBuffers[1].setByte(0, (byte)(command));

        cmdBuffers[2].setByte(2, (byte)0xD0);
        cmdBuffers[2].setByte(1, (byte)0x00);
        cmdBuffers[2].setByte(0, (byte)0x02);

        cmdBuffers[0].setFlag(true);
        cmdBuffers[1].setFlag(true);
        cmdBuffers[2].setFlag(true);

        cmdPending = true;
    }

    /**
     * Handles at most one pending save per call, taking the lowest index first. Normally it sends
     * command 20 bytes long with the 1-based number at index 3 and the 14 name bytes at 4..17, so
     * writePos ends at 18 and the CRC sits at 18 and 19. With sendBlocked it sends command 17 with
     * the number only.
     */
    private void sendPresetSaves()
    {
        writePos = 3;

        boolean canWrite = true;
        for (int i = 0; i < presets.length; i++)
        {
            if (canWrite)
            {
                NameBuffer preset = presets[i];
                if (preset.isSavePending())
                {
                    if (!preset.advanceCounter())
                    {
                        preset.resetCounter();
                        postEvent(2);
                        break;
                    }
                    else
                    {
                        if (!sendBlocked)
                        {
                            txBuffer[writePos++] = (byte)(i+1);

                            writePos = 4;
                            byte[] pr = preset.getName();
                            for (int n = 0; n < 14; n++)
                            {
                                txBuffer[writePos++] = pr[n];
                            }
                            sendCommand(20, 16);
                            canWrite = false;
                            break;
                        }
                        else
                        {
                            txBuffer[writePos++] = (byte)(i+1);
                            sendCommand(6, 17);
                            canWrite = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for the name of the lowest-numbered preset still waiting, one per call, as command 4
     * with its 1-based number. A preset whose counter runs out ends the link with event 2.
     */
    private void sendPresetNameReads()
    {
        writePos = 3;

        for (int i = 0; i < presets.length; i++)
        {
            NameBuffer preset = presets[i];
            if (preset.isNameReadPending())
            {
                if (!preset.advanceCounter())
                {
                    preset.resetCounter();
                    postEvent(2);
                }
                else
                {
                    txBuffer[writePos++] = (byte)(i+1);
                    sendCommand(6, 4);
                }
                break;
            }
        }
    }

    /**
     * Sends a recall for the lowest pending preset as command 1 and records it in lastPreset,
     * which the recall acknowledgement must match.
     */
    private void sendPresetRecall()
    {
        writePos = 3;
        for (int i = 0; i < presets.length; i++)
        {
            NameBuffer preset = presets[i];
            if (preset.isRecallPending())
            {
                if (!preset.advanceCounter())
                {
                    preset.resetCounter();
                    postEvent(2);
                }
                else
                {
                    lastPreset = i;
                    txBuffer[writePos++] = (byte)(i+1);
                    sendCommand(6, 1);
                }
                break;
            }
        }
    }

    /**
     * Each flagged entry is sent low byte, high byte, code. For example, D1 holding 0x12 and 0x34
     * goes out as 0x34, 0x12, 0xD1. Three entries make a 14-byte command-114 frame.
     */
    private void flushCommands()
    {
        if (cmdPending)
        {
            cmdPending = false;
            txLength = 0;
            writePos = 3;
            for (int i = 0; i < cmdBuffers.length; i++)
            {
                if (cmdBuffers[i].isFlag())
                {
                    cmdBuffers[i].setFlag(false);
                    txBuffer[writePos++] = cmdBuffers[i].getByte(0);
                    txBuffer[writePos++] = cmdBuffers[i].getByte(1);
                    txBuffer[writePos++] = cmdBuffers[i].getByte(2);
                    String str = String.format("cmdBase[%d] send - %02X, %02X, %02X", i, cmdBuffers[i].getByte(2), (cmdBuffers[i].getByte(1)), cmdBuffers[i].getByte(0));
                    txLength += 3;
                }
            }
            if (txLength > 0)
            {
                txLength += 5;
                sendCommand(txLength, 114);
            }
        }
    }

    /**
     * Drops every pending read and write, and resets counters, after the link thread has stopped
     * in closeLink. Slot values stay as they were.
     */
    private synchronized void clearSlots()
    {
        for (int i = 0; i < slotCapacity; i++)
        {
            slots[i].setWritePending(false);
            slots[i].setReadPending(false);
            slots[i].resetCounter();
        }
    }

    /**
     * Drops every pending preset operation after the link stops. Names are kept.
     */
    private synchronized void clearPresets()
    {
        for (int i = 0; i < 8; i++)
        {
            presets[i].setNameReadPending(false);
            presets[i].setSavePending(false);
            presets[i].setRecallPending(false);
            presets[i].resetCounter();
        }
    }

    /**
     * Returns the list entry itself, so changes to it show up in the scan state. An index outside
     * the list makes List.get throw.
     */
    public final PacketInfo getFolder(int param)
    {
        PacketInfo pi = folders.get(param);
        return pi;
    }

    // ## 검색 멈춤 ## //
    public final void stopScan()
    {
        // Acts only while a scan runs. Removing stopScanTask means this stop posts no
        // onScanFinished.
        if ((adapter != null) && (scanning))
        {
            scanning = false;
            adapter.stopLeScan(scanCallback);
            handler.removeCallbacks(stopScanTask);
        }
    }

    /**
     * index is 1-based. This changes only the local mirror; nothing is sent unless the slot is
     * also marked for writing.
     */
    public final void setSlot(int index, int data)
    {
        slots[index-1].setValue(data);
    }

    /**
     * Gates only the player, track, ID3 and folder-scan part of the loop. Slot, ping and preset
     * work keep running on slow ticks.
     */
    public final synchronized void setActive(boolean enabled)
    {
        this.active = enabled;
    }

    /**
     * Returns the list entry itself. An index outside the list makes List.get throw.
     */
    public final StringPacket getTrack(int param)
    {
        StringPacket sp = tracks.get(param);
        return sp;
    }

    // ## 장비 연결 ## //
    public final void connect()
    {
        // Event 0 reaches onLinkConnecting before any GATT call. A fresh connectGatt is opened
        // only when no GATT exists and the state is DISCONNECTED. An existing GATT is reconnected
        // and rediscovered. Any other state fails at once with event 2. Both connect paths arm the
        // five-second timeout.
        postEvent(0);

        adapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        connectedDevice = adapter.getRemoteDevice(deviceAddress);
        adapter.cancelDiscovery();
        boolean result;
        if ((gatt == null) && (connState == BluetoothProfile.STATE_DISCONNECTED))
        {
            gatt = connectedDevice.connectGatt(this, false, gattCallback);
            connState = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, 5000L);
        }
        else if (gatt != null)
        {
            result = gatt.connect();
            gatt.discoverServices();
            connState = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, 5000L);
        }
        else postEvent(2);
    }

    /**
     * index is 1-based. The write is queued only once the link is ready; before that only the
     * mirror changes.
     */
    public final void setSlotAndEnable(int index, int data)
    {
        slots[index-1].setValue(data);
        if (ready) slots[index-1].setWritePending(true);
    }

    public final synchronized void startSync(boolean update)
    {
        // Marks every slot for reading and starts a bulk read from slot 0. With update, requests
        // start on the next slow tick; otherwise queryWait holds them for five slow ticks.
        // Completion and progress are reported from sendReadRequests. This does nothing until the
        // link is ready.
        if (ready)
        {
            for (int i = 0; i < slotCapacity; i++) slots[i].setReadPending(true);

            progressTicks = 0;
            queryPending = true;
            if (update) queryWait = 0;
            else queryWait = 5;
            bulkSyncing = true;
            bulkStep = 7;
            bulkIndex = 0;
            bulkRound = 0;
            postEvent(3);
        }
    }

    /**
     * Finds the first track whose cluster equals param and returns the folder index stored in it,
     * or -1 when no track matches.
     */
    public final int getTrackFolderIndex(int param)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            if (param == tracks.get(i).getCommand())
            {
                return tracks.get(i).getLength();
            }
        }
        return -1;
    }

    public final void closeLink()
    {
        connected = false;
        // When the link was ready, the link thread is stopped and joined before slots, presets and
        // lists are cleared, so it cannot resend from half-cleared state. The GATT is closed,
        // queued messages and timeouts are dropped, and controller.onLinkLost is called last, so
        // controller must still be set.
        if (ready)
        {
            ready = false;
            pollEnabled = false;
            linkRunning = false;

            try { linkThread.join(); }
            catch (Exception e1) { e1.printStackTrace(); }

            clearSlots();
            clearPresets();
            resetState();
        }
        stopScan();
        disconnect();
        handler.removeCallbacksAndMessages(null);

        controller.onLinkLost();
    }

    public final synchronized void requestPlayerCommand(int command)
    {
        // Only the latest command set before the link thread picks it up is sent; an earlier
        // unsent one is replaced.
        if (ready)
        {
            this.playerCommand = command;
            playerCommandPending = true;
        }
    }

    public final boolean isUsbReady()
    {
        // True when bit 0x80 of usbStatus is clear, which happens when the last status frame had a
        // non-zero byte 3. For example, byte 3 = 0 sets the bit, so this returns false.
        return (usbStatus & 0x80) != 128;
    }

    public final synchronized void resetFolderTree()
    {
        // Starts a folder scan from a root entry inserted at index 0, with counters and the
        // checkpoint set as if the root were the only folder. resetState, run when the link
        // starts, empties the list. Does nothing until the link is ready.
        if (ready)
        {
            folderWriteIndex = 1;
            folderCountSaved = 1;
            folderTotal = 1;
            folderTotalSaved = 1;
            folderCursor = 0;
            trackCursor = 0;
            trackIndexSaved = 0;
            pageIndex = 0;
            reCheckCount = 0;
            PacketInfo root = new PacketInfo();
            root.setText("ROOT");
            root.setCommand(0);
            root.setFlagF(false);
            root.setFlagG(false);
            folders.add(0, root);
            scanTicks = 0;
            scanRetries = 0;
            listDirty = true;
            folderScanning = true;
        }
    }

    public final synchronized void requestTrackPlay(int index)
    {
        // The track plays on the next active loop pass. A later call before then replaces the
        // index.
        if (ready)
        {
            this.trackIndex = index;
            pendingTrack = true;
        }
    }

    public final synchronized void startId3Read()
    {
        // Clears both ID3 flags so that both replies are awaited. id3Timer is set to 50 so the
        // link thread sends the first request at once.
        if (ready)
        {
            curFolder.setFlagF(false);
            curTrack.setFlag(false);
            id3Timer = 50;
            id3Retries = 0;
            id3Reading = true;
        }
    }

    public final void loadFolders(int count)
    {
        String key;
        folders.clear();
        for (int i = 0; i < count; i++)
        {
            PacketInfo folder = new PacketInfo();

            key = String.format("%d-folderCluster", i);
            folder.setCommand(((Integer)PrefsHelper.getPref(this,
                    "folder_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-trackStartIndex", i);
            folder.setParam1(((Integer)PrefsHelper.getPref(this,
                    "folder_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-trackEndIndex", i);
            folder.setParam2(((Integer)PrefsHelper.getPref(this,
                    "folder_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-trackNum", i);
            folder.setParam3(((Integer)PrefsHelper.getPref(this,
                    "folder_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-folderString", i);
            folder.setText((String)PrefsHelper.getPref(this,
                    "folder_data", key, ""));

            key = String.format("%d-isChecked", i);
            folder.setFlagF(((Boolean)PrefsHelper.getPref(this,
                    "folder_data", key, Boolean.valueOf(false))).booleanValue());

            key = String.format("%d-isListed", i);
            folder.setFlagG(((Boolean)PrefsHelper.getPref(this,
                    "folder_data", key, Boolean.valueOf(false))).booleanValue());

            folders.add(i, folder);
        }
    }

    public final synchronized void resetState()
    {
        cmdPending = false;
        folderScanning = false;
        listDirty = false;
        scanTicks = 0;
        scanRetries = 0;
        id3Reading = false;
        id3Timer = 0;
        id3Retries = 0;
        playerCommandPending = false;
        pendingTrack = false;
        resetFrame();
        for (int i = 0; i < cmdBuffers.length; i++)
        {
            cmdBuffers[i].setFlag(false);
            cmdBuffers[i].setByte(0, (byte)0);
            cmdBuffers[i].setByte(1, (byte)0);
            cmdBuffers[i].setByte(2, (byte)0);
        }
        folders.clear();
        tracks.clear();
    }

    public final void loadTracks(int count)
    {
        String key;
        tracks.clear();
        for (int i = 0; i < count; i++)
        {
            StringPacket track = new StringPacket();

            key = String.format("%d-trackCluster", i);
            track.setCommand(((Integer)PrefsHelper.getPref(this,
                    "track_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-folderIndex", i);
            track.setLength(((Integer)PrefsHelper.getPref(this,
                    "track_data", key, Integer.valueOf(0))).intValue());

            key = String.format("%d-trackString", i);
            track.setText((String)PrefsHelper.getPref(this,
                    "track_data", key, ""));

            key = String.format("%d-isChecked", i);
            track.setFlag(((Boolean)PrefsHelper.getPref(this,
                    "track_data", key, Boolean.valueOf(false))).booleanValue());

            tracks.add(i, track);
        }
    }

    public final int getSlotValue(int index)
    {
        // index is 1-based, matching setSlot.
        return slots[index-1].getValue();
    }

    public final boolean allPresetsIdle()
    {
        // Returns true only when at least one preset exists and none waits for a name read. For
        // eight presets, a single pending read anywhere gives false.
        boolean allDone = false;
        for (int i = 0; i < presets.length; i++)
        {
            if (presets[i].isNameReadPending())
            {
                allDone = false;
                break;
            }
            else allDone = true;
        }
        return allDone;
    }

    public final void recallPreset(int index)
    {
        // Sets busy, which pauses the keep-alive poll until the recall acknowledgement clears it.
        // pollPhase 3 makes the next slow tick send the recall, and event 7 reaches
        // onPresetRecallStarted. Does nothing until the link is ready.
        if (ready)
        {
            busy = true;
            presets[index].setRecallPending(true);
            pollPhase = 3;
            postEvent(7);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        binder = new LocalBinder();
        scanResults = new ArrayList<BluetoothDevice>();
    }

    @Override
    public void onDestroy()
    {
        // closeLink runs before controller is cleared, because it ends by calling
        // controller.onLinkLost.
        closeLink();

        controller = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public final class LocalBinder extends Binder
    {
        /**
         * Gives bound clients in the same process the service instance itself.
         */
        public BTService getService()
        {
            return BTService.this;
        }
    }
}
