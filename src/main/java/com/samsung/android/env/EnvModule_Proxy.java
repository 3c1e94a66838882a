/*
 * Lets code create the package-private EnvModule through a public static method. The private
 * constructor stops the proxy itself from being instantiated.
 */
package com.samsung.android.env;

public final class EnvModule_Proxy {
  private EnvModule_Proxy() {
  }

  public static EnvModule newInstance() {
    return new EnvModule();
  }
}
