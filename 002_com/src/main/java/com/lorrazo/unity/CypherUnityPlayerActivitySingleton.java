package com.lorrazo.unity;

import android.app.Activity;

/**
 * The Unity player activity of the running game, which sets it when it is created; null outside a
 * Unity game.
 */
public class CypherUnityPlayerActivitySingleton
{
    public static Activity Instance;
}
