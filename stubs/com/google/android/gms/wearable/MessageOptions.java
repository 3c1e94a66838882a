/*
 * Stand-in for Google's Wear OS data layer MessageOptions (com.google.android.gms.wearable): the
 * priority a message is sent with. The in-process data layer hands every message on at once, so
 * the priority changes nothing.
 */
package com.google.android.gms.wearable;

public class MessageOptions {
    public static final int MESSAGE_PRIORITY_HIGH = 1;

    private final int mPriority;

    public MessageOptions(int priority) {
        mPriority = priority;
    }

    @Override
    public String toString() {
        return "MessageOptions{priority=" + mPriority + "}";
    }
}
