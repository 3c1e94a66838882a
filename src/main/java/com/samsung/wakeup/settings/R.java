package com.samsung.wakeup.settings;

public final class R {

    private R() {
    }
}
