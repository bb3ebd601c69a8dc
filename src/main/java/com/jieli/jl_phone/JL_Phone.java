package com.jieli.jl_phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

/**
 * 电话: looks contacts up by name in the phone's contacts provider and dials numbers.
 */
public class JL_Phone {
    private static final String TAG = "JL_Phone";
    private final Context mContext;
    private JL_PhoneListener mPhoneListener;

    public JL_Phone(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setPhoneListener(JL_PhoneListener listener) {
        mPhoneListener = listener;
    }

    /**
     * The first phone number of the contact whose display name is name; the name itself when no
     * contact has that name (or the contacts cannot be read).
     */
    public String getFirstNumberByName(String name) {
        if (TextUtils.isEmpty(name)) return name;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{name}, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (!TextUtils.isEmpty(number)) return number.replace(" ", "").replace("-", "");
            }
        } catch (Exception e) {
            Log.w(TAG, "contacts query failed: " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return name;
    }

    /**
     * Dials the number through the phone's call screen.
     */
    public void callByPhoneNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "call failed: " + e);
            return;
        }
        if (mPhoneListener != null) mPhoneListener.calling();
    }

    public interface JL_PhoneListener {
        void onScoConnection(String who, int status);

        void calling();

        void callIncoming(String number);

        void hangup();

        String makeAudioFile(String name);

        void contactInitStart();

        void contactInitDone();
    }
}
