/*
 * Holds one placeholder's place, size, frame, border and its link and linkTo targets, as fields
 * with getters and setters. The boxed fields placeholderId, width, height, linkTo, frameWidth and
 * frameHeight are null until their int setters run, so each of their getters can return null.
 */
package com.meldalia.android.beans;

import android.graphics.Point;

/**
 * Bean for one placeholder on a page: an image or an area, linking to a URL or to a page.
 */
public class Placeholder {
    private Integer placeholderId;
    private String type;
    /**
     * setPosition keeps the Point it is given and getPosition returns that same object, so
     * changing that Point later also moves this placeholder.
     */
    private Point position;
    /**
     * Unboxing getWidth() or getHeight() into an int before they are set throws
     * NullPointerException.
     */
    private Integer width;
    private Integer height;
    private String link;
    /**
     * Null when the placeholder links to no page.
     */
    private Integer linkTo;
    private String imagePath;
    /**
     * frameWidth and frameHeight are kept apart from width and height, and no setter here checks
     * one pair against the other.
     */
    private Integer frameWidth;
    private Integer frameHeight;
    /**
     * Stored as the string it is given; nothing in this class parses or checks the colour.
     */
    private String borderColor;
    private String title;

    public Integer getPlaceholderId() {
        return this.placeholderId;
    }

    public void setPlaceholderId(final int placeholderId) {
        this.placeholderId = placeholderId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Point getPosition() {
        return this.position;
    }

    public void setPosition(final Point position) {
        this.position = position;
    }

    public Integer getWidth() {
        return this.width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public Integer getHeight() {
        return this.height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public Integer getLinkTo() {
        return this.linkTo;
    }

    public void setLinkTo(final int linkTo) {
        this.linkTo = linkTo;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getFrameWidth() {
        return this.frameWidth;
    }

    public void setFrameWidth(final int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public Integer getFrameHeight() {
        return this.frameHeight;
    }

    public void setFrameHeight(final int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public String getBorderColor() {
        return this.borderColor;
    }

    public void setBorderColor(final String borderColor) {
        this.borderColor = borderColor;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
