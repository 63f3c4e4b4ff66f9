package com.baidu.platformsdk.stat;

/** A numbered user-action statistic with its outcome (such as 211: a pay order was requested). */
public class ActionStat {
    public final int id;
    public boolean success;

    private ActionStat(int id) {
        this.id = id;
    }

    public static ActionStat create(int id) {
        return new ActionStat(id);
    }

    public ActionStat setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
