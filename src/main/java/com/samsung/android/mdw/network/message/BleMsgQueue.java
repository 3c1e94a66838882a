/*
 * Serialises outgoing GATT writes for one BlePeer. sendRequest adds a message to this priority
 * queue and, when no drain task is running, submits SendQueueTask to a single-thread executor. The
 * task writes one message at a time and waits between writes until update(true) reports that the
 * previous write finished. It stops on an empty queue, executor shutdown, a time limit or too many
 * busy waits, and resets the shared flags on exit.
 */
package com.samsung.android.mdw.network.message;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.misc.BlePeer;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleMsgQueue extends PriorityQueue<BleMessage> {
    
    private final static String TAG = BleMsgQueue.class.getSimpleName();
    
    /**
     * True from the moment a message is handed to writeGattMsg until update(true) clears it;
     * volatile because the worker thread and callers of update both read and write it.
     */
    private volatile boolean mIsGattBusy;
    private boolean mIsRunning;
    private ExecutorService mExecutorService;
    private BlePeer mBlePeer;
    private int mLooPCount;

    public BleMsgQueue(BlePeer blePeer) {
        super(new Comparator<BleMessage>() {

            @Override
            public int compare(BleMessage lhs, BleMessage rhs) {
                
                // A lower device-type int is polled first, for example 1 before 2; a null side
                // compares as equal.
                if ( lhs == null || rhs == null ) {
                    return 0;
                }

                if ( lhs.getDeviceType().getInt() > rhs.getDeviceType().getInt() ) {
                    return 1;
                } 
                
                return -1;
            }
            
        });

        mIsGattBusy = false;
        mIsRunning = false;
        
        init(blePeer);
    }
    
    public boolean init(BlePeer blePeer) {
        mIsGattBusy = false;
        mIsRunning = false;
        mBlePeer = blePeer;
        mLooPCount = 0;
        mExecutorService = Executors.newSingleThreadExecutor();
        return true;
    }
    
    public boolean deInit() {
        // shutdownNow interrupts a running SendQueueTask, whose sleep then throws
        // InterruptedException and whose finally block resets the flags; nulling the field stops
        // sendRequest from submitting more tasks.
        mExecutorService.shutdownNow();
        mExecutorService = null;
        return true;
    }
    
    public synchronized boolean sendRequest(BleMessage req) {
        MdwDebugLog.d(TAG, "sendRequest: " + req + ", isGattBusy: " + mIsGattBusy);
        this.offer(req);
        
        // mIsRunning is set only once the task starts, so several tasks may be submitted in quick
        // succession; the single-thread executor runs them one after another, and a later one
        // returns as soon as it finds the queue empty.
        if(mExecutorService != null && !mIsRunning) {
            mExecutorService.submit(new SendQueueTask());
        }
        
        return true;
    }
    
    @Override
    public BleMessage poll() {
        return super.poll();
    }
    
    public synchronized boolean update(boolean finished) {
        MdwDebugLog.d(TAG, "update: " + finished);
        // update(false) marks the GATT busy and update(true) frees it, which lets the worker send
        // the next message.
        mIsGattBusy = !finished;
        return true;
    }
    
    private class SendQueueTask implements Runnable {
        @Override
        public void run() {
            try {
                mIsRunning = true;
                // Upper bound of the running time of this task
                long runningTimer = System.currentTimeMillis() + DefBle.Gatt.Msg.QMaximumTime;
                
                while(mExecutorService.isShutdown() != true) {
                    if(runningTimer < System.currentTimeMillis()) {
                        MdwLog.e(TAG, "Thread max running time is Over.");
                        return;
                    }
                    if(mLooPCount > DefBle.Gatt.Msg.QMaximumLoopCount) {
                        MdwLog.e(TAG, "Thread is going to cancel. because, looped here too much.");
                        return;
                    }
                    
                    if(mIsGattBusy != true) {
                        // Busy is claimed before polling, so after this write the loop waits for
                        // update(true) before sending again.
                        mIsGattBusy = true;
                        BleMessage message;
                        synchronized (BleMsgQueue.this) {
                            if(isEmpty()) {
                                MdwDebugLog.d(TAG, "Thread is going to cancel. because, Queue is empty.");
                                mIsRunning = false;
                                return;
                            }
                            
                            message = poll();
                        }
                        if(message != null) {
                            mBlePeer.writeGattMsg(message);
                            mLooPCount = 0;
                        }
                        
                    } else {
                        mLooPCount++;
                        Thread.sleep(20);
                    }
                    
                    Thread.sleep(1);
                }
                
                MdwLog.e(TAG, "Called shutdown thread.");
            } catch (InterruptedException e) {
                MdwLog.e(TAG, e.getMessage());
            } finally {
                mIsGattBusy = false;
                mIsRunning = false;
                mLooPCount = 0;
            }
        }
    }
}
