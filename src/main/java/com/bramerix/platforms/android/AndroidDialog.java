/*
 * Shows a native Android alert dialog over the Unity activity and reports the chosen button to an
 * AndroidDialogProxy. The constructor builds a light-themed builder and posts itself to the UI
 * thread. There, run() creates and shows the dialog from whatever the builder holds at that
 * moment. Button clicks, list clicks and dismissals all end in the proxy's OnButtonPressed.
 */
package com.bramerix.platforms.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;

import com.unity3d.player.UnityPlayer;

public class AndroidDialog implements Runnable, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	/**
	 * The setters write title, message, buttons and listeners here, and run() turns them into
	 * mDialog.
	 */
	private final AlertDialog.Builder mDialogBuilder;
	/**
	 * Stays null until run() executes on the UI thread, which is why dismiss() and onClick check
	 * it first.
	 */
	private AlertDialog mDialog;
	private AndroidDialogProxy mProxy;

	public AndroidDialog()
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		ContextThemeWrapper styledContext = new ContextThemeWrapper(currentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
		mDialogBuilder = new AlertDialog.Builder(styledContext);

		currentActivity.runOnUiThread(this);
	}

	void dismiss()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	void setButtons(String buttonString, String delimeter)
	{
		// split takes a regular expression, so "Yes,No" with "," gives two labels, and an empty
		// buttonString gives one empty label.
		String[] buttons = buttonString.split(delimeter);

		if (buttons.length == 1)
		{
			mDialogBuilder.setPositiveButton(buttons[0], this);
		}
		else if (buttons.length == 2)
		{
			mDialogBuilder.setPositiveButton(buttons[0], this);
			mDialogBuilder.setNegativeButton(buttons[1], this);
		}
		else
		{
			// With three or more labels, or none at all (a string of delimiters only, such as
			// ","), no button is set and only this error is logged.
			Log.e("Native Android Dialog", String.format("Native dialog prompt with %1$d button(s) is not currently supported.", buttons.length));
		}
	}

	void setCancelable(boolean cancelable)
	{
		if (mDialogBuilder != null)
		{
			mDialogBuilder.setCancelable(cancelable);

			// Builder.setOnDismissListener exists only from API level 17, hence the version check
			// here and in setDismissable.
			if (cancelable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				mDialogBuilder.setOnDismissListener(this);
			}
		}
	}

	void setDismissable(boolean dismissable)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (dismissable)
			{
				mDialogBuilder.setOnDismissListener(this);
			}
			else
			{
				// Clearing the listener stops a dismissal from reporting -1 to the proxy.
				mDialogBuilder.setOnDismissListener(null);
			}
		}
	}

	void setMessage(String message)
	{
		if (mDialogBuilder != null)
		{
			mDialogBuilder.setMessage(message);
		}
	}

	void setProxy(AndroidDialogProxy proxy)
	{
		mProxy = proxy;
	}

	void setTitle(String title)
	{
		if (mDialogBuilder != null)
		{
			mDialogBuilder.setTitle(title);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int index)
	{
		if (mProxy != null)
		{
			// Buttons arrive as BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2) and are reported as
			// their label's index, 0 and 1.
			mProxy.OnButtonPressed(index < 0 ? DialogInterface.BUTTON_POSITIVE - index : index);
		}

		if (mDialog != null)
		{
			// The listener is cleared before dismissing so the closing dialog does not also reach
			// onDismiss and report -1 after the button index.
			mDialog.setOnDismissListener(null);
			mDialog.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (mProxy != null)
		{
			// A dismiss that no button press caused reports -1.
			mProxy.OnButtonPressed(-1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		// List items report their adapter id, not their position, and a non-negative id passes
		// through onClick unchanged.
		onClick(mDialog, (int) id);
	}

	@Override
	public void run()
	{
		mDialog = mDialogBuilder.create();

		mDialog.show();
	}
}
