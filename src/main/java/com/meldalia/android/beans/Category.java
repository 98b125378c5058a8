package com.meldalia.android.beans;

/**
 * Bean for one catalog category of the server's list. The id "-1" stands for all catalogs.
 */
public class Category {
    private final String id;
    private final String name;

    public Category(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
