package com.callalin.core.requestpostman.constants;

/** The ways a user signs in; a session's type is one of these values (0 when nobody is signed in). */
public enum NXToyLoginType {
    LoginTypePlayNow(9);

    private final int value;

    NXToyLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
