/*
 * Runs AndroidDialog under Robolectric the way the engine drives it. A helper builds and
 * configures the dialog on a thread of its own and waits for it. It then idles the main looper so
 * the queued showing happens before a test looks at it. Each test reads the latest AlertDialog
 * through Robolectric's shadows, clicks or dismisses it, idles again, and compares the indexes the
 * proxy put into the pressed list.
 */
package com.bramerix.platforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AndroidDialogTest
{
    /**
     * Every proxy in these tests is pressed::add, so this list holds each reported index in the
     * order it arrived; JUnit makes a new instance, and so an empty list, for each test.
     */
    private final List<Integer> pressed = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Each test puts a fresh, fully set-up Robolectric activity in UnityPlayer.currentActivity
        // before any dialog is made.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Creates and sets up the dialog on a thread of its own, as the engine does, then lets the UI
    // thread show it.
    static AndroidDialog showFromEngineThread(String title, String message, String buttons, AndroidDialogProxy proxy, Consumer<AndroidDialog> setUp) throws InterruptedException
    {
        // A one-element array lets the engine thread's lambda hand the dialog back, since a
        // captured local must stay effectively final.
        AndroidDialog[] dialog = new AndroidDialog[1];
        Thread engine = new Thread(() ->
        {
            dialog[0] = new AndroidDialog();
            dialog[0].setTitle(title);
            dialog[0].setMessage(message);
            dialog[0].setButtons(buttons, "\\|");
            dialog[0].setProxy(proxy);
            setUp.accept(dialog[0]);
        });
        engine.start();
        // join makes every setter finish before the looper is idled; idling then runs the tasks
        // posted to the main thread, so the dialog is on screen when this returns.
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog[0];
    }

    @Test
    public void showsTheDialogAndReportsThePressedLabelsIndexOnce() throws Exception
    {
        // The positive button is clicked on the first pass and the negative one on the second, so
        // an exact [0, 1] proves both the label-to-index mapping and that each click reports just
        // once.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
        {
            showFromEngineThread("Quit", "Leave the game?", "OK|Cancel", pressed::add, dialog -> dialog.setDismissable(true));
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quit", shadowOf(shown).getTitle().toString());
            assertEquals("Leave the game?", shadowOf(shown).getMessage().toString());
            assertEquals("OK", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

            shown.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of(0, 1), pressed);
    }

    @Test
    public void dismissClosesAndReportsMinusOneOnlyWhenDismissableOrCancelable() throws Exception
    {
        // Three dismissals but only two -1 values are expected: a dialog set with
        // setCancelable(false) still closes but reports nothing to the proxy.
        List<Consumer<AndroidDialog>> setUps = List.of(dialog -> dialog.setDismissable(true), dialog -> dialog.setCancelable(true), dialog -> dialog.setCancelable(false));
        for (Consumer<AndroidDialog> setUp : setUps)
        {
            AndroidDialog dialog = showFromEngineThread("Quit", "Leave the game?", "OK", pressed::add, setUp);
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }

        assertEquals(List.of(-1, -1), pressed);
    }

    @Test
    public void threeLabelsAddNoButtonAndLogAnError() throws Exception
    {
        // Three labels are expected to leave the positive button hidden and to log an error under
        // the tag Native Android Dialog.
        showFromEngineThread("Quit", "Leave the game?", "Yes|No|Later", pressed::add, dialog -> { });

        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertFalse(ShadowLog.getLogsForTag("Native Android Dialog").isEmpty());
    }
}
