/*
 * Callback contract with one notification that carries a boolean state.
 */
package com.samsung.android.mdw.connect;

public interface IConnectorListener {
    public void notSupportedYet(boolean state);
}
