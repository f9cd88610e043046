/*
 * Mutable holder for one bottom-menu entry: an id, a title, default and selected image strings,
 * default and selected color strings, and a font size. Each value is read and written through a
 * plain getter and setter that does no checking.
 */
package com.telvolio.webapp.modes;

public class BottomMenuItemModel {
    /**
     * Stays -1 until setItemId is called.
     */
    private int itemId = -1;
    private String imageDefault;
    private String imageSelect;
    private String title;
    private String colorDefault;
    private String colorSelect;
    /**
     * Stays -1 until setFontSize is called, like itemId.
     */
    private int fontSize = -1;

    public String getColorDefault() {
        return colorDefault;
    }

    public String getColorSelect() {
        return colorSelect;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getImageDefault() {
        return imageDefault;
    }

    public String getImageSelect() {
        return imageSelect;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setColorDefault(String colorDefault) {
        this.colorDefault = colorDefault;
    }

    public void setColorSelect(String colorSelect) {
        this.colorSelect = colorSelect;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setImageDefault(String imageDefault) {
        this.imageDefault = imageDefault;
    }

    public void setImageSelect(String imageSelect) {
        this.imageSelect = imageSelect;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
