/*
 * Lets the user write a note with a title, body text, a date and time and attached photos, and
 * inserts it as one row through the content resolver on save. The camera and gallery buttons each
 * build an f with request code 294 or 291 and pass it this activity; onActivityResult hands
 * matching results back to that object, and the a(b_2) and a(String) callbacks then add a
 * thumbnail or show a message. Attached images live in two parallel lists, attachedImages and
 * attachedThumbnails, which every add and remove changes at the same index. Both lists plus
 * chooserType and mediaPath are saved across recreation, so the thumbnails and a pending photo
 * result survive.
 */
package com.lenovo.android.calendar.supernote;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.a.a.a.b_2;
import com.a.a.a.e;
import com.a.a.a.f;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Edit an note or write a new note.
 * 
 */
public class EditNoteActivity extends Activity implements e {

    EditText titleEdit;
    EditText textEdit;
    TextView dateView;
    TextView timeView;
    LinearLayout photoLayout;

    AlertDialog dateDialog;
    AlertDialog timeDialog;
    DatePicker datePicker;
    TimePicker timePicker;

    f chooser;
    /**
     * Keys of the attached images in attach order; used to skip duplicates and joined with ";"
     * when the note is saved.
     */
    private ArrayList<String> attachedImages = new ArrayList<String>();
    /**
     * Thumbnail path of each attached image, kept in the same order as attachedImages.
     */
    private ArrayList<String> attachedThumbnails = new ArrayList<String>();
    /**
     * Request code of the last started chooser, 291 or 294, kept so the chooser can be rebuilt
     * after recreation.
     */
    private int chooserType;
    /**
     * Value returned by chooser.b() when a chooser starts; saved with the instance state and
     * handed back to a rebuilt chooser.
     */
    private String mediaPath;
    /**
     * The note's date and time: starts at the current moment, is changed in place by both dialogs
     * and is read once by saveNote.
     */
    private Calendar calendar;

