/*
 * Shows a management screen filled from the extras of the intent that launched it: the tablet guid
 * with its braces stripped, a version string, the current-mac extra, the pending-submission count,
 * plus the device's Android release. Its three public handlers each take a View, the signature
 * Android uses for click handlers named in a layout, and either close the screen or open the
 * system settings.
 */
package info.cyvilia.mobile_kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Management_Activity extends Activity {
	
		public Button Return_To_Kiosk_button;
		
		public Button Wifi_Setting_Button;

		public TextView UnSynced_Submissions_View; 
		public TextView UniqueID_Value;
		public TextView Version_Number_View;
		public TextView Other_Data_Value_View;
		public TextView Android_Version_Value_View;
		
		/** Intent which launched this activity */
		private Intent Return_Intent;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.management_menu);
	        this.Return_To_Kiosk_button = (Button) findViewById(R.id.Return_To_Kiosk_button);
	        this.Wifi_Setting_Button = (Button) findViewById(R.id.Wifi_Setting_Button);
	        this.UniqueID_Value = (TextView) findViewById(R.id.UniqueID_Value);
	        this.Version_Number_View = (TextView) findViewById(R.id.Version_Number_View);
	        this.Other_Data_Value_View = (TextView) findViewById(R.id.Other_Data_Value_View);

	        this.Android_Version_Value_View = (TextView) findViewById(R.id.Android_Version_Value_View);
	        this.Return_Intent = getIntent();
	        
	        Paddy_Utils.Log_d(8,"Management_Activity.onCreate()","Management_Activity Started");
	        Paddy_Utils.Log_d(8,"Management_Activity.onCreate()","Management_Activity() Tablet_Guid = "+this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_TABLET_GUID));
	        Paddy_Utils.Log_d(8,"Management_Activity.onCreate()","Management_Activity Version Num = "+this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_VERSION_MSG));
			// Show the guid without its surrounding braces
			String Tablet_Guid = this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_TABLET_GUID);
			// Each brace is stripped on its own, so "{abc}" and "{abc" both show as "abc", and a
			// value without braces is shown unchanged.
			if(Tablet_Guid.startsWith("{")){
				Tablet_Guid = Tablet_Guid.substring(1);
			}
			if(Tablet_Guid.endsWith("}")){
				Tablet_Guid = Tablet_Guid.substring(0, Tablet_Guid.length() - 1);
			}
			this.UniqueID_Value.setText(Tablet_Guid);
			this.Version_Number_View.setText(this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_VERSION_MSG));
			// The extra shown here is the one keyed by the current-mac constant.
			this.Other_Data_Value_View.setText(this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_CURRENT_MAC));
			this.UnSynced_Submissions_View = (TextView) findViewById(R.id.UnSynced_Submissions_View);
			this.UnSynced_Submissions_View.setText(this.Return_Intent.getStringExtra(Kiosk_Main_Activity.CYVILIA_CURRENT_PENDING));
			this.Android_Version_Value_View.setText(Build.VERSION.RELEASE);
			
	    }
		
		public void Total_Exit (View v) {
			// The launching activity only sees 555 if it started this one for a result;
			// Return_Clicked sets no result, so that caller receives RESULT_CANCELED instead.
			setResult(555); // result code asking for a total exit
			finish();
		}
		
		public void Return_Clicked (View v) {
			finish();
		}
		
		public void Launch_Settings (View v) {
		 		
	        try {
				Paddy_Utils.Log_d(8,"Management_Activity.Launch_Settings()","onClick Default");
				// Request code 0 identifies this launch when the settings screen returns.
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
	        	
	        }catch (Exception ex){
	        	Paddy_Utils.Log_d(8,"Management_Activity.Launch_Settings()","Launch_Settings() "+ ex.getMessage());
	        }
		}
		
}
