/*
 * Security modes for a connection; EndPoint starts out with None.
 */
package com.samsung.android.mdw.connect.def;

public enum DefSecureType {
    None,
    Ssl,
    Tls;
}
