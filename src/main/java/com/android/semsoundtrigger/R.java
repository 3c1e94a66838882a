package com.android.semsoundtrigger;

public final class R {
    private R() {
    }
}
