/*
 * Carries one list row in bean form. The sign-up test reads it back as a map keyed by field name,
 * such as childKey, position and text.
 */
package obnelor.yaacov.advancedshopping.Item;

/**
 * An item as stored under lists/listKey/childKey in Firebase; the picture travels apart, under
 * itemPic.
 */
public class DbItem {
    /**
     * A CellType value. The test data uses ITEM_NONE (0) for a plain row and ITEM_CHECKED_HEADER
     * (4) for the Checked header.
     */
    private int header;
    private boolean checked;
    private boolean picDefault;
    /**
     * The row's place in its list. In the test data, Milk is 0 and the Checked header is 1.
     */
    private int position;
    /**
     * Matches the key the item is stored under; the sign-up test checks that they are equal.
     */
    private String childKey;
    private String text;

    public DbItem() {
    }

    public DbItem(int header, boolean checked, boolean picDefault, int position, String childKey, String text) {
        this.header = header;
        this.checked = checked;
        this.picDefault = picDefault;
        this.position = position;
        this.childKey = childKey;
        this.text = text;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isPicDefault() {
        return picDefault;
    }

    public void setPicDefault(boolean picDefault) {
        this.picDefault = picDefault;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getChildKey() {
        return childKey;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
