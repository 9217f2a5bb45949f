package com.jieli.lib.audio.v2;

public final class R {
    private R() {
    }
}
