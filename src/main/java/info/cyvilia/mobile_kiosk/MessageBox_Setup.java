package info.cyvilia.mobile_kiosk;

import android.content.DialogInterface;

/**
 * Callbacks a message box uses: the completion hook plus its cancel and cancel-click listeners.
 */
interface MessageBox_Setup {
	
	/**
	 * Called After The User Has Clicked Ok/Dismiss/Cancel
	 */
	void All_Done();
	
	/**
	 * Listener run when the message box is cancelled
	 */
	DialogInterface.OnCancelListener Cancel_Listener();
	
	/**
	 * Listener run when the cancel button is clicked
	 */
	android.content.DialogInterface.OnClickListener Cancel_Clicked();
	
}
