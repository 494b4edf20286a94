package com.unity3d.player.platform;

/** Stand-in for the Unity engine's forwarding target type; the engine's native side uses it. */
public interface ForwardingTarget {
}
