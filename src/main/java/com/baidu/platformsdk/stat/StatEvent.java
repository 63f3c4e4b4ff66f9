package com.baidu.platformsdk.stat;

/** A numbered statistics event (such as 76: a web page started loading). */
public class StatEvent {
    public final int id;

    private StatEvent(int id) {
        this.id = id;
    }

    public static StatEvent create(int id) {
        return new StatEvent(id);
    }
}
