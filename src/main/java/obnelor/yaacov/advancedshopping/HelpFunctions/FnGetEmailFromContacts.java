package obnelor.yaacov.advancedshopping.HelpFunctions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/* Reads the email addresses of the phone's contacts (needs READ_CONTACTS) */

public class FnGetEmailFromContacts {

    public ArrayList<String> getNameEmailDetails(Context context) {
        ArrayList<String> emails = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
        if (cursor == null) {
            return emails;
        }
        while (cursor.moveToNext()) {
            String email = cursor.getString(0);
            // Each address is kept once, even if several contacts share it.
            if (email != null && !emails.contains(email)) {
                emails.add(email);
            }
        }
        cursor.close();
        return emails;
    }
}
