package com.meldalia.android.database;

/**
 * One row of the notes table: a text on a page of a catalog. The id stays -1 until the note is
 * read back from the table, which is how AddNoteDialog tells a new note from a stored one.
 */
public class NoteDb {
    private int id = -1;
    private String catalogId;
    private int page;
    private String text;

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getCatalogId() {
        return this.catalogId;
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

    public String getText() {
        return this.text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
