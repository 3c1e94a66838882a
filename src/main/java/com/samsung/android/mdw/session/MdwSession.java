/*
 * Gives each session an ID built from its creation time and reports it expired once more than two
 * seconds have passed since it was constructed.
 */
package com.samsung.android.mdw.session;

import com.samsung.android.mdw.IMdw;
import com.samsung.android.mdw.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class MdwSession {

    private static final String PREFIX = "mdws-";
    /**
     * Milliseconds, compared against the time elapsed since mSessionDate.
     */
    private static final int SESSION_EXPIRE_TIME = 2000;
    private final ArrayList<IMdw> list = new ArrayList<>();

    private final String mSessionId;
    private final Date   mSessionDate;

    public MdwSession() {
        this.mSessionId = createID();
        this.mSessionDate = new Date();
    }

    /**
     * Empties the list only; the ID and creation time are kept.
     */
    public void destroy() {
        list.clear();
    }

    /**
     * The ID is PREFIX followed by month, day, hours, minutes, seconds and milliseconds, so two
     * sessions created in different milliseconds get different IDs.
     */
    private static synchronized String createID() {
        Date date = new Date();
        return PREFIX + DateUtils.formatString("MMdd-HHmmssSSS", date);
    }

    public String getID() { return mSessionId; }

    /**
     * Strictly greater than: a session created at t is still live at t+2000 ms and expired at
     * t+2001 ms.
     */
    public boolean isExpired() {
        boolean expired = false;
        long current = System.currentTimeMillis();
        long session = mSessionDate.getTime();
        if(current - session > SESSION_EXPIRE_TIME)
            expired = true;
        return expired;
    }
}
