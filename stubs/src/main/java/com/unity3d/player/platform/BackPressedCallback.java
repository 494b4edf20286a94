package com.unity3d.player.platform;

/** Stand-in for the Unity engine's back-press callback type; the engine's native side uses it. */
public interface BackPressedCallback {
}
