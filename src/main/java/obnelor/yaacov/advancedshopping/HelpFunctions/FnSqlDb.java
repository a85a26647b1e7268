/*
 * Keeps shopping lists and their items in two SQLite tables on a database handle passed in by the
 * caller; this class holds no database state of its own. One table has a row per list (key, name,
 * timestamp, owner), and the other has a row per item, linked to its list by ListKey. Callers
 * create the tables first, then insert, read, update and delete rows through the methods below.
 * Pictures are stored as text: the word "default" for the shared bitmap in MainActivity, or text
 * encoded and decoded by FnItem. A merge method brings local items in line with a list of items
 * from Firebase.
 */
package obnelor.yaacov.advancedshopping.HelpFunctions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;
import obnelor.yaacov.advancedshopping.MainActivity;

public class FnSqlDb {

    /**
     * The constant names are used, through toString(), as the SQL table names, so renaming a
     * constant changes the table that every query here reads and writes.
     */
    private enum TableName {
        ListInfo,
        Items
    }

    /**
     * Column names of the ListInfo table, taken from the constant names. Renaming one breaks
     * queries against databases created earlier.
     */
    private enum  LiColumn {
        ListKey,
        ListName,
        TimeStamp,
        Owner
    }

    /**
     * Column names of the Items table, taken from the constant names. ListKey has the same text as
     * LiColumn.ListKey, so some ListInfo queries and delList use this enum and still match the
     * ListInfo column.
     */
    private enum ItemsColumn {
        ChildKey,
        ListKey,
        Checked,
        PicDefault,
        Position,
        Header,
        Text,
        Pic
    }

    //region ListInfo

    public boolean isListInfoTableExist(SQLiteDatabase sqldb) {
        // Looks the table up in sqlite_master and answers true when at least one row names it.
        Log.e("SqlLite ", "isListInfoTableExist");

        Cursor cursor = sqldb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + TableName.ListInfo + "'", null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }


    public void createTableListInfo(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "createTableListInfo");

        // ListKey is the primary key, so a second list with the same key cannot be inserted. IF
        // NOT EXISTS makes repeated calls harmless.
        String createListInfoTabel = "CREATE TABLE IF NOT EXISTS " + TableName.ListInfo + "(" +
                LiColumn.ListKey + " VARCHAR PRIMARY KEY ," +
                LiColumn.ListName + " VARCHAR," +
                LiColumn.TimeStamp + " LONG, " +
                LiColumn.Owner + " VARCHAR);";

