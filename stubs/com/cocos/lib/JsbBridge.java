package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's script bridge (the engine is not part of this project): it
 * records and prints each message that the game sends to its script.
 */
public class JsbBridge {

    private static final List<String> sent = new ArrayList<>();

    /**
     * Unlike the engine, no script receives the message here.
     */
    public static synchronized void sendToScript(String message) {
        sent.add(message);
        System.out.println("[script] " + message);
    }

    /** What has reached the script so far, oldest first. */
    public static synchronized List<String> sentMessages() {
        return new ArrayList<>(sent);
    }
}
