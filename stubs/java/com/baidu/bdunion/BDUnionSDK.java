/*
 * Stand-in for the Baidu union (channel attribution) SDK: it records the events it is told, so that
 * tests may read them.
 */
package com.baidu.bdunion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BDUnionSDK {
    /** Every event reported, as "onLogin:name:success:userId", "onRegister:...", "onStartApp". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private static final Reporter reporter = new Reporter();

    private BDUnionSDK() {
    }

    public static Reporter getReporter() {
        return reporter;
    }

    public static final class Reporter {
        public void onStartApp() {
            events.add("onStartApp");
        }

        public void onLogin(String name, boolean success, String userId) {
            events.add("onLogin:" + name + ":" + success + ":" + userId);
        }

        public void onRegister(String name, boolean success, String userId) {
            events.add("onRegister:" + name + ":" + success + ":" + userId);
        }

        /** The game's role data (JSON), as "onUserData:json". */
        public void onUserData(String data) {
            events.add("onUserData:" + data);
        }
    }
}
