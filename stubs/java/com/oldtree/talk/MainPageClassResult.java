package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's category bean (a music category of the main page).
 */
public class MainPageClassResult {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "MainPageClassResult{id='" + id + "', title='" + title + "'}";
    }
}
