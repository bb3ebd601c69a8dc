/*
 * Immutable after construction, with getters only; exit requests built in this code pass null as
 * targetLocation.
 */
package com.jieli.jlAI.bean;

/**
 * 导航意图：op 为 1 时导航到 targetLocation，0 为退出导航
 */
public class NavigationBean {
    private int op;
    private String targetLocation;

    public NavigationBean(int op, String targetLocation) {
        this.op = op;
        this.targetLocation = targetLocation;
    }

    public int getOp() {
        return op;
    }

    public String getTargetLocation() {
        return targetLocation;
    }
}
