package com.callalin.core.requestpostman.constants;

/** Which request a result answers; results carry the value as their requestTag. */
public enum NXToyRequestTag {
    GetPolicyList(1),
    ShowAccountMenu(2),
    EnterToy(3),
    Share(4),
    ShowCommunity(5),
    CloseWeb(6),
    ShowToday(7);

    private final int value;

    NXToyRequestTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
