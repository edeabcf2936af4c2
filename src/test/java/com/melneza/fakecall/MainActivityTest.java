/*
 * Drives MainActivity through Robolectric as a user would, typing into its fields, tapping
 * buttons, answering dialogs and feeding back picker results. A PickerProvider registered under
 * the contacts and media authorities serves one contact row and a 40 x 30 PNG, so picks can be
 * checked by name, number and image width. Results are read from toasts, the preferences named by
 * Comm.DB_NAME_DATA, the alarm manager shadow, and a ReceiveActivity built from the intent
 * MainActivity starts. That last step ties the two activities together through the stored caller.
 */
package com.melneza.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.admixer.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The provider answers every URI the same way, so these ids only give the picks a realistic
     * shape.
     */
    private static final Uri PICKED_CONTACT = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
    private static final Uri PICKED_IMAGE = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3");

    /** Plays the contacts and the gallery: one contact row, and one image file behind any URI. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp points it at a fresh file
         * before any pick.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Map<String, String> row = new HashMap<>();
            row.put(Phone.NUMBER, "01098765432");
            row.put(Phone.DISPLAY_NAME, "김철수");
            // Each requested column is filled from the row by name, and a column the row lacks
            // comes back null, so any projection gets exactly one row.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            c.addRow(values);
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every URI opens the same PNG read-only, so any image pick decodes to a bitmap 40
                // px wide.
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The image is written before the activity is built, so a pick in any test finds a real
        // PNG.
        PickerProvider.image = folder.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(PickerProvider.image)) {
            bitmap(40, 30, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One provider class serves both the contacts and the media authorities.
        Robolectric.buildContentProvider(PickerProvider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(PickerProvider.class).create(MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each tap runs posted work, such as a dialog or a toast, before the test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String label(int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private ImageView photo() {
        return (ImageView) activity.findViewById(R.id.photo_imgv);
    }

    /** Taps a view that starts a picker and hands back the picked row, as the picker app does. */
    private Intent pick(int id, Uri picked) {
        click(id);
        // No picker app runs; the intent the activity started is answered with RESULT_OK and the
        // picked URI as its data.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return started.intent;
    }

    private SharedPreferences saved() {
        return activity.getSharedPreferences(Comm.DB_NAME_DATA, Context.MODE_PRIVATE);
    }

    private void setTime(int hour, int minute) {
        TimePicker picker = (TimePicker) activity.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Saves a call at a time later today: 23:59, waiting out the two minutes before midnight. */
    private void scheduleLater() throws InterruptedException {
        type(R.id.number_edt, "01012345678");
        // From 23:58 on, 23:59 may already have passed or be too near, so the loop sleeps until
        // midnight makes 23:59 later today again.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23
                && Calendar.getInstance().get(Calendar.MINUTE) >= 58) {
            Thread.sleep(1000);
        }
        setTime(23, 59);
        click(R.id.save_btn);
    }

    private ScheduledAlarm alarm() {
        // Returns null when nothing is scheduled, which the tests use to show that no call was
        // set.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private void resume() {
        // Pausing and resuming checks that the save button's label still holds afterwards, not
        // only right after the click.
        controller.pause().resume();
    }

    private ReceiveActivity startedReceiveActivity() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), started.getComponent().getClassName());
        // The call screen is built from the very intent MainActivity started, so it shows what was
        // stored for it.
        return Robolectric.buildActivity(ReceiveActivity.class, started).setup().get();
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheMainScreen() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        int[] ids = {R.id.photo_imgv, R.id.name_edt, R.id.number_edt, R.id.addr_btn, R.id.time_picker,
                R.id.save_btn, R.id.now_call_btn};
        for (int id : ids) {
            // isShown needs the view and every one of its parents to be visible, not only present
            // in the layout.
            assertTrue(activity.findViewById(id).isShown());
        }
        // The ad slot inflates as com.admixer.AdView.
        assertTrue(activity.findViewById(R.id.ad_view) instanceof AdView);
        assertEquals(activity.getString(R.string.btn_save_txt), label(R.id.save_btn));
    }

    @Test
    public void contactPickFillsNameAndNumber() {
        Intent intent = pick(R.id.addr_btn, PICKED_CONTACT);

        assertEquals(Intent.ACTION_PICK, intent.getAction());
        assertEquals(Phone.CONTENT_URI, intent.getData());
        assertEquals("김철수", ((EditText) activity.findViewById(R.id.name_edt)).getText().toString());
        assertEquals("01098765432", ((EditText) activity.findViewById(R.id.number_edt)).getText().toString());
    }

    @Test
    public void galleryPickShowsThePhotoAndKeepsItsUri() {
        Intent intent = pick(R.id.photo_imgv, PICKED_IMAGE);

        assertEquals(Intent.ACTION_PICK, intent.getAction());
        assertEquals("image/*", intent.getType());
        // A width of 40 shows that the provider's PNG was decoded into the photo view.
        assertEquals(40, photo().getDrawable().getIntrinsicWidth());
    }

    @Test
    public void callNowStoresTheCallerAndShowsTheCallScreen() {
        type(R.id.name_edt, "홍길동");
        type(R.id.number_edt, "01012345678");
        pick(R.id.photo_imgv, PICKED_IMAGE);

        click(R.id.now_call_btn);
        // Calling now asks for confirmation first, and the positive button goes ahead.
        answer(DialogInterface.BUTTON_POSITIVE);

        // The number is stored as formatted by PhoneNumberUtils, and the photo as the picked URI
        // string, which ReceiveActivity later parses back.
        assertEquals(PhoneNumberUtils.formatNumber("01012345678"), saved().getString(Comm.NUMBER_DATA, null));
        assertEquals("홍길동", saved().getString(Comm.NAME_DATA, null));
        assertEquals(PICKED_IMAGE.toString(), saved().getString(Comm.PHOTO_DATA, null));
        // MainActivity finishes itself once the call screen is started.
        assertTrue(activity.isFinishing());

        ReceiveActivity call = startedReceiveActivity();
        assertEquals("홍길동", ((TextView) call.findViewById(R.id.name_txt)).getText().toString());
        assertEquals(PhoneNumberUtils.formatNumber("01012345678"),
                ((TextView) call.findViewById(R.id.number_txt)).getText().toString());
        assertEquals(40, ((ImageView) call.findViewById(R.id.photo_imgv)).getDrawable().getIntrinsicWidth());
        // Ending the call only finishes the call screen.
        call.findViewById(R.id.end_call_btn).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void callNowNeedsANumberAndConfirmation() {
        // Two characters get a toast and no dialog, while three pass the check below.
        type(R.id.number_edt, "12");
        click(R.id.now_call_btn);
        assertEquals(activity.getString(R.string.toast_empty_number_msg), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(R.id.number_edt, "123");
        click(R.id.now_call_btn);
        // Declining the dialog starts nothing, stores nothing and keeps the activity open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(saved().contains(Comm.NUMBER_DATA));
        assertFalse(activity.isFinishing());

        type(R.id.number_edt, "12");
        // Save runs the same number check, shows the same toast and schedules no alarm.
        click(R.id.save_btn);
        assertNull(alarm());
        assertEquals(activity.getString(R.string.toast_empty_number_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithALaterTimeSchedulesTheCall() throws InterruptedException {
        scheduleLater();

        ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm is set for today's date at 23:59 with seconds zeroed, as a wake-up alarm that
        // fires the Broadcast receiver.
        assertEquals(Calendar.getInstance().get(Calendar.DATE), at.get(Calendar.DATE));
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        assertEquals(Broadcast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A scheduled call turns the save button into a cancel button and stores the caller, but
        // starts nothing yet.
        assertEquals(activity.getString(R.string.btn_cancel_txt), label(R.id.save_btn));
        assertEquals("전화예약이 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(PhoneNumberUtils.formatNumber("01012345678"), saved().getString(Comm.NUMBER_DATA, null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        resume();
        assertEquals(activity.getString(R.string.btn_cancel_txt), label(R.id.save_btn));
    }

    @Test
    public void saveAgainCancelsTheScheduledCall() throws InterruptedException {
        scheduleLater();

        // A second tap on the same button cancels the alarm and brings back the save label.
        click(R.id.save_btn);
        assertNull(alarm());
        assertEquals(activity.getString(R.string.toast_alarm_cancel_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.btn_save_txt), label(R.id.save_btn));
        resume();
        assertEquals(activity.getString(R.string.btn_save_txt), label(R.id.save_btn));
    }

    @Test
    public void saveWithATimeNotLaterStartsTheCallAndSchedulesNothing() {
        type(R.id.number_edt, "01012345678");
        // 00:00 is never later than the current time, so save starts the call at once instead of
        // scheduling it.
        setTime(0, 0);
        click(R.id.save_btn);

        ReceiveActivity call = startedReceiveActivity();
        // No photo was picked, so the call screen's image stays empty.
        assertNull(((ImageView) call.findViewById(R.id.photo_imgv)).getDrawable());
        assertNull(alarm());
        resume();
        assertEquals(activity.getString(R.string.btn_save_txt), label(R.id.save_btn));
    }

    @Test
    public void alarmStartsTheCallScreenInANewTask() throws Exception {
        scheduleLater();

        // Firing the alarm's PendingIntent runs Broadcast, which starts the call screen.
        alarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The start is recorded on the application, not on MainActivity, and carries
        // FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void croppedPhotoIsSavedAsJpegAndShownOnTheCall() {
        pick(R.id.photo_imgv, PICKED_IMAGE);
        Intent crop = new Intent().putExtra("data", bitmap(64, 48, Color.BLUE));
        // A crop result is delivered straight to onActivityResult under request code 102, with a
        // 64 x 48 bitmap in the "data" extra.
        activity.onActivityResult(102, Activity.RESULT_OK, crop);

        // The cropped bitmap is written as a JPEG to FaceCall/temp.jpg on external storage and
        // replaces the 40 px pick in the photo view.
        File saved = new File(Environment.getExternalStorageDirectory(), "FaceCall/temp.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap written = BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(64, written.getWidth());
        assertEquals(64, photo().getDrawable().getIntrinsicWidth());

        type(R.id.number_edt, "01012345678");
        setTime(0, 0);
        click(R.id.save_btn);
        // After a crop, the stored photo is that file path rather than the picked URI, and
        // ReceiveActivity opens either kind.
        assertEquals(saved.getPath(), saved().getString(Comm.PHOTO_DATA, null));
        ReceiveActivity call = startedReceiveActivity();
        assertEquals(64, ((ImageView) call.findViewById(R.id.photo_imgv)).getDrawable().getIntrinsicWidth());
    }
}
