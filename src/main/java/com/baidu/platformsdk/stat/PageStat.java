package com.baidu.platformsdk.stat;

/** A numbered page-view statistic (such as 20: the Alipay pay page). */
public class PageStat {
    public final int id;

    private PageStat(int id) {
        this.id = id;
    }

    public static PageStat create(int id) {
        return new PageStat(id);
    }
}
