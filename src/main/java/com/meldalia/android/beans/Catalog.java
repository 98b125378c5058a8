/*
 * Holds a catalog's metadata as plain fields with getters and setters: names, type, resource URLs,
 * page list, declared page count and widget categories. The page list and widget category list
 * start empty rather than null. Setters replace them with whatever list is passed, which may be
 * null. Getters return the held lists themselves, so a caller that changes a returned list changes
 * the catalog. No field is derived from another.
 */
package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog bean encapsulates catalog's metadata.
 */
public class Catalog {
    String catalogCover;
    String catalogId;
    String catalogName;
    Number catalogType;
    /**
     * Ordered list; adapters index into it by page position, so its order must match page
     * numbering.
     */
    List<Page> pages = new ArrayList<Page>();
    /**
     * Stored apart from pages and never updated from pages.size(); the pager uses this value for
     * its item count and loop bound.
     */
    Number pagesCount;
    String urlCover;
    String urlDb;
    String urlGeneralResourcesZip;
    String urlSkin;
    String urlTemplates;
    /**
     * Starts empty; setWidgetsCategories keeps the caller's list as is.
     */
    List<WidgetCategoryDetail> mWidgetsCategories = new ArrayList<WidgetCategoryDetail>();

    public List<WidgetCategoryDetail> getWidgetsCategories() {
        return mWidgetsCategories;
    }

    public void setWidgetsCategories(List<WidgetCategoryDetail> widgetsCategories) {
        this.mWidgetsCategories = widgetsCategories;
    }

    public String getCatalogId() {
        return this.catalogId;
    }

    public void setCatalogId(final String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogName() {
        return this.catalogName;
    }

    public void setCatalogName(final String catalogName) {
        this.catalogName = catalogName;
    }

    public String getCatalogCover() {
        return this.catalogCover;
    }

    public void setCatalogCover(final String catalogCover) {
        this.catalogCover = catalogCover;
    }

    public Number getCatalogType() {
        return this.catalogType;
    }

    public void setCatalogType(final Number catalogType) {
        this.catalogType = catalogType;
    }

    public String getUrlCover() {
        return this.urlCover;
    }

    public void setUrlCover(final String urlCover) {
        this.urlCover = urlCover;
    }

    public String getUrlDb() {
        return this.urlDb;
    }

    public void setUrlDb(final String urlDb) {
        this.urlDb = urlDb;
    }

    public Number getPagesCount() {
        return this.pagesCount;
    }

    public void setPagesCount(final Number pagesCount) {
        this.pagesCount = pagesCount;
    }

    public String getUrlSkin() {
        return urlSkin;
    }

    public void setUrlSkin(final String urlSkin) {
        this.urlSkin = urlSkin;
    }

    public String getUrlTemplates() {
        return urlTemplates;
    }

    public void setUrlTemplates(final String urlTemplates) {
        this.urlTemplates = urlTemplates;
    }

    public String getUrlGeneralResourcesZip() {
        return urlGeneralResourcesZip;
    }

    public void setUrlGeneralResourcesZip(String urlGeneralResourcesZip) {
        this.urlGeneralResourcesZip = urlGeneralResourcesZip;
    }

    public List<Page> getPages() {
        return this.pages;
    }

    public void setPages(final List<Page> pages) {
        this.pages = pages;
    }

}
