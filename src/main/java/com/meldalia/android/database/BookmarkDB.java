package com.meldalia.android.database;

/**
 * One row of the bookmarks table: a page of a catalog.
 */
public class BookmarkDB {
    private int id;
    private String catalogId;
    private int page;

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setCatalogId(final String catalogId) {
        this.catalogId = catalogId;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(final int page) {
        this.page = page;
    }
}
