/*
 * Holds one shopping-list entry: its text, optional picture, position, header number, checked and
 * deleted flags, and a child key string. Both field-setting constructors start checked as false
 * and picDefault as true. Because Item implements Comparator instead of Comparable, any Item
 * instance, even one made with the empty constructor, can serve as the comparator that orders
 * items by ascending position.
 */
package obnelor.yaacov.advancedshopping.Item;

import android.graphics.Bitmap;

import java.util.Comparator;

public class Item implements Comparator<Item> {
    private boolean deleted;
    private boolean checked;
    private int position;
    private int header;
    private String text;
    private Bitmap pic;
    private String childKey;
    private boolean picDefault;

    public Item() {

    }

    /**
     * picDefault starts true here even though a bitmap is passed in.
     */
    public Item(int position, int header, String text, Bitmap pic, String childKey) {
        this.position = position;
        this.header = header;
        this.checked = false;
        this.picDefault = true;
        this.childKey = childKey;
        this.text = text;
        this.pic = pic;

        this.picDefault = true;
    }

    /**
     * Same as the constructor above but without a picture, so pic stays null.
     */
    public Item(int position, int header, String text, String childKey) {
        this.position = position;
        this.header = header;
        this.checked = false;
        this.childKey = childKey;
        this.text = text;

        this.picDefault = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bitmap getPic() {
        return pic;
    }

    public void setPic(Bitmap pic) {
        this.pic = pic;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getChildKey() {
        return childKey;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }

    public boolean isPicDefault() {
        return picDefault;
    }

    public void setPicDefault(Boolean picDefault) {
        this.picDefault = picDefault;
    }

    @Override
    public int compare(Item o1, Item o2) {
        // getPosition returns a boxed Integer, but > and < unbox it, so values compare
        // numerically: positions 3 and 7 give -1, 7 and 3 give 1, and equal positions give 0.
        return o1.getPosition() > o2.getPosition() ? 1 :
                o1.getPosition() < o2.getPosition() ? -1 : 0;
    }
}
