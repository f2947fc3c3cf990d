package com.milaria.store;

public final class R {
    private R() {}
}
