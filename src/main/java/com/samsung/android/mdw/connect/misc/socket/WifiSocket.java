/*
 * ISocket specialization whose init first calls deInit, which here only logs and returns false,
 * then passes the configuration to ISocket's init and returns that result.
 */
package com.samsung.android.mdw.connect.misc.socket;

import android.content.Context;

import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class WifiSocket
        extends ISocket
{
  private static final String TAG = WifiSocket.class.getSimpleName();
  
  public WifiSocket(Context context)
  {
    super(context);
  }
  
  public boolean deInit()
  {
    MdwDebugLog.d(TAG, "deInit");
    return false;
  }
  
  public boolean init(SocketConfigure configure)
  {
    // deInit's false result is ignored.
    deInit();
    MdwDebugLog.d(TAG, "init");
    return super.init(configure);
  }
}
