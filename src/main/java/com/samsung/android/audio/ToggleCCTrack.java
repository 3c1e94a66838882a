/*
 * Pairs the points reported by a Switcher into cues, each running from one point to the next, with
 * -1 as the end of an unpaired last point. A 0 is kept in front of the switcher's points, and the
 * reverse flag chooses whether pairing starts at that 0 or just after it. On a switcher change the
 * list is rebuilt and only the newest cue goes to the cue listener, while a newly set listener
 * receives every cue at once. Rebuilds and reads lock on the point list.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.track.Cue;
import com.samsung.phoebus.utils.LogDog;

import java.nio.channels.Channel;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;

public class ToggleCCTrack implements CCTrack {
    private final String TAG = "ToggleCCTrack";
    private final List<Integer> togglePoints = new ArrayList<>();
    private boolean mOpen;
    private final Switcher mSwitcher;
    private Consumer<Cue> mListener;
    private boolean mReverse;
    private static final DateTimeFormatter sDateTimeFormatter = DateTimeFormatter.ofPattern("mm:ss.SSS");
    private static final String EMPTY_VALUE = "";

    /**
     * Only getSwitchingPoint is abstract, so a lambda can serve as a Switcher; the defaults report
     * an empty value, offset 0, limit -1 and closed.
     */
    public interface Switcher extends Channel {
        default  void setListener(Runnable runnable){}
        List<Integer> getSwitchingPoint();
        default String getValue(int point){ return EMPTY_VALUE; }
        default long offset (){ return 0; }
        default long limit() { return -1; }
        default boolean isOpen(){ return false; }
        default void close(){
        }
    }


    private ToggleCCTrack(Switcher switcher){
        togglePoints.add(0);
        mOpen = true;
        mReverse = false;

        mSwitcher = switcher;
        ToggleCCTrack instance = this;
        // Registers this track with the switcher, so each point the switcher records triggers
        // changed().
        switcher.setListener(()-> instance.changed());
    }

    public static ToggleCCTrack of(Switcher switcher){
        // A null switcher is replaced by one with no points, which gives no cues, or a single (0,
        // -1) cue when reversed.
        return switcher == null ?
                new ToggleCCTrack(()-> Collections.emptyList()) :
                new ToggleCCTrack(switcher);

    }

    @Override
    public List<Cue> getCues() {
        synchronized (togglePoints){
            // Any exception while pairing returns an empty list instead of propagating.
            try {
                return getCues(getIterator());
            }catch (Exception ex){
                return Collections.emptyList();
            }
        }
    }

    private ListIterator<Integer> getIterator() {
        // Example with switcher points 100, 300, 500: the list is [0, 100, 300, 500]; normally
        // pairing starts at index 1 giving (100, 300) and (500, -1), while reversed it starts at
        // index 0 giving (0, 100) and (300, 500).
        ListIterator<Integer> iterator = mReverse ?
                togglePoints.listIterator():
                togglePoints.listIterator(1);
        return iterator;
    }

    private static List<Cue> getCues ( ListIterator<Integer> iterator ){
        List<Cue> cues = new ArrayList<>();

        while(iterator.hasNext()) {
            Integer first = iterator.next();
            Integer second = iterator.hasNext() ? iterator.next(): -1;
            cues.add(new Cue(first, second, EMPTY_VALUE));
        }
        return cues;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() {
        mOpen = false;
        mSwitcher.close();
    }

    @Override
    public void setCueChangeListener(Consumer<Cue> consumer) {
        LogDog.i(TAG, "setCueChangeListener " , consumer);
        mListener = consumer;
        // A null consumer only clears the listener; a non-null one gets the list rebuilt from the
        // switcher and every cue sent, each carrying the switcher's value for its start point.
        if ( mListener != null ){
            synchronized (togglePoints) {
                togglePoints.clear();
                togglePoints.add(0);
                togglePoints.addAll(mSwitcher.getSwitchingPoint());
                ListIterator<Integer> iterator = getIterator();
                while (iterator.hasNext()){
                    Integer first = iterator.next();
                    Integer second = iterator.hasNext() ? iterator.next(): -1;

                    final Cue cue = new Cue(first, second, mSwitcher.getValue(first));
                    LogDog.i(TAG, "send : " , cue.toString());
                    mListener.accept(cue);
                }
            }
        }
    }

    public void reverse(){
        mReverse = !mReverse;
    }


    private void changed(){
        LogDog.i(TAG, "changed");
        synchronized (togglePoints) {
            togglePoints.clear();
            togglePoints.add(0);
            togglePoints.addAll(mSwitcher.getSwitchingPoint());

            if ( mListener != null) {
                // Only the cue built from the last pair is sent, not the whole list.
                Cue cue = getLastCue(getIterator());
                LogDog.i(TAG, "changed send : ", cue.toString());
                mListener.accept(cue);
            } else {
                LogDog.i(TAG, "listener is null");
            }
        }
        mSwitcher.isOpen();
    }

    private Cue getLastCue(ListIterator<Integer> iterator) {

        // Walks the whole iterator keeping the final pair; with [0, 100, 300, 500] not reversed it
        // ends on (500, -1).
        Integer first = null, second = null;

        while(iterator.hasNext()){
            first = iterator.next();
            second = iterator.hasNext() ? iterator.next(): -1;
        }


        return new Cue(first, second, mSwitcher.getValue(first));
    }


}
