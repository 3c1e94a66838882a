/*
 * Holds received BLE messages ordered newest first by numeric id, which defaults to the creation
 * time in milliseconds, and lets callers take the newest one only if it is recent enough.
 */
package com.samsung.android.mdw.network.message;

import java.util.Comparator;
import java.util.PriorityQueue;

public class BleMsgRcvQueue extends PriorityQueue<BleRcvMessage> {

    public BleMsgRcvQueue() {
        super(new Comparator<BleRcvMessage>() {

            @Override
            public int compare(BleRcvMessage lhs, BleRcvMessage rhs) {
                
                if ( lhs.getIdToNum() < rhs.getIdToNum() ) {
                    return 1;
                } 
                return -1;
            }
            
        });
    }
    
    @Override
    public boolean offer(BleRcvMessage message) {
        return super.offer(message);
    }
    
    public BleRcvMessage pollPeriod(long period) {
        BleRcvMessage message = poll();
        if(message == null) {
            return null;
        }
        
        // For example, with period 5000 at time 100000, an id below 95000 is still removed from
        // the queue but null is returned.
        if(message.getIdToNum() < (System.currentTimeMillis() - period)) {
            return null;
        }
                
        return message;
    }
}
