/*
 * Sends an SMS to or dials a contact's number, choosing the number by how many the contacts
 * provider holds for one raw contact. showPhoneDialog queries the numbers: with none it opens the
 * messaging app or the dialer, with one it acts at once, and with more it builds a dialog listing
 * them through NumberListAdapter. The dialog's click handler looks the chosen entry up by position
 * and acts on it. An actionType of 0 means SMS, and every other value means dial.
 */
package com.lenovo.android.calendar.birthday;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberDialog implements DialogInterface.OnClickListener {

    /**
     * Rows copied from the cursor in cursor order; the adapter shows this same list, so a click
     * position indexes it directly.
     */
    private List<PhoneNumberItem> items = new ArrayList<PhoneNumberItem>();
    private Context context;
    private NumberListAdapter adapter;
    private AlertDialog.Builder builder;
    private int actionType;

    /**
     * The context is stored before any PhoneNumberItem is built, because their constructor reads
     * resources through it. The do-while reads the first row unconditionally, so the cursor must
     * hold at least one row; showPhoneDialog passes it only with two or more. Every row is copied
     * here because the caller closes the cursor right after.
     */
    private PhoneNumberDialog(Context context, long rawContactId, int actionType, Cursor c) {
        this.context = context;
        this.actionType = actionType;

        c.moveToFirst();
        do {
            items.add(new PhoneNumberItem(c));
        } while (c.moveToNext());

        adapter = new NumberListAdapter(context, items);
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_phone_number);
        builder.setAdapter(adapter, this);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked adapter position, the same index as in items.
        PhoneNumberItem phone = items.get(which);
        String number = phone.number;
        callOrSms(context, number, actionType);
        dialog.dismiss();
    }

    /**
     * Column order matters: PhoneNumberItem(Cursor) reads number at 0, type at 1, label at 2 and
     * primary flag at 3.
     */
    private static final String[] PROJECTION = new String[] {
            Phone.NUMBER,                   //0
            Phone.TYPE,                     //1
            Phone.LABEL,                    //2
            Phone.IS_PRIMARY                //3
    };
    /**
     * Returns the shown Dialog only when the contact has two or more numbers; for zero or one it
     * starts an activity and returns null. The cursor is closed in finally on every path,
     * including after the dialog has copied its rows.
     */
    public static Dialog showPhoneDialog(Context context, long rawContactId, int actionType) {
        String[] selectionArgs = new String[] { Long.toString(rawContactId) };
        Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, Phone.RAW_CONTACT_ID + "=?", selectionArgs, null);
        try {
            phoneCursor.moveToFirst();
            int numberCount = phoneCursor.getCount();
            BirthdayLog.log("numberCount " + numberCount);
            switch (numberCount) {
            case 0:
                // no number: open messages or the dialer
                switch (actionType) {
                case 0:
                    openMessages(context);
                    break;
                default:
                    openDialer(context);
                    break;
                }
                break;
            case 1:
                // Column 0 of the first row is the number; moveToFirst above placed the cursor
                // there.
                String number = phoneCursor.getString(0);
                callOrSms(context, number, actionType);
                break;
            default:
                PhoneNumberDialog dialog = new PhoneNumberDialog(context, rawContactId, actionType, phoneCursor);
                Dialog d = dialog.builder.create();
                d.show();
                return d;
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return null;
    }

    public static void sendSms(Context context, String number) {
        // The smsto URI hands the number to a messaging app; if no activity handles it, the
        // failure is only logged.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            BirthdayLog.log("No activity found for intent: " + sendIntent);
        }
    }

    public static void dialNumber(Context context, String number) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // The new-task flag lets this start from a context that is not an Activity.
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialIntent);
    }

    public static void openDialer(Context context) {
        Intent dialIntent = new Intent();
        // With no data the dial action opens the dialer without a number.
        dialIntent.setAction(Intent.ACTION_DIAL);
        context.startActivity(dialIntent);
    }

    public static void openMessages(Context context) {
        Intent messagesIntent = new Intent();
        messagesIntent.setAction(Intent.ACTION_VIEW);
        messagesIntent.setType("vnd.android-dir/mms-sms");
        context.startActivity(messagesIntent);
    }

    /**
     * type 0 sends an SMS; every other value dials.
     */
    private static void callOrSms(Context context, String number, int type) {
        switch (type) {
        case 0:
            sendSms(context, number);
            break;
        default:
            dialNumber(context, number);
            break;
        }
    }

    public class NumberListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<PhoneNumberItem> numbers;

        public NumberListAdapter(Context context, List<PhoneNumberItem> items) {
            inflater = LayoutInflater.from(context);
            numbers = items;
            // Also sets the outer dialog's context to the one given here.
            PhoneNumberDialog.this.context = context;
        }


        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflated without a parent; a recycled view is reused and only its indicator and
                // texts are rewritten.
                view = inflater.inflate(R.layout.contact_number_select_list_item, null);
            }

            PhoneNumberItem contactNumberItem = numbers.get(position);

            View primary_indicator = view.findViewById(R.id.primary_indicator);
            if (contactNumberItem.isPrimary) {
                primary_indicator.setVisibility(View.VISIBLE);
            } else {
                primary_indicator.setVisibility(View.GONE);
            }

            TextView tv = (TextView) view.findViewById(R.id.type);
            tv.setText(contactNumberItem.label);

            tv = (TextView) view.findViewById(R.id.number);
            tv.setText(contactNumberItem.number);

            return view;
        }

    }

    /**
     * Class to hold the very basic, minimum stuff, that need to know about a phone number entry.
     */
    private class PhoneNumberItem {
        public final String number;
        public final int type;
        public final boolean isPrimary;
        public final String label;

        /**
         * @param number A phone number.
         * @param type The type of the phone number.
         * @param isPrimary Whether this is phone number is the primary number.
         */
        private PhoneNumberItem(String number, int type, boolean isPrimary, String cutomLabel) {
            this.number = number;
            this.type = type;
            this.isPrimary = isPrimary;

            // Phone.getTypeLabel gives the localized name of the type, or the custom label for a
            // custom type, using resources from the outer dialog's context.
            this.label = (String) Phone.getTypeLabel(context.getResources(), type, cutomLabel);
        }

        public PhoneNumberItem(Cursor c) {
            // Any non-zero IS_PRIMARY counts as primary.
            this(c.getString(0), c.getInt(1), c.getInt(3) != 0, c.getString(2));
        }
    }

}
