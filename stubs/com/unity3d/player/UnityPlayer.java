package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player, the host that loads this SDK; it is not rebuilt here. It only
 * prints each UnitySendMessage call on one line and keeps them in order for the example and tests.
 */
public final class UnityPlayer {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println("UnitySendMessage " + line);
        SENT.add(line);
    }
}
