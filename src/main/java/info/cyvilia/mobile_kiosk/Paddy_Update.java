/*
 * Starts an APK update download. The constructor keeps the context and whether optional toasts are
 * allowed. Download_Update checks connectivity through Is_Online, then gives the URL to a new
 * Paddy_Getter along with this object and the install choice. Is_FS_Ready reports whether external
 * storage is mounted, but here it only feeds a log line. Make_Some_Toast builds toasts that
 * callers must show; the start messages appear whatever the toast flag says, while the offline
 * message needs it.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

public class Paddy_Update {

    private Context                 Main_Context;
    private Paddy_Getter Download_Manager;
    private boolean                 Have_Valid_Context_Flag  = false;
    private boolean                 Use_Toast_Flag           = false;




    public Paddy_Update( Context Master_Context, boolean Toasts_Flag ) {
        try {
            Main_Context = Master_Context;

            // A null context leaves both flags false, so Is_Online always returns false and
            // Download_Update never starts a download.
            if ( Main_Context != null ) {
                Have_Valid_Context_Flag = true;
                Use_Toast_Flag =  Toasts_Flag;
            }

            Paddy_Utils.Log_d("Paddy_Update()", " Created");
            Make_Some_Toast("Mobile Kiosk Update Started" ).show();

        } catch( Exception e ) {
            // Any exception during construction is only logged as an error; the object is still
            // created.
            Paddy_Utils.Log_d( "Paddy_Update()"," Create Exception " + e.toString(), true );
        }

    }

    public Paddy_Update( Context Master_Context  ) {
        this( Master_Context, false );
    }


  /*
   * Download_Update()
   * -- Download an APK from [ Apk_Url ] with a Paddy_Getter.
   * -- [ Also_Install ] is passed on to the Paddy_Getter.
   */

    public void Download_Update( String Apk_Url, Boolean Also_Install ) {

        Paddy_Utils.Log_d( "Paddy_Update.Download_Update() ", Apk_Url + "  " +  Also_Install );

        // The update toast below is shown whether or not toasts were enabled; only the offline
        // toast checks Use_Toast_Flag.
        if ( Is_Online() ) {
            Paddy_Utils.Log_d( "Paddy_Update.Download_Update()", "Is_Online | Ready = " + Is_FS_Ready() );
            Make_Some_Toast( "App Update Started" ).show();
            Paddy_Utils.Log_d( "Paddy_Update.Download_Update()", "App Update Started" );
			// Each call creates a new getter, and the field keeps only the latest one.
			Download_Manager = new Paddy_Getter( Main_Context, this, Also_Install,true );
			Download_Manager.execute( Apk_Url );
		} else {
            Paddy_Utils.Log_d( "Paddy_Update.Download_Update()", "App Update NOT ONLINE" );
            if ( Use_Toast_Flag ) {
                Make_Some_Toast("App update failed. No internet connection available").show();
            }
		}

    }


    public boolean Is_FS_Ready() {
        Paddy_Utils.Log_d( "Paddy_Update()"+"Is_FS_Ready() ", Environment.getExternalStorageState()+ "  "+ Environment.MEDIA_MOUNTED );
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    public boolean Is_Online() {
        boolean Return_Online = false;

        if ( Have_Valid_Context_Flag ) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) Main_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no active network; the exception
                // from using it is swallowed below, leaving the result false.
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                Return_Online = netInfo.isConnectedOrConnecting();

            } catch (Exception e) { };
        }

        return Return_Online;
    }

    /**
     * The toast is returned without being shown, so the lint warning is suppressed and callers
     * must call show().
     */
    @SuppressLint( "ShowToast" )
    public Toast Make_Some_Toast( String Message_Str ) {
        return Toast.makeText( Main_Context, Message_Str, Toast.LENGTH_SHORT );
    }


}
