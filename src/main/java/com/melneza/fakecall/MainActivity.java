/*
 * Lets the user set up a fake incoming call: a name and number typed or picked from contacts, a
 * photo from the gallery, and a time from a TimePicker. Saving stores these in SharedPreferences,
 * and Alarm then either schedules a wakeup broadcast to Broadcast for later today or opens
 * ReceiveActivity at once. The call-now button stores the same data and opens ReceiveActivity
 * after a confirmation dialog. mIsAlarm and the save button label track whether the alarm
 * PendingIntent exists, and alarmCheck re-syncs them in onResume.
 */
package com.melneza.fakecall;

import AdUtil.GetCallAd;
import AdUtil.GetCallFullAd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    private String tag = "MainActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * which picker answered.
     */
    private final int ADDRESS_CODE = 4444;
    private final int PICK_IMAGE_REQ_CODE = 101;
    private final int CROP_FROM_CAMERA = 102;
    /**
     * Request code of the alarm PendingIntent. alarmCheck, cancelAlarm, Alarm and Broadcast must
     * use this code with the same Broadcast intent so they all refer to one alarm.
     */
    static final int ALARM_ID = 100;

    private Button mSave_Btn;
    private Button mNowCall_Btn;

    private EditText mNumber_Edt;
    private EditText mName_Edt;
    private ImageView mPhoto_ImgV;
    private Button mAddr_Btn;

    private TimePicker mTimePicker;

    /**
     * Target time for Alarm. Only onTimeChanged writes these fields, so both stay 0 until the
     * picker reports a change.
     */
    private int mHourOfDay;
    private int mMinute;

    private Uri mImageCaptureUri;
    /**
     * Directory for the cached photo. The trailing slash matters because SaveBitmapToFileCache
     * joins path and file name by plain concatenation.
     */
    private String mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FaceCall/";
    private String mFileName = "temp.jpg";

    private String mName = "";
    private String mNumber = "";
    /**
     * Photo reference saved with the call data. It is empty until an image is chosen, then holds
     * either a content URI string from the gallery or a file path from the crop branch.
     */
    private String mPhoto_Path = "";

    /**
     * True while an alarm is taken to be scheduled; it switches the save button between scheduling
     * and cancelling.
     */
    private boolean mIsAlarm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView and the ad helpers run, because both look views
        // up with findViewById.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initView();

        GetCallAd.CallAd(MainActivity.this);
        GetCallFullAd.CallFullAD(MainActivity.this);
    }

    private void alarmCheck() {
        Intent intent = new Intent(this, Broadcast.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests
        // whether a matching Broadcast intent with ALARM_ID is still registered.
        PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_ID, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender == null) {
            Log.e("없음", "없음");
            mIsAlarm = false;
            mSave_Btn.setText(getString(R.string.btn_save_txt));
        } else {
            Log.e("있음", "있음");
            mIsAlarm = true;
            mSave_Btn.setText(getString(R.string.btn_cancel_txt));
        }
    }

    private void initView() {
        mPhoto_ImgV = findViewById(R.id.photo_imgv);
        mName_Edt = findViewById(R.id.name_edt);
        mNumber_Edt = findViewById(R.id.number_edt);
        mTimePicker = findViewById(R.id.time_picker);
        mSave_Btn = findViewById(R.id.save_btn);
        mNowCall_Btn = findViewById(R.id.now_call_btn);
        mAddr_Btn = findViewById(R.id.addr_btn);

        mTimePicker.setOnTimeChangedListener(this);

        mPhoto_ImgV.setOnClickListener(this);
        mSave_Btn.setOnClickListener(this);
        mAddr_Btn.setOnClickListener(this);
        mNowCall_Btn.setOnClickListener(this);
    }

    public void getAddressPhoneNumber() {
        // Picks from phone-number rows rather than whole contacts, so the returned URI points at
        // one number row whose name and number onActivityResult can read.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, ADDRESS_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // The same button cancels when an alarm is set and schedules otherwise; its label
                // is set here on cancel, or in Alarm when scheduling succeeds.
                if(mIsAlarm) {
                    cancelAlarm();
                    mSave_Btn.setText(getString(R.string.btn_save_txt));
                }else{
                    saveFakeCall();
                }
                break;
            case R.id.addr_btn:
                getAddressPhoneNumber();
                break;
            case R.id.photo_imgv:
                getGalleryImage();
                break;

            case R.id.now_call_btn:
                nowCallStart();
                break;

        }
    }

    private void nowCallStart() {
        // The number needs at least three characters: "12" shows the toast, "123" opens the
        // dialog.
        if (mNumber_Edt.getText().toString().length() > 2){
            openCallDialog();
        }else {
            Toast.makeText(this, getString(R.string.toast_empty_number_msg), Toast.LENGTH_SHORT).show();
        }
    }

    private void openCallDialog() {
        AlertUtil.twoButtonAlert(MainActivity.this, getString(R.string.dialog_now_call_title), getString(R.string.dialog_now_call_msg), getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Preferences are written before ReceiveActivity starts, and finish
                        // removes this form from the back stack.
                        sharedData();

                        Intent intent = new Intent(MainActivity.this, ReceiveActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    // Nothing to do on cancel; pressing a dialog button dismisses the dialog by
                    // itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    private void saveFakeCall() {
        if (mNumber_Edt.getText().toString().length() > 2) {
            settingAlarm();
        } else {
            Toast.makeText(this, getString(R.string.toast_empty_number_msg), Toast.LENGTH_SHORT).show();
        }
    }

    private void settingAlarm() {
        // Data is stored first so the values exist whichever branch Alarm takes. The toast below
        // appears both when Alarm schedules the call and when it opens ReceiveActivity
        // immediately.
        sharedData();
        Alarm();
        Toast.makeText(this, "전화예약이 되었습니다.", Toast.LENGTH_LONG).show();
    }

    private void sharedData() {
        SharedPreferences pref = getSharedPreferences(Comm.DB_NAME_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The number is stored after PhoneNumberUtils.formatNumber, so the saved text may carry
        // locale-style separators rather than the raw input.
        editor.putString(Comm.NUMBER_DATA, PhoneNumberUtils.formatNumber(mNumber_Edt.getText().toString()));
        editor.putString(Comm.NAME_DATA, mName_Edt.getText().toString());
        editor.putString(Comm.PHOTO_DATA, mPhoto_Path);

        if (mName_Edt.getText().toString().replace(" ", "").length() != 0) {
            editor.putString(Comm.NAME_DATA, mName_Edt.getText().toString());
        }
        // commit writes synchronously, so the values are stored before the caller goes on to start
        // an activity or set the alarm.
        editor.commit();
    }

    private void getGalleryImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQ_CODE);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Called by the TimePicker on each change; these two fields are the only input Alarm uses
        // for the target time.
        Log.e(tag, hourOfDay + "시 " + minute + "분");
        mHourOfDay = hourOfDay;
        mMinute = minute;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADDRESS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Queries the picked row with a two-column projection. getString(0) and
                // getString(1) below depend on that order, DISPLAY_NAME then NUMBER.
                Cursor c = getContentResolver().query(data.getData(),
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null,
                        null,
                        null);
                c.moveToFirst();
                mName_Edt.setText(c.getString(0));
                mNumber_Edt.setText(c.getString(1));
                c.close();
            }
        } else if (requestCode == PICK_IMAGE_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mImageCaptureUri = data.getData();
                mPhoto_ImgV.setImageURI(mImageCaptureUri);
                // A gallery pick stores the content URI as text, not a file path.
                mPhoto_Path = mImageCaptureUri.toString();

            }
        } else if (requestCode == CROP_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        mPhoto_ImgV.setImageBitmap(photo);
                        // The returned bitmap is cached as a JPEG under mPath, and that file path
                        // becomes the stored photo.
                        SaveBitmapToFileCache(photo, mPath, mFileName);
                        mPhoto_Path = mPath + mFileName;
                    }

                    // Afterwards the file behind mImageCaptureUri is deleted if present; by then
                    // the bitmap has already been written to the cache file.
                    File f = new File(mImageCaptureUri.getPath());
                    Log.e(tag, "mImageCaptureUri.getPath() : " + mImageCaptureUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates the directory if needed and writes the bitmap as a JPEG at quality 100. A failure is
     * only printed, and the stream is closed in finally whether or not writing succeeded.
     */
    public void SaveBitmapToFileCache(Bitmap bitmap, String path, String fileName) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(path + fileName);
        OutputStream os = null;
        try {
            f.createNewFile();
            os = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, Broadcast.class);
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for this code and intent, or
        // creates one. Cancelling both the alarm and the PendingIntent makes the FLAG_NO_CREATE
        // lookup in alarmCheck return null afterwards.
        PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_ID, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

        if (sender != null) {
            alarmManager.cancel(sender);
            sender.cancel();
            Toast.makeText(this, getString(R.string.toast_alarm_cancel_msg), Toast.LENGTH_SHORT).show();
            mIsAlarm = false;
        }
    }

    public void Alarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, Broadcast.class);
        // Flag 0 reuses a PendingIntent already registered for ALARM_ID, so scheduling again with
        // AlarmManager.set replaces the earlier alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_ID, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are compared. With the current time at 14:30, a pick of 14:45
        // schedules today at 14:45:00 and a pick of 16:00 schedules 16:00:00; picks of 14:30,
        // 14:10 or 09:00 start ReceiveActivity at once.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.get(Calendar.SECOND);

        // A time later today schedules the call; otherwise the call starts right away.
        if (hour == mHourOfDay) {
            if (minute < mMinute) {
                // Year, month and day come from today and seconds are set to 0, so the alarm
                // targets the chosen minute of the current day.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), mHourOfDay, mMinute, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                mSave_Btn.setText(getString(R.string.btn_cancel_txt));
                mIsAlarm = true;
            } else {
                // Cancelling the PendingIntent in the immediate branch leaves nothing for
                // alarmCheck to find, so on resume the button shows the save label.
                sender.cancel();
                Intent pushIntent = new Intent(this, ReceiveActivity.class);
                startActivity(pushIntent);
                mIsAlarm = false;

            }
        } else if (hour < mHourOfDay) {
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), mHourOfDay, mMinute, 0);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            mSave_Btn.setText(getString(R.string.btn_cancel_txt));
            mIsAlarm = true;

        } else {
            sender.cancel();
            Intent pushIntent = new Intent(this, ReceiveActivity.class);
            startActivity(pushIntent);
            mIsAlarm = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so mIsAlarm and
        // the save label follow the registered alarm.
        alarmCheck();
    }
}
