package com.bramerix.platforms.android;

// Implemented by the game (Unity's AndroidJavaProxy) and handed in with AndroidDialog.setProxy.
public interface AndroidDialogProxy
{
	// The pressed label's index, or -1 for a dismiss.
	void OnButtonPressed(int index);
}
