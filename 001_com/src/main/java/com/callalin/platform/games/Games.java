/*
 * The game's identifiers, shared by the SDK's requests. The game has given none yet, so both are
 * null.
 */
package com.callalin.platform.games;

public final class Games implements GameIdentifiers {
    private static final Games instance = new Games();

    private volatile String characterID;
    private volatile String worldID;

    private Games() {
    }

    public static Games getInstance() {
        return instance;
    }

    @Override
    public String getCharacterID() {
        return characterID;
    }

    @Override
    public String getWorldID() {
        return worldID;
    }
}
