package com.samsung.phoebus.audio;

public final class R {

    private R() { }

    public static final class raw {
        public static final int toneplay_bos = 0x7f100000;
        public static final int toneplay_eos = 0x7f100001;
        public static final int toneplay_uds = 0x7f100002;
        private raw() { }
    }
}
