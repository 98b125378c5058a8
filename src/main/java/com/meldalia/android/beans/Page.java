/*
 * Holds one catalog page as plain fields with getters and setters, plus two lists that are filled
 * in place. The boxed fields pageNumber, imageWidth and imageHeight stay null until their int
 * setters run, so a reader can tell an unset value from zero. The primitive fields start at 0 or
 * false instead.
 */
package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean for one page of a catalog, with its image or pdf, and the placeholders and widgets on it.
 */
public class Page {
    private String pageId;
    private String title;
    private boolean index;
    /**
     * Stays 0 when setPageType is never called.
     */
    private int pageType;
    /**
     * Null until setPageNumber runs, so unboxing getPageNumber() into an int before that throws
     * NullPointerException.
     */
    private Integer pageNumber;
    private int pageProgressive;
    private String urlpagezip;
    private String imagePath;
    /**
     * Like pageNumber, imageWidth and imageHeight are null until set, so a caller that scales by
     * them must check both for null first.
     */
    private Integer imageWidth;
    private Integer imageHeight;
    private String pdfPath;
    private int pdfWidth;
    private int pdfHeight;
    /**
     * Created empty and never replaced. getPlaceholders and getWidgets return these same list
     * objects, so whoever builds the page adds to them directly and every caller sees the same
     * contents.
     */
    private final List<Placeholder> placeholders = new ArrayList<Placeholder>();
    private final List<Widgets> widgets = new ArrayList<Widgets>();

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(final String pageId) {
        this.pageId = pageId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean isIndex() {
        return this.index;
    }

    public void setIndex(final boolean index) {
        this.index = index;
    }

    public int getPageType() {
        return this.pageType;
    }

    public void setPageType(final int pageType) {
        this.pageType = pageType;
    }

    public Integer getPageNumber() {
        return this.pageNumber;
    }

    public void setPageNumber(final int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageProgressive(final int pageProgressive) {
        this.pageProgressive = pageProgressive;
    }

    public void setUrlpagezip(final String urlpagezip) {
        this.urlpagezip = urlpagezip;
    }

    public String getUrlpagezip() {
        return this.urlpagezip;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getImageWidth() {
        return this.imageWidth;
    }

    public void setImageWidth(final int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight() {
        return this.imageHeight;
    }

    public void setImageHeight(final int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setPdfPath(final String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setPdfWidth(final int pdfWidth) {
        this.pdfWidth = pdfWidth;
    }

    public void setPdfHeight(final int pdfHeight) {
        this.pdfHeight = pdfHeight;
    }

    public List<Placeholder> getPlaceholders() {
        return this.placeholders;
    }

    public List<Widgets> getWidgets() {
        return this.widgets;
    }
}
