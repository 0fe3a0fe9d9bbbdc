package com.eldara.saf_stream;

public final class R {
    private R() {}
}