        sqldb.execSQL(createListInfoTabel);
    }


    public boolean isListInfoEmpty(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "isListInfoEmpty");

        // count(*) always returns exactly one row, so reading column 0 after moveToFirst works
        // even on an empty table.
        String countQuery = "SELECT count(*) FROM " + TableName.ListInfo;
        Cursor cursor = sqldb.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count <= 0;
    }


    public boolean isListExistInListInfo(SQLiteDatabase sqldb,String listKey) {
        Log.e("SqlLite ", "isListExistInListInfo " + listKey);

        // EXISTS returns one row holding 1 or 0, so column 0 can be read without checking the row
        // count.
        String query = "SELECT EXISTS (SELECT * FROM " + TableName.ListInfo.toString() + " WHERE " + ItemsColumn.ListKey.toString() + " = ? LIMIT 1)";
        boolean isExist = false;
        Cursor cursor = sqldb.rawQuery(query, new String[] {String.valueOf(listKey)});
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }


    /**
     * Because ListKey is the primary key, inserting a key that already exists fails.
     * SQLiteDatabase.insert reports that by returning -1 rather than throwing, and the return
     * value is ignored here.
     */
    public void insertListInfo(SQLiteDatabase sqldb, ListInfo listInfo) {
        Log.e("SqlLite ", "insertListInfo");

        ContentValues values = new ContentValues();
        values.put(LiColumn.ListKey.toString(), listInfo.getKey());
        values.put(LiColumn.ListName.toString(), listInfo.getName());
        values.put(LiColumn.TimeStamp.toString(), listInfo.getTimeStamp());
        values.put(LiColumn.Owner.toString(), listInfo.getOwner());

        sqldb.insert(TableName.ListInfo.toString(), null, values);
    }


    /**
     * Returns the list with the largest TimeStamp, which is the list most recently stamped through
     * updateListTimeStamp or insertListInfo. It expects at least one row in ListInfo, because the
     * cursor is read right after moveToFirst.
     */
    public ListInfo getLastUsedList(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "getLastUsedList");

        ListInfo listInfo = new ListInfo();

        // The subquery picks the largest timestamp. If several lists share it, moveToFirst takes
        // whichever row SQLite returns first.
        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), null,
                LiColumn.TimeStamp + "=(SELECT MAX(" + LiColumn.TimeStamp +
                        ") FROM " + TableName.ListInfo + ")", null, null,
                null, null);

        int listKey = cursor.getColumnIndex(LiColumn.ListKey.toString());
        int listName = cursor.getColumnIndex(LiColumn.ListName.toString());
        int timeStamp = cursor.getColumnIndex(LiColumn.TimeStamp.toString());
        int owner = cursor.getColumnIndex(LiColumn.Owner.toString());

        cursor.moveToFirst();
        listInfo.setKey(cursor.getString(listKey));
        listInfo.setName(cursor.getString(listName));
        listInfo.setTimeStamp(cursor.getLong(timeStamp));
        listInfo.setOwner(cursor.getString(owner));

        cursor.close();
        return listInfo;
    }


    /**
     * Returns a map with exactly one entry, keyed by the requested listKey. When no row matches,
     * the value is a new ListInfo with none of its fields set.
     */
    public Map<String,Object> getListFromListInfo(SQLiteDatabase sqldb, String listKey) {
        Log.e("SqlLite ", "getLastUsedList");

        Map<String,Object> listsInfo = new HashMap<>();
        ListInfo listInfo =  new ListInfo();
        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), null,
                LiColumn.ListKey + "=?",
                new String[] {String.valueOf(listKey)}, null, null, null);
        int listKeyIdx = cursor.getColumnIndex(LiColumn.ListKey.toString());
        int listName   = cursor.getColumnIndex(LiColumn.ListName.toString());
        int timeStamp  = cursor.getColumnIndex(LiColumn.TimeStamp.toString());
        int owner      = cursor.getColumnIndex(LiColumn.Owner.toString());

        // ListKey is the primary key, so at most one row matches. The loop fills the single
        // ListInfo object created above.
        while (cursor.moveToNext()){
            listInfo.setKey(cursor.getString(listKeyIdx));
            listInfo.setName(cursor.getString(listName));
            listInfo.setTimeStamp(cursor.getLong(timeStamp));
            listInfo.setOwner(cursor.getString(owner));
        }
        cursor.close();
        listsInfo.put(listKey,listInfo);

        return listsInfo;
    }


    /**
     * Lists come back oldest first (TimeStamp ascending). Each row gets its own ListInfo, and an
     * empty table gives an empty list.
     */
    public ArrayList<ListInfo> getAllFromListInfoOrderByTime(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "getLastUsedList");

        ArrayList<ListInfo> listsInfo = new ArrayList<>();
        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), null, null, null, null,
                null, LiColumn.TimeStamp.toString() + " ASC");
        int key            = cursor.getColumnIndex(LiColumn.ListKey.toString());
        int name           = cursor.getColumnIndex(LiColumn.ListName.toString());
        int time_stamp     = cursor.getColumnIndex(LiColumn.TimeStamp.toString());
        int owner          = cursor.getColumnIndex(LiColumn.Owner.toString());

        while (cursor.moveToNext()){
            ListInfo listInfo = new ListInfo();
            listInfo.setKey(cursor.getString(key));
            listInfo.setName(cursor.getString(name));
            listInfo.setTimeStamp(cursor.getLong(time_stamp));
            listInfo.setOwner(cursor.getString(owner));

            listsInfo.add(listInfo);
        }
        cursor.close();
        return listsInfo;
    }


    /**
     * Same ascending TimeStamp order as getAllFromListInfoOrderByTime, but only the names are
     * selected. For example, lists stamped 300, 100 and 200 give their names in the order 100,
     * 200, 300.
     */
    public ArrayList<String> getListNameByTime(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "getListNameByTime");

        ArrayList<String> listsInfo = new ArrayList<>();
        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), new String[] {LiColumn.ListName.toString()}, null, null, null,
                null, LiColumn.TimeStamp.toString() + " ASC");
        int name           = cursor.getColumnIndex(LiColumn.ListName.toString());

        while (cursor.moveToNext()){
            String listName = cursor.getString(name);
            listsInfo.add(listName);
        }
        cursor.close();
        return listsInfo;
    }


    /**
     * The projection has only the Owner column, so index 0 is that column. The key must exist,
     * because the cursor is read without checking moveToFirst.
     */
    public String getListOwner(SQLiteDatabase sqldb,String listKey) {
        Log.e("SqlLite ", "getListOwner " + listKey);

        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), new String[] {LiColumn.Owner.toString()},
                LiColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)}, null, null, null);

        cursor.moveToFirst();
        String owner = cursor.getString(0);

        cursor.close();
        return owner;
    }


    /**
     * Same as getAllFromListInfoOrderByTime but with no ORDER BY, so the row order is whatever
     * SQLite returns.
     */
    public ArrayList<ListInfo> getAllListInfo(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "getAllListInfo");


        ArrayList<ListInfo> listsInfo = new ArrayList<>();
        Cursor cursor = sqldb.query(TableName.ListInfo.toString(), null, null, null, null,
                null, null);
        int key            = cursor.getColumnIndex(LiColumn.ListKey.toString());
        int name           = cursor.getColumnIndex(LiColumn.ListName.toString());
        int time_stamp     = cursor.getColumnIndex(LiColumn.TimeStamp.toString());
        int owner          = cursor.getColumnIndex(LiColumn.Owner.toString());

        while (cursor.moveToNext()){
            ListInfo listInfo = new ListInfo();
            listInfo.setKey(cursor.getString(key));
            listInfo.setName(cursor.getString(name));
            listInfo.setTimeStamp(cursor.getLong(time_stamp));
            listInfo.setOwner(cursor.getString(owner));

            listsInfo.add(listInfo);
        }
        cursor.close();
        return listsInfo;
    }


    /**
     * Updates only the row with the matching key. An unknown key changes nothing, and this new
     * value is what getLastUsedList and the time-ordered queries sort on.
     */
    public void updateListTimeStamp(SQLiteDatabase sqldb,String listKey, long timeStamp) {
        Log.e("SqlLite ", "updateListTimeStamp");

        ContentValues values = new ContentValues();

        values.put(LiColumn.TimeStamp.toString(), timeStamp);
        sqldb.update(TableName.ListInfo.toString(), values, LiColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)});
    }


    /**
     * Changes only the Owner column of the matching list. An unknown key updates no row.
     */
    public void updateListOwner(SQLiteDatabase sqldb,String listKey, String owner) {
        Log.e("SqlLite ", "updateListOwner");

        ContentValues values = new ContentValues();
        values.put(LiColumn.Owner.toString(), owner);
        sqldb.update(TableName.ListInfo.toString(), values, LiColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)});
    }


    /**
     * Changes only the list's name. Its items keep their ListKey, so they stay attached to the
     * list.
     */
    public void updateListName(SQLiteDatabase sqldb,String listKey, String listName) {
        Log.e("SqlLite ", "updateListName");

        ContentValues values = new ContentValues();

        values.put(LiColumn.ListName.toString(), listName);
        sqldb.update(TableName.ListInfo.toString(), values, LiColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)});
    }


    /**
     * Removes only the ListInfo row. Items with this ListKey stay in Items; delList removes both.
     */
    public void delListInfo(SQLiteDatabase sqldb,String listKey) {
        sqldb.delete(TableName.ListInfo.toString(), LiColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)});
    }


    /**
     * A null where clause deletes every list row but leaves the Items table untouched.
     */
    public void delListInfoAllRows(SQLiteDatabase sqldb) {
        sqldb.delete(TableName.ListInfo.toString(), null, null);
    }


    public boolean isNoListExist(SQLiteDatabase sqldb) {
        Log.e("SqlLite ", "isNoListExist");

        // Looks for a list whose key is the literal 'NO_LIST'. The reply is 1 or 0, read the same
        // way as in isListExistInListInfo.
        String query = "SELECT EXISTS (SELECT * FROM " + TableName.ListInfo.toString() + " WHERE " + ItemsColumn.ListKey.toString() + " = 'NO_LIST' LIMIT 1)";
        boolean isExist = false;
        Cursor cursor = sqldb.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }


    //endregion

    //region Items

    public void createTableItems(SQLiteDatabase sqldb){
        Log.e("SqlLite ", "createTableItems");

        // ChildKey is the primary key, so each item key appears once across all lists. Checked,
        // PicDefault and Header hold integers, where 0 means false for the two flags.
        String createTabelItems = "CREATE TABLE IF NOT EXISTS " + TableName.Items + "(" +
                ItemsColumn.ChildKey + " VARCHAR PRIMARY KEY ," +
                ItemsColumn.ListKey + " VARCHAR," +
                ItemsColumn.Checked + " INTEGER," +
                ItemsColumn.PicDefault + " INTEGER," +
                ItemsColumn.Position + " INTEGER," +
                ItemsColumn.Header + " INTEGER, " +
                ItemsColumn.Text + " VARCHAR, " +
                ItemsColumn.Pic + " VARCHAR);";

        sqldb.execSQL(createTabelItems);
    }


    /**
     * The two boolean flags go through ContentValues and are stored as 1 or 0, which getItems
     * reads back with getInt. A duplicate ChildKey makes insert return -1 without throwing.
     */
    public void insertItem(SQLiteDatabase sqldb,String  listKey, Item item) {
        Log.e("SqlLite ", "insertItem " + item.getChildKey());

        ContentValues values = new ContentValues();
        values.put(ItemsColumn.ChildKey.toString(), item.getChildKey());
        values.put(ItemsColumn.ListKey.toString(), listKey);
        values.put(ItemsColumn.Checked.toString(), item.isChecked());
        values.put(ItemsColumn.PicDefault.toString(), item.isPicDefault());
        values.put(ItemsColumn.Position.toString(), item.getPosition());
        values.put(ItemsColumn.Header.toString(), item.getHeader());
        values.put(ItemsColumn.Text.toString(), item.getText());
        // A default picture is stored as the word "default" and never encoded. getItems then uses
        // PicDefault, not this text, to choose the bitmap.
        String pic = "default";
        if(!item.isPicDefault()){
            pic = FnItem.bitmapToString(item.getPic());
        }
        values.put(ItemsColumn.Pic.toString(), pic);

        sqldb.insert(TableName.Items.toString(), null, values);
    }


    /**
     * Returns the items of one list sorted by Position ascending; an unknown list gives an empty
     * list. Any non-zero flag value reads as true.
     */
    public ArrayList<Item> getItems(SQLiteDatabase sqldb,String  listKey) {
        Log.e("SqlLite ", "getItems list key: " + listKey);

        ArrayList<Item> items = new ArrayList<>();
        Cursor cursor = sqldb.query(TableName.Items.toString(), null,
                ItemsColumn.ListKey.toString() + " =?", new String[] {String.valueOf(listKey)},
                null, null,ItemsColumn.Position.toString() + " ASC");
        int childKey     = cursor.getColumnIndex(ItemsColumn.ChildKey.toString());
        int checked      = cursor.getColumnIndex(ItemsColumn.Checked.toString());
        int picDefault   = cursor.getColumnIndex(ItemsColumn.PicDefault.toString());
        int position     = cursor.getColumnIndex(ItemsColumn.Position.toString());
        int header       = cursor.getColumnIndex(ItemsColumn.Header.toString());
        int text         = cursor.getColumnIndex(ItemsColumn.Text.toString());
        int pic          = cursor.getColumnIndex(ItemsColumn.Pic.toString());

        while (cursor.moveToNext()){
            Item item = new Item();
            item.setChildKey(cursor.getString(childKey));
            int sqlChecked = cursor.getInt(checked);
            if(sqlChecked == 0){
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
            int sqlPicDefault = cursor.getInt(picDefault);
            if(sqlPicDefault == 0){
                item.setPicDefault(false);
            } else {
                item.setPicDefault(true);
            }
            item.setPosition(cursor.getInt(position));
            item.setHeader(cursor.getInt(header));
            item.setText(cursor.getString(text));

            String strPic = cursor.getString(pic);
            Bitmap bitmap;
            // When PicDefault is set, the shared MainActivity.defaultBitmap is used and the stored
            // Pic text is ignored. Otherwise the text is decoded by FnItem.stringToBitmap.
            if(item.isPicDefault()){
                bitmap = MainActivity.defaultBitmap;
            } else {
                bitmap = FnItem.stringToBitmap(strPic);
            }
            item.setPic(bitmap);
            items.add(item);
        }
        cursor.close();
        return items;
    }


    /**
     * The context parameter is not read. If no row matches, a new Item with none of its setters
     * called is returned, because the loop body never runs.
     */
    public Item getItem(Context context, SQLiteDatabase sqldb,String  childKey) {
        Log.e("SqlLite ", "getItem " + childKey);

        Item item = new Item();
        Cursor cursor = sqldb.query(TableName.Items.toString(), null,
                ItemsColumn.ChildKey.toString() + " =?", new String[] {String.valueOf(childKey)},
                null, null,null);
        int childKeyCol     = cursor.getColumnIndex(ItemsColumn.ChildKey.toString());
        int checked      = cursor.getColumnIndex(ItemsColumn.Checked.toString());
        int picDefault   = cursor.getColumnIndex(ItemsColumn.PicDefault.toString());
        int position     = cursor.getColumnIndex(ItemsColumn.Position.toString());
        int header       = cursor.getColumnIndex(ItemsColumn.Header.toString());
        int text         = cursor.getColumnIndex(ItemsColumn.Text.toString());
        int pic          = cursor.getColumnIndex(ItemsColumn.Pic.toString());
        // ChildKey is unique, so the loop runs at most once. Decoding the row follows the same
        // rules as getItems.
        while (cursor.moveToNext()){
            item.setChildKey(cursor.getString(childKeyCol));
            int sqlChecked = cursor.getInt(checked);
            if(sqlChecked == 0){
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
            int sqlPicDefault = cursor.getInt(picDefault);
            if(sqlPicDefault == 0){
                item.setPicDefault(false);
            } else {
                item.setPicDefault(true);
            }
            item.setPosition(cursor.getInt(position));
            item.setHeader(cursor.getInt(header));
            item.setText(cursor.getString(text));

            String strPic = cursor.getString(pic);
            Bitmap bitmap;
            if(item.isPicDefault()){
                bitmap = MainActivity.defaultBitmap;
            } else {
                bitmap = FnItem.stringToBitmap(strPic);
            }
            item.setPic(bitmap);
        }

        cursor.close();
        return item;
    }


    /**
     * Only the Position column is selected, so index 0 is the position. The item must exist,
     * because the cursor is read without checking moveToFirst.
     */
    public int getItemPos(SQLiteDatabase sqldb,String  childKey) {
        Log.e("SqlLite ", "getItemPos " + childKey);

        Cursor cursor = sqldb.query(TableName.Items.toString(), new String[] {ItemsColumn.Position.toString() }, ItemsColumn.ChildKey.toString() + " =?", new String[] {String.valueOf(childKey)}, null, null, null);

        cursor.moveToFirst();
        int position = cursor.getInt(0);

        cursor.close();

        return position;
    }


    public Bitmap getItemPic(SQLiteDatabase sqldb,String  childKey) {
        Log.e("SqlLite ", "getItemPic " + childKey);

        // The projection is only the Pic column, so index 0 holds the stored picture text.
        Cursor cursor = sqldb.query(TableName.Items.toString(), new String[] {ItemsColumn.Pic.toString() }, ItemsColumn.ChildKey.toString() + " =?", new String[] {String.valueOf(childKey)}, null, null, null);

        cursor.moveToFirst();
        String strPic = cursor.getString(0);
        cursor.close();

        // This does not consult PicDefault; the literal "default" stands for the default picture,
        // any other Pic text is passed to stringToBitmap exactly as stored.
        return "default".equals(strPic) ? MainActivity.defaultBitmap : FnItem.stringToBitmap(strPic);
    }


    /**
     * Changes only the Text column, matched by ChildKey.
     */
    public void updateItemText(SQLiteDatabase sqldb,String  childKey,String strTxt) {
        Log.e("SqlLite ", "updateItemText " + childKey);

        ContentValues values = new ContentValues();
        values.put(ItemsColumn.Text.toString(), strTxt);
        sqldb.update(TableName.Items.toString(), values, ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(childKey)});
    }


    /**
     * Writes only this item's Position. Other items' positions are not shifted, so keeping
     * positions consistent is up to the caller.
     */
    public void updateItemPosition(SQLiteDatabase sqldb,String  childKey,int pos) {
        Log.e("SqlLite ", "updateItemPosition " + childKey);

        ContentValues values = new ContentValues();
        values.put(ItemsColumn.Position.toString(), pos);
        sqldb.update(TableName.Items.toString(), values, ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(childKey)});
    }


    /**
     * The boolean is stored as 1 or 0, matching how getItems reads Checked.
     */
    public void updateItemChecked(SQLiteDatabase sqldb,String  childKey, boolean checked) {
        Log.e("SqlLite ", "updateItemChecked " + childKey);

        ContentValues values = new ContentValues();
        values.put(ItemsColumn.Checked.toString(), checked);
        sqldb.update(TableName.Items.toString(), values, ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(childKey)});
    }


    /**
     * Clearing PicDefault together with writing Pic makes getItems decode strPic instead of using
     * the default bitmap. For example, an item stored as PicDefault=1 and Pic="default" ends up as
     * PicDefault=0 with the new text.
     */
    public void updateItemPic(SQLiteDatabase sqldb,String  childKey, String strPic) {
        Log.e("SqlLite ", "updateItemPic " + childKey);

        ContentValues values = new ContentValues();

        values.put(ItemsColumn.PicDefault.toString(), 0);
        values.put(ItemsColumn.Pic.toString(), strPic);

        sqldb.update(TableName.Items.toString(), values, ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(childKey)});
    }


    /**
     * Deletes the single item with this ChildKey, whatever list it belongs to.
     */
    public void delItem(SQLiteDatabase sqldb,String  childKey) {
        Log.e("SqlLite ", "delItem " + childKey);

        sqldb.delete(TableName.Items.toString(), ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(childKey)});
    }


    /**
     * Checks for the ChildKey with EXISTS, then calls updateItem if a row is found, or insertItem
     * if not. The check and the write are separate statements, not one transaction.
     */
    public void ifItemExistUpdateElseInsert(SQLiteDatabase sqldb,String  listKey, Item item) {
        Log.e("SqlLite ", "ifItemExistUpdateElseInsert " + item.getChildKey());

        String childKey = item.getChildKey();
        String query = "SELECT EXISTS (SELECT * FROM " + TableName.Items.toString() + " WHERE " + ItemsColumn.ChildKey.toString() + " = ? LIMIT 1)";
        boolean isExist = false;
        Cursor cursor = sqldb.rawQuery(query, new String[] {String.valueOf(childKey)});
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            isExist = true;
        }
        cursor.close();
        if (isExist) {
            updateItem(sqldb, listKey, item);
        } else {
            insertItem(sqldb, listKey, item);
        }
    }


    /**
     * ChildKey is written with the same value used in the WHERE clause, so the key never changes.
     * ListKey is overwritten, so an update can move an item to another list.
     */
    private void updateItem(SQLiteDatabase sqldb,String  listKey, Item item) {
        Log.e("SqlLite ", "updateItem " + item.getChildKey());

        ContentValues values = new ContentValues();
        values.put(ItemsColumn.ChildKey.toString(), item.getChildKey());
        values.put(ItemsColumn.ListKey.toString(), listKey);
        values.put(ItemsColumn.Checked.toString(), item.isChecked());
        values.put(ItemsColumn.Position.toString(), item.getPosition());
        values.put(ItemsColumn.Header.toString(), item.getHeader());
        values.put(ItemsColumn.Text.toString(), item.getText());
        // For a non-default picture the Pic and PicDefault columns are left as stored; picture data
        // and a cleared PicDefault are written only by insertItem and updateItemPic.
        if (item.isPicDefault()) {
            values.put(ItemsColumn.PicDefault.toString(), item.isPicDefault());
            String pic = "default";
            values.put(ItemsColumn.Pic.toString(), pic);
        }
        sqldb.update(TableName.Items.toString(), values, ItemsColumn.ChildKey.toString() + "=?", new String[] {String.valueOf(item.getChildKey())});
    }


    /**
     * For an existing item, only the picture is replaced: item.getPic() is encoded even when the
     * item is flagged default, and updateItemPic clears PicDefault. Text, position and flags are
     * left alone. A new item is inserted in full.
     */
    public void ifItemExistUpdatePicElseInsert(SQLiteDatabase sqldb,String  listKey, Item item) {
        Log.e("SqlLite ", "ifItemExistUpdatePicElseInsert " + item.getChildKey());

        String childKey = item.getChildKey();
        String query = "SELECT EXISTS (SELECT * FROM " + TableName.Items.toString() + " WHERE " + ItemsColumn.ChildKey.toString() + " = ? LIMIT 1)";
        boolean isExist = false;
        Cursor cursor = sqldb.rawQuery(query, new String[] {String.valueOf(childKey)});
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            isExist = true;
        }
        cursor.close();
        if (isExist) {
            String pic = FnItem.bitmapToString(item.getPic());
            updateItemPic(sqldb,item.getChildKey(),pic);
        } else {
            insertItem(sqldb, listKey, item);
        }
    }


    /**
     * Empties the Items table and leaves ListInfo rows in place.
     */
    public void delItemsAllRows(SQLiteDatabase sqldb) {
        sqldb.delete(TableName.Items.toString(), null, null);
    }


    /**
     * Deletes the list's items first and then its ListInfo row. Both statements filter on the
     * column named ListKey, which exists in both tables.
     */
    public void delList(SQLiteDatabase sqldb,String  listKey) {
        sqldb.delete(TableName.Items.toString(), ItemsColumn.ListKey.toString() + "=?", new String[] {String.valueOf(listKey)});
        sqldb.delete(TableName.ListInfo.toString(), ItemsColumn.ListKey.toString() + "=?", new String[] {String.valueOf(listKey)});
    }


    /**
     * Merges the local items of one list with the given Firebase items. Items present on both
     * sides are overwritten through updateItem, local items missing from Firebase are deleted, and
     * Firebase-only items are not inserted. For example, local {A,B,C} against Firebase {B,D}
     * updates B and deletes A and C, while D stays absent locally.
     */
    public void cmpFirbase2Sql(SQLiteDatabase sqldb, String listKey, ArrayList<Item> firebase) {
        ArrayList<Item> sql = getItems(sqldb, listKey);

        Map<String, Boolean> mapSql = new HashMap<>();
        for (Item item : sql) {
            mapSql.put(item.getChildKey(), true);
        }

        // Keying by ChildKey means that if Firebase holds duplicate keys, the later item replaces
        // the earlier one, so only one version gets written.
        Map<String, Item> mapFire = new HashMap<>();
        for (Item item : firebase) {
            mapFire.put(item.getChildKey(), item);
        }

        for (Map.Entry<String, Item> entry : mapFire.entrySet()) {
            String key = entry.getKey();
            if (mapSql.containsKey(key)) {
                updateItem(sqldb, listKey, entry.getValue());
                // Removing matched keys leaves mapSql holding only the local items that have no
                // Firebase counterpart, and those are the ones the next loop deletes.
                mapSql.remove(key);
            }
        }
        for (Map.Entry<String, Boolean> entry : mapSql.entrySet()) {
            String key = entry.getKey();
            delItem(sqldb, key);
        }
    }

    //endregion

}
