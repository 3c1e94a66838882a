/*
 * Hilt wrapper module with no members of its own. It pulls EnvModule's bindings in through
 * includes.
 */
package com.samsung.android.env;

import dagger.Module;

@Module(includes = EnvModule.class)
public final class HiltWrapper_EnvModule {
}
