/*
 * Stand-in for the accessory framework's SAAuthenticationToken (com.samsung.android.sdk.accessory):
 * the type of an authentication answer. No caller asks the framework stand-in to authenticate a
 * peer, so none is ever made.
 */
package com.samsung.android.sdk.accessory;

public final class SAAuthenticationToken {
    private SAAuthenticationToken() {
    }
}
