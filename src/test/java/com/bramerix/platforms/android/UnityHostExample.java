/*
 * Walks through every BudgeIAP call once, in the order a game script would make them, with a
 * printing CallbackLog so each callback shows on the console. It then shows a dialog from system
 * properties and clicks its positive button.
 */
package com.bramerix.platforms.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.bramerix.purchasing.BudgeIAP;
import com.bramerix.purchasing.CallbackLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Plays the game's script as Unity would, under Robolectric: mvn -q test -Dtest=UnityHostExample
// with -Dinapp, -Dsubs, -Dbuy, -Dtitle, -Dmessage and -Dbuttons (see the README).
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        // The one product id that is bought, consumed and checked; it gets a callback only if it
        // is among the inapp or subs ids requested below.
        String buy = System.getProperty("buy", "gems");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        BudgeIAP iap = new BudgeIAP();
        iap.SetupCallbacks(new CallbackLog(true));
        iap.StartConnection(null);
        iap.RequestProducts(System.getProperty("inapp", "gems, coins"), System.getProperty("subs", "vip"));
        // Paid flows are not turned on in this file, so with the billing stub this purchase ends
        // unpaid and prints PurchaseFailed.
        iap.Purchase(buy, "");
        iap.RestorePurchases();
        BudgeIAP.StaticRestore();
        iap.UpdatePurchases();
        iap.ConsumePurchase(buy);
        iap.ConsumeAllPurchases();
        System.out.println("IsPurchased " + buy + ": " + iap.IsPurchased(buy));

        AndroidDialogTest.showFromEngineThread(System.getProperty("title", "Quit"), System.getProperty("message", "Leave the game?"), System.getProperty("buttons", "OK|Cancel"),
                index -> System.out.println("OnButtonPressed " + index), dialog -> { });
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog title: " + shadowOf(shown).getTitle());
        System.out.println("Dialog message: " + shadowOf(shown).getMessage());
        System.out.println("Dialog buttons: " + shown.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " | " + shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Idling after the click lets the proxy print its index, which is 0 for the positive
        // button.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
