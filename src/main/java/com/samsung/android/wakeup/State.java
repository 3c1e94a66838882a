/*
 * States hand over their successor from enter or event; null means stay.
 */
package com.samsung.android.wakeup;

public interface State<T> {
    default State<T> enter(T context) {return null;}
    State<T> event(Object event);
    default void exit(T stateOwner) {}
}
