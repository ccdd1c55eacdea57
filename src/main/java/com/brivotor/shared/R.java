package com.brivotor.shared;

public final class R {
    private R() {}

}
