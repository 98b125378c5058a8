package com.meldalia.android.beans;

/**
 * Bean for one detail of the catalog's detail index, with the page it links to and its category.
 */
public class WidgetCategoryDetail {
    private final String id;
    private final String name;
    private final String pageId;
    private final String categoryId;
    private final String categoryName;

    public WidgetCategoryDetail(final String id, final String name, final String pageId,
                                final String categoryId, final String categoryName) {
        this.id = id;
        this.name = name;
        this.pageId = pageId;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getPageId() {
        return this.pageId;
    }

    public String getCategoryName() {
        return this.categoryName;
    }
}
