/*
 * Describes one widget placed on a catalog page: position, size, colors, title, HTML text, image
 * path, type, resize rule, video sources, gallery paths, and an act position and image. It is a
 * plain holder with no validation or derived values. Every field is written and read through its
 * own accessor. Callers decide which fields apply to which widget type, and unset fields stay
 * null, or false for paged.
 */
package com.meldalia.android.beans;

import android.graphics.Point;

import java.util.Vector;

public class Widgets {
    private String backgroundColor;
    private String borderColor;
    private Number height;
    private String imagePath;
    /**
     * Kept as the caller's Point instance, so changing that Point later also changes this widget's
     * position.
     */
    private Point position;
    private String texthtml;
    private String title;
    private String type;
    private String resizeRule;
    /**
     * Width and height are held as Number, so callers choose the concrete numeric type on reading.
     */
    private Number width;
    private Number widgetId;
    // for widgets video
    private String videoWeb;
    private String videoLocal;
    private String videoCover;
    private String videoStream;
    /**
     * Held as a string, not a boolean; any value is stored unchanged.
     */
    private String startVideo;
    private boolean paged;

    /**
     * Stays null until addWGalleryPath is called, so readers must check for null rather than for
     * an empty vector.
     */
    private Vector<String> wGalleryPath = null;// gallery, video o web

    /**
     * The act coordinates are strings, not numbers; any parsing is left to callers.
     */
    private String act_x;
    private String act_y;
    private String act_image;

    public Vector<String> getWGalleryPath() {
        return wGalleryPath;
    }

    public void addWGalleryPath(Vector<String> paths) {
        // Replaces any earlier vector with the one passed and keeps the caller's instance, so
        // later changes to it show here.
        this.wGalleryPath = paths;
    }

    public Point getPosition() {
        return this.position;
    }

    public void setPosition(final Point position) {
        this.position = position;
    }

    public Number getWidth() {
        return this.width;
    }

    public void setWidth(final Number width) {
        this.width = width;
    }

    public Number getHeight() {
        return this.height;
    }

    public void setHeight(final Number height) {
        this.height = height;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(final String imagePath) {
        this.imagePath = imagePath;
    }

    public void setTextHtml(final String texthtml) {
        this.texthtml = texthtml;
    }

    public String getTextHtml() {
        return this.texthtml;
    }

    public String getType() {
        return this.type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getBorderColor() {
        return this.borderColor;
    }

    public void setBorderColor(final String borderColor) {
        this.borderColor = borderColor;
    }

    public String getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Number getWidgetId() {
        return this.widgetId;
    }

    public void setWidgetId(final Number widgetId) {
        this.widgetId = widgetId;
    }

    public String getVideoWeb() {
        return this.videoWeb;
    }

    public void setVideoWeb(final String videoWeb) {
        this.videoWeb = videoWeb;
    }

    public String getVideoLocal() {
        return this.videoLocal;
    }

    public void setVideoLocal(final String videoLocal) {
        this.videoLocal = videoLocal;
    }

    public String getVideoCover() {
        return this.videoCover;
    }

    public void setVideoCover(final String videoImage) {
        this.videoCover = videoImage;
    }

    public String getVideoStream() {
        return this.videoStream;
    }

    public void setVideoStream(final String videoStream) {
        this.videoStream = videoStream;
    }

    public String getStartVideo() {
        return this.startVideo;
    }

    public void setStartVideo(final String _startVideo) {
        this.startVideo = _startVideo;
    }

    public String getResizeRule() {
        return resizeRule;
    }

    public void setResizeRule(String resizeRule) {
        this.resizeRule = resizeRule;
    }

    public boolean getPaged() {
        return this.paged;
    }

    /**
     * Defaults to false until set.
     */
    public void setPaged(final boolean paged) {
        this.paged = paged;
    }

    public String getActX() {
        return this.act_x;
    }

    public void setActX(final String actX) {
        this.act_x = actX;
    }

    public String getActY() {
        return this.act_y;
    }

    public void setActY(final String actY) {
        this.act_y = actY;
    }

    public String getActImage() {
        return this.act_image;
    }

    public void setActImage(final String actImage) {
        this.act_image = actImage;
    }

}
