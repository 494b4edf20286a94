/*
 * The game's own IDs of the player's character and world, null when the game has given none.
 */
package com.callalin.platform.games;

public interface GameIdentifiers {
    String getCharacterID();

    String getWorldID();
}
