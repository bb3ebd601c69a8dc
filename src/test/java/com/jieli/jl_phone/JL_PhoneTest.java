/*
 * Checks JL_Phone against a contacts provider registered under the contacts authority. Looking up
 * a name returns its first number, or the name itself when no row matches. Calling a number starts
 * ACTION_CALL with a tel: URI holding the number with its spaces and dash removed.
 */
package com.jieli.jl_phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calling a contact by phone: lookup by name (the name itself when unknown), then ACTION_CALL. */
@RunWith(RobolectricTestRunner.class)
public class JL_PhoneTest {
    /** The phone's contacts: one contact, 张三. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns a cursor with the requested columns for every query. Only args[0] equal to 张三
         * gets a row, so any other name yields an empty cursor. args must hold at least one
         * element.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("张三".equals(args[0])) cursor.addRow(new Object[]{"138 0000-1111"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactIsCalledByNumberAndUnknownNameComesBack() {
        // Registers the provider under ContactsContract.AUTHORITY, so JL_Phone's contact queries
        // resolve to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        JL_Phone phone = new JL_Phone(app);
        // No row matches 李四, so the name itself comes back.
        assertEquals("李四", phone.getFirstNumberByName("李四"));
        phone.callByPhoneNumber(phone.getFirstNumberByName("张三"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The stored "138 0000-1111" reaches the intent as tel:13800001111, with the space and
        // dash gone.
        assertEquals("tel:13800001111", call.getDataString());
    }
}
