/*
 * Converts item pictures between Bitmap and base64 PNG text, and maps Item to DbItem and back. The
 * mapping to DbItem copies every field except the bitmap, which is reduced to the picDefault flag.
 * Going back rebuilds the Item with MainActivity's shared default picture.
 */
package obnelor.yaacov.advancedshopping.HelpFunctions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.MainActivity;

public class FnItem {


    /* Get a bitmap and return a String that is the bitmap as PNG in base64 */
    public static String bitmapToString(Bitmap bitmap) {


        ByteArrayOutputStream picStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The bytes are collected in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, picStream);

        // NO_WRAP keeps the encoded text on one line.
        String picString = Base64.encodeToString(picStream.toByteArray(), Base64.NO_WRAP);

        return picString;
    }


    /* Get a base64 String and return the bitmap it encodes */
    public static Bitmap stringToBitmap(String string) {

        // DEFAULT decoding also reads the one-line text that bitmapToString writes. Malformed
        // base64 makes this throw IllegalArgumentException.
        byte[] viewDecodedString = Base64.decode(string, Base64.DEFAULT);
        // If the bytes are not a decodable image, this returns null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(viewDecodedString, 0, viewDecodedString.length);

        return bitmap;
    }


    /* Change Item to DbItem */
    public static DbItem itemToDbItem(Item item){

        int header = item.getHeader();
        boolean checked  = item.isChecked();
        int position  = item.getPosition();
        String childId  = item.getChildKey();
        String text = item.getText();
        boolean picDefault = item.isPicDefault();

        // The constructor takes picDefault before position, which differs from the order of the
        // reads above.
        DbItem dbItem = new DbItem(header, checked, picDefault, position, childId, text);

        return dbItem;


    }


    /* Change DbItem to Item, always with the default picture */
    public static Item dbItemToItem(DbItem dbItem){


        int header = dbItem.getHeader();
        int position  = dbItem.getPosition();
        String childId  = dbItem.getChildKey();
        String text = dbItem.getText();

        Bitmap pic = MainActivity.defaultBitmap;


        if(!dbItem.isPicDefault()){
        }

        Item item = new Item(position, header, text, pic, childId) ;
        // The constructor takes no checked state or picDefault flag, so both are set afterwards.
        item.setChecked(dbItem.isChecked());
        item.setPicDefault(dbItem.isPicDefault());

        return item;



    }





}
