/*
 * Switches the app's persistent mode on or off in two ways: it starts or stops a service found by
 * action inside its own package, and it enables or disables the boot-completed receiver component.
 * Both steps run as separate tasks on a shared executor, so neither runs on the caller's thread.
 */
package com.samsung.android.voicewakeup.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.wakeup.BootCompletedReceiver;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

public class PersistServiceManager {

    public static void setPersistent(boolean enable) {
        // setPersistent returns as soon as both tasks are queued. Their results are not reported
        // back.
        ThreadFactory.mainAudioStreamExecutor.execute(() -> persist(enable));
        ThreadFactory.mainAudioStreamExecutor.execute(() -> boot(enable));
    }

    private static void persist(boolean enable) {
        System.out.println("set Persistent " + enable);
        Context context = GlobalConstant.getGlobalContext();
        // setPackage limits the intent to this app's own package, so the KeepAlive action cannot
        // resolve to another app's service.
        Intent i = new Intent().setPackage(context.getPackageName()).setAction("samsung.service.KeepAlive");
        if (enable) {
            context.startService(i);
        } else {
            context.stopService(i);
        }
    }

    private static void boot(boolean enable) {
        ComponentName componentName = new ComponentName(GlobalConstant.getGlobalContext(), BootCompletedReceiver.class);
        // An explicit enabled or disabled state overrides the manifest default, and DONT_KILL_APP
        // stops the change from killing the running process.
        GlobalConstant.getGlobalContext().getPackageManager().setComponentEnabledSetting(
                componentName,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }


}
