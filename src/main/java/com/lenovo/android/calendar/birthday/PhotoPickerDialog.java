/*
 * Shows a dialog fragment offering the camera, a file, or one of ten built-in photos, and reports
 * the choice to a PhotoPickerListener before dismissing. All state is static: newInstance stores
 * the context and listener, and onCreateView finds the views, fills the static button and photo
 * arrays and wires their clicks. dismissPicker dismisses through the static fragment reference.
 * Only one picker is tracked at a time, and newInstance must run before the view is created.
 */
package com.lenovo.android.calendar.birthday;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.widget.CircularImage;

public class PhotoPickerDialog {
    static PhotoPickerFragment photoPickerFragment;

    /**
     * Index 0 is the camera button and index 1 the file button; setButtonListeners relies on this
     * order.
     */
    private static int[] cameraFileButtonIds = {
        R.id.contact_edit_phone_id_camera,
        R.id.contact_edit_phone_id_file,
    };
    /**
     * Slot i pairs with slotDrawables[i], so both arrays must keep the same length and order.
     */
    private static int[] phoneSlotIds = {
        R.id.contact_edit_phone_id_1,
        R.id.contact_edit_phone_id_2,
        R.id.contact_edit_phone_id_3,
        R.id.contact_edit_phone_id_4,
        R.id.contact_edit_phone_id_5,
        R.id.contact_edit_phone_id_6,
        R.id.contact_edit_phone_id_7,
        R.id.contact_edit_phone_id_8,
        R.id.contact_edit_phone_id_9,
        R.id.contact_edit_phone_id_10,
    };

    private static int [] slotDrawables = new int [] {
        R.drawable.contacts_edit_phone_01,
        R.drawable.contacts_edit_phone_02,
        R.drawable.contacts_edit_phone_03,
        R.drawable.contacts_edit_phone_04,
        R.drawable.contacts_edit_phone_05,
        R.drawable.contacts_edit_phone_06,
        R.drawable.contacts_edit_phone_07,
        R.drawable.contacts_edit_phone_08,
        R.drawable.contacts_edit_phone_09,
        R.drawable.contacts_edit_phone_10,
    };

    public interface PhotoPickerListener {
        public void onCameraSelected();
        public void onFileSelected();
        public void onPhotoSelected(int drawable, int photoID);
    }

    private static Button [] buttons;
    private static CircularImage [] photos;

    public static class PhotoPickerFragment extends DialogFragment {
        static Context context;
        static PhotoPickerListener listener;

        /**
         * Stores the context and listener in static fields read later by onCreateView and the
         * click handlers, and records the new fragment for dismissPicker.
         */
        static PhotoPickerFragment newInstance(Context con, PhotoPickerListener l) {
            photoPickerFragment = new PhotoPickerFragment();
            context = con;
            listener = l;
            return photoPickerFragment;
        }

        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            // Registers whatever instance is being created, so dismissPicker targets the fragment
            // actually shown.
            photoPickerFragment = this;
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.contacts_edit_phone, container, false);
            int i = 0;
            buttons = new Button[cameraFileButtonIds.length];
            for (i = 0; i < cameraFileButtonIds.length; ++i) {
                buttons[i] = new Button(context);
                buttons[i] = (Button)v.findViewById(cameraFileButtonIds[i]);
            }
            setButtonListeners(listener);

            photos = new CircularImage[phoneSlotIds.length];
            for (i = 0; i < phoneSlotIds.length; ++i) {
                photos[i] = new CircularImage(context);
                photos[i] = (CircularImage)v.findViewById(phoneSlotIds[i]);
            }
            setPhotoListeners(listener);
            return v;
        }
    }

    private static void setButtonListeners(final PhotoPickerListener listener) {
        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed.
                listener.onCameraSelected();
                dismissPicker();
            }
        });
        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFileSelected();
                dismissPicker();
            }
        });

    }

    private static void setPhotoListeners(final PhotoPickerListener listener) {
        for (int i = 0; i< phoneSlotIds.length; i++) {
            final int j = i;
            photos[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports the slot's drawable and its 0-based index, then dismisses; the slot
                    // at index 3 reports slotDrawables[3] and 3.
                    listener.onPhotoSelected(slotDrawables[j], j);
                    dismissPicker();
                }
            });
        }
    }

    /**
     * Clearing the reference makes a second call do nothing until another fragment is created.
     */
    public static void dismissPicker() {
        if (photoPickerFragment != null) {
            photoPickerFragment.dismiss();
            photoPickerFragment = null;
        }
    }

}