    /**
     * The date shows the abbreviated weekday and month with the year; the time is shown on its
     * own.
     */
    private int dateFormatFlags = DateUtils.FORMAT_SHOW_WEEKDAY
            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
    private int timeFormatFlags = DateUtils.FORMAT_SHOW_TIME
            | DateUtils.FORMAT_NO_YEAR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.edit_note);

        titleEdit = (EditText) findViewById(R.id.title);
        textEdit = (EditText) findViewById(R.id.text);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        dateView = (TextView) findViewById(R.id.edit_date);
        timeView = (TextView) findViewById(R.id.edit_time);
        // Focus goes to the body because it is the only field that must be filled in.
        textEdit.requestFocus();

        calendar = Calendar.getInstance();
        dateView.setText(DateUtils.formatDateTime(this,
                calendar.getTimeInMillis(), dateFormatFlags));
        timeView.setText(DateUtils.formatDateTime(this,
                calendar.getTimeInMillis(), timeFormatFlags));

        findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        findViewById(R.id.btn_save).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the body is required; an empty title is saved as is.
                        if (TextUtils.isEmpty(textEdit.getText().toString())) {
                            // text cannot be empty.
                            Toast.makeText(getApplicationContext(),
                                    R.string.str_please_input_note,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            saveNote();
                            finish();
                        }
                    }
                });

        findViewById(R.id.btn_camera).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // limit to 5 attach images.
                        if (attachedImages != null
                                && attachedImages.size() >= 5) {
                            Toast.makeText(EditNoteActivity.this,
                                    R.string.note_max_attach,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        capturePhoto();
                    }
                });

        findViewById(R.id.btn_photo).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // limit to 5 attach images.
                        if (attachedImages != null
                                && attachedImages.size() >= 5) {
                            Toast.makeText(EditNoteActivity.this,
                                    R.string.note_max_attach,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pickPhoto();
                    }
                });

        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
    }

    private void showDatePicker() {
        // Built on first use and then reused, so the picker reopens on the last chosen date.
        if (dateDialog == null) {
            datePicker = new DatePicker(this);
            datePicker.setCalendarViewShown(false);
            dateDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_select_date).setView(datePicker)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    int year = datePicker.getYear();
                                    int month = datePicker.getMonth();
                                    int day = datePicker.getDayOfMonth();
                                    // set(year, month, day) leaves the hour and minute alone, so a
                                    // time picked earlier survives; month is zero-based as in
                                    // Calendar, so March is 2.
                                    calendar.set(year, month, day);
                                    dateView.setText(DateUtils
                                            .formatDateTime(
                                                    EditNoteActivity.this,
                                                    calendar.getTimeInMillis(),
                                                    dateFormatFlags));

                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        dateDialog.show();
    }

    private void showTimePicker() {
        // Built once like the date dialog, so the picker keeps its last choice.
        if (timeDialog == null) {
            timePicker = new TimePicker(this);
            timeDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_select_date).setView(timePicker)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    int hour = timePicker.getCurrentHour();
                                    int minute = timePicker.getCurrentMinute();
                                    // the picker reports the hour in 0-23
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    // Seconds and milliseconds keep the values they had when
                                    // calendar was created.
                                    calendar.set(Calendar.MINUTE, minute);
                                    timeView.setText(DateUtils.formatDateTime(
                                            EditNoteActivity.this,
                                            calendar.getTimeInMillis(),
                                            timeFormatFlags));
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        timeDialog.show();
    }

    // request code 291: pick an existing picture
    private void pickPhoto() {
        // Recorded before the chooser is built so onSaveInstanceState can store it even if the
        // activity is recreated during the pick.
        chooserType = 291;
        chooser = new f(EditNoteActivity.this,
                291, "LenovoCalendar/.supernote", true);
        chooser.a(this);

        try {
            // If b() throws, the stack trace is printed, mediaPath keeps its previous value and
            // the user sees no message.
            mediaPath = chooser.b();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // request code 294: take a picture with the camera
    private void capturePhoto() {
        // Same flow as pickPhoto, with request code 294.
        chooserType = 294;
        chooser = new f(EditNoteActivity.this,
                294, "LenovoCalendar/.supernote", true);
        chooser.a(this);

        try {
            mediaPath = chooser.b();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the note as a row of the provider's note path (type 2): title, text, the chosen
     * date and time, and the attached images' paths joined with ";".
     */
    private void saveNote() {
        ContentValues values = new ContentValues();
        values.put("Title", titleEdit.getText().toString());
        values.put("Description", textEdit.getText().toString());
        // Only the image keys are stored; thumbnail paths are not part of the saved row.
        values.put("OtherDescription", TextUtils.join(";", attachedImages));
        // Seconds and milliseconds come from the moment calendar was created, since neither dialog
        // sets them.
        values.put("StartDate", calendar.getTimeInMillis());
        values.put("HasAlarm", 0);
        values.put("type", 2);
        values.put("sms_id", -1);
        getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_NOTE, values);
    }

    /**
     * The chooser itself is not saved with the instance state, so after recreation it is null;
     * this rebuilds it from the restored chooserType and hands it the restored mediaPath before
     * any result is passed on.
     */
    private void recreateChooser() {
        chooser = new f(this, chooserType, "LenovoCalendar/.supernote",
                true);
        chooser.a(this);
        chooser.a(mediaPath);

    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Cancelled results and request codes other than 291 and 294 are ignored.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 291 || requestCode == 294)) {
            if (chooser == null) {
                recreateChooser();
            }
            // The original Intent and request code go straight to the chooser; this activity does
            // not read the data itself.
            chooser.a(requestCode, data);
        }
    }

    @Override
    public void a(b_2 image) {
        // The work runs through runOnUiThread, so the list changes and view inflation happen on
        // the UI thread whichever thread calls a.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (image == null) {
                    return;
                }

                final String url = image.a();

                // A key already attached is ignored, so picking the same image twice leaves one
                // thumbnail.
                if (attachedImages.contains(url)) {
                    return;
                }

                attachedImages.add(url);
                // Added right after the key so both lists stay index-aligned.
                attachedThumbnails.add(image.b());

                View view = LayoutInflater.from(EditNoteActivity.this).inflate(
                        R.layout.edit_note_image, photoLayout, false);
                ImageView ivImage = (ImageView) view.findViewById(R.id.image);

                // The thumbnail, not the full image, is displayed, by parsing its file path as a
                // Uri.
                Uri imageUri = Uri.parse(new File(image.b()).toString());
                ivImage.setImageURI(imageUri);

                photoLayout.addView(view);

                // The listener holds the key rather than a position, so removing one image does
                // not break the others' listeners.
                view.setOnClickListener(new ImageRemoveListener(url));
            }
        };

        runOnUiThread(r);

    }

    @Override
    public void a(final String reason) {
        // The reason string is shown as a short toast on the UI thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(EditNoteActivity.this, reason,
                        Toast.LENGTH_SHORT).show();
            }
        };

        runOnUiThread(r);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only chooserType and mediaPath are stored for the chooser, which is enough for
        // recreateChooser.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        outState.putStringArrayList("attached_images", attachedImages);
        outState.putStringArrayList("attached_thumbnails", attachedThumbnails);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                this.chooserType = savedInstanceState.getInt("chooser_type");
            }

            if (savedInstanceState.containsKey("media_path")) {
                this.mediaPath = savedInstanceState.getString("media_path");
            }

            ArrayList<String> urls = savedInstanceState.getStringArrayList("attached_images");
            ArrayList<String> thumbnails = savedInstanceState
                    .getStringArrayList("attached_thumbnails");
            // Restores only into an empty list so thumbnails are not added twice; when the lists
            // differ in length, entries past the shorter one are dropped.
            if (urls != null && thumbnails != null && attachedImages.isEmpty()) {
                for (int i = 0; i < urls.size() && i < thumbnails.size(); i++) {
                    restoreThumbnail(urls.get(i), thumbnails.get(i));
                }
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Same steps as a(b_2) without the duplicate check, since the saved lists already hold
     * distinct keys.
     */
    private void restoreThumbnail(String url, String thumbnail) {
        attachedImages.add(url);
        attachedThumbnails.add(thumbnail);
        View view = LayoutInflater.from(this).inflate(
                R.layout.edit_note_image, photoLayout, false);
        ImageView ivImage = (ImageView) view.findViewById(R.id.image);
        ivImage.setImageURI(Uri.parse(new File(thumbnail).toString()));
        photoLayout.addView(view);
        view.setOnClickListener(new ImageRemoveListener(url));
    }

    /**
     * Detaches one image: its key and thumbnail are removed at the same index so the lists stay
     * paired, and the tapped view leaves photoLayout.
     */
    private class ImageRemoveListener implements View.OnClickListener {

        String imageUrl;

        public ImageRemoveListener(String url) {
            imageUrl = url;
        }

        @Override
        public void onClick(View v) {
            int index = attachedImages.indexOf(imageUrl);
            // If the key is already gone the lists are left alone, but the view is still removed.
            if (index >= 0) {
                attachedImages.remove(index);
                attachedThumbnails.remove(index);
            }
            photoLayout.removeView(v);
        }
    }
}
