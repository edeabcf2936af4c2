/*
 * Checks the dialogs that AlertUtil builds by reading the latest AlertDialog that Robolectric has
 * seen. latest() asserts that it is showing with the given title and message, and label() reads a
 * button's text. The shared count listener tallies button clicks across a whole test, so each
 * count assertion covers every click made before it.
 */
package com.melneza.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertUtilTest {
    private Activity activity;
    private int clicked;

    private final DialogInterface.OnClickListener count = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicked++;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog latest(String title, String msg) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(msg, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private String label(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void dialogsShowTitleMessageAndButtons() {
        // Titles and labels may be string resources or plain strings, and a button may have a null
        // listener.
        AlertUtil.twoButtonAlert(activity, R.string.dialog_now_call_title, "메시지", R.string.ok, count, R.string.cancel, null);
        AlertDialog dialog = latest(activity.getString(R.string.dialog_now_call_title), "메시지");
        assertEquals(activity.getString(R.string.ok), label(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.cancel), label(dialog, DialogInterface.BUTTON_NEGATIVE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's listener and the dismissal run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicked);
        assertFalse(dialog.isShowing());

        AlertUtil.twoButtonAlert(activity, "제목", "내용", "예", count, "아니오", count);
        dialog = latest("제목", "내용");
        assertEquals("예", label(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("아니오", label(dialog, DialogInterface.BUTTON_NEGATIVE));

        AlertUtil.oneButtonAlert(activity, "알림", "한 버튼", "확인", count);
        dialog = latest("알림", "한 버튼");
        assertEquals("확인", label(dialog, DialogInterface.BUTTON_POSITIVE));
        // The one-button dialog leaves its negative button GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void onlyTheNoCancelDialogSurvivesBack() {
        AlertUtil.twoButtonNoCancelAlert(activity, "제목", "내용", "예", count, "아니오", count);
        AlertDialog dialog = latest("제목", "내용");
        // Back leaves the no-cancel dialog open, so only a button can close it, and that click is
        // counted once.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicked);
        assertFalse(dialog.isShowing());

        AlertUtil.twoButtonAlert(activity, "제목", "내용", "예", count, "아니오", count);
        dialog = latest("제목", "내용");
        // The plain two-button dialog is cancelable, and back dismisses it without any click.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
