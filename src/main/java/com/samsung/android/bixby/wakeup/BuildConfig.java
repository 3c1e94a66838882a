package com.samsung.android.bixby.wakeup;

import com.samsung.android.bixby.wakeup.clients.HotWordClient;
import com.samsung.android.bixby.wakeup.clients.HotWordClientBixby;

import java.util.HashSet;
import java.util.Set;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.android.bixby.wakeup";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 300200006;
  public static final String VERSION_NAME = "3.0.02.6";

  public static final String HIBIXBY_OWNER_PACKAGE = "com.samsung.android.bixby.agent";
  public static final String HIBIXBY_OWNER_ACTION = "com.samsung.android.bixby.action.WAKEUP_LAUNCH_BIXBY";
  public static final String HIBIXBY_OWNER_SERVICE = "com.samsung.android.bixby.WinkService";

  public static final String BUILD_CL = "85ebb29b3862e6badf5b9534519f3e7298fb51a4";

  public static final Set<HotWordClient> CLIENT_MAP = new HashSet<HotWordClient>() {{
    add(new HotWordClientBixby());
  }};

}
