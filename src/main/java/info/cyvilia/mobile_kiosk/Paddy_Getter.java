/*
 * Downloads a file from a URL on an AsyncTask worker thread into Mobile_Kiosk.apk at the root of
 * external storage, then can launch the system package installer on it. onPreExecute shows a
 * horizontal, non-cancelable progress dialog when progress is enabled. doInBackground copies the
 * stream in 1 KB chunks and publishes percentages as it goes. onPostExecute, on the UI thread,
 * closes the dialog and shows a toast through the Paddy_Update object, then calls Install_Update
 * when the result is not "Error". Only the first URL argument is used.
 */
package info.cyvilia.mobile_kiosk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Paddy_Getter extends AsyncTask<String, Integer, String> {
    final String TAG = "Paddy";

    private ProgressDialog progressDialog;
    private Context Main_Context;
    /**
     * Both install and progress default to true through the shorter constructors.
     */
    private boolean Install_After_Download_Flag = true;
    private boolean Downloaded_Flag = false;
    private boolean Show_Progress_Flag = false;
    private Paddy_Update That;

    public Paddy_Getter(Context context, Paddy_Update this_that) {
        this(context, this_that, true);
    }

    public Paddy_Getter(Context context, Paddy_Update this_that, boolean installAfterDownload) {
        this(context, this_that, installAfterDownload, true);
    }

    public Paddy_Getter(Context context, Paddy_Update this_that, boolean Install_After_Download, boolean Show_Progress) {
        Main_Context = context;
        Install_After_Download_Flag = Install_After_Download;
        Show_Progress_Flag = Show_Progress;
        That = this_that;
        if (Main_Context == null) {
            Paddy_Utils.Log_d("Paddy_Getter", "Main_Context IS NULL");
        }
    }

    private boolean Is_Online() {
        boolean Return_Online = false;
        try {
            ConnectivityManager Conn_man = (ConnectivityManager) Main_Context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception here, including a null active network when nothing is connected,
            // leaves the result false, so the download is skipped and "Error" is returned.
            Return_Online = Conn_man.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return Return_Online;
    }

    @Override
    protected String doInBackground(String... String_Url) {
        if (Is_Online()) {
            InputStream Input_Stream = null;
            OutputStream Output_Stream = null;
            try {
                URL url = new URL(String_Url[0]);
                URLConnection connection = url.openConnection();
                // connect() runs first so the content length is available. The data itself is read
                // from a second stream opened by url.openStream().
                connection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int File_Length = connection.getContentLength();

                // download the file
                Input_Stream = new BufferedInputStream(url.openStream());
                Output_Stream = new FileOutputStream(Environment.getExternalStorageDirectory()
                        .getPath() + "/Mobile_Kiosk.apk");

                // The 1024-byte buffer sets the chunk size. A read may return fewer bytes, and
                // only Byte_Count bytes are written.
                byte[] Data_In = new byte[1024];
                long Total_Size = 0;
                int Byte_Count;

                while ((Byte_Count = Input_Stream.read(Data_In)) != -1) {
                    Total_Size += Byte_Count;
                    // publishing the progress (only when the length is known)
                    if (File_Length > 0) {
                        // The percentage is computed in long before the int cast. For example,
                        // 3072 bytes of a 4096-byte file gives 307200 / 4096 = 75. With an unknown
                        // length of -1, no progress is published.
                        publishProgress((int) (Total_Size * 100 / File_Length));
                    }
                    Output_Stream.write(Data_In, 0, Byte_Count);
                }

                Output_Stream.flush();
                // Streams are closed here on success and again in finally, where a second close
                // does no harm and its IOException is ignored.
                Output_Stream.close();
                Input_Stream.close();
            } catch (IOException e) {
                Log.e(TAG, "There was an IOException when downloading the update file"
                        + e.toString());
                // Returning from the catch still runs finally, so streams opened before the
                // failure get closed.
                return "Error";
            } finally {
                try {
                    if (Output_Stream != null) Output_Stream.close();
                    if (Input_Stream != null) Input_Stream.close();
                } catch (IOException e) {
                }
            }
            // Reached only after the copy loop ends without an IOException; other exception types
            // propagate out of doInBackground.
            return "Finished";
        }

        return "Error";

    }

    @Override
    protected void onProgressUpdate(Integer... changed) {
        // progressDialog is only created when Show_Progress_Flag is true, so the same flag guards
        // every use of it.
        if (Show_Progress_Flag) {
            progressDialog.setProgress(changed[0]);
        }
    }

    @Override
    protected void onPreExecute() {

        Paddy_Utils.Log_d("Paddy_Getter()", " onPreExecute");

        if (Main_Context == null) {
            Paddy_Utils.Log_d("Paddy_Getter.onPreExecute()", " Main_Context IS NULL");
        }
        try {
            if (Show_Progress_Flag) {
                progressDialog = new ProgressDialog(Main_Context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Downloading ...");
                progressDialog.setCancelable(false);
                progressDialog.show();

            }
        } catch (Exception e) {
            Paddy_Utils.Log_d("Paddy_Getter().onPreExecute()", "Exception: " + e.toString(), true);
        }

    }

    @Override
    protected void onPostExecute(String result) {
        Paddy_Utils.Log_d("Paddy_Getter() onPostExecute() ", result);
        if (Show_Progress_Flag) {
            progressDialog.dismiss();
        }
        // Any result other than the exact string "Error" counts as success.
        if (result.equals("Error")) {
            That.Make_Some_Toast("Error Downloading Update").show();
        } else {
            That.Make_Some_Toast("Downloaded Update").show();
            // Install_Update checks this flag, so installing happens only after a successful
            // download.
            Downloaded_Flag = true;
            if (Install_After_Download_Flag) {
                Install_Update();
            }
        }

    }

    private void Install_Update() {
        Paddy_Utils.Log_d("Paddy_Getter.Install_Update()", "Downloaded_Flag = " + Downloaded_Flag);
        if (Downloaded_Flag) {
            // Must match the path that doInBackground writes to.
            String filepath = Environment.getExternalStorageDirectory().getPath()
                    + "/Mobile_Kiosk.apk";
            Uri fileLoc = Uri.fromFile(new File(filepath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the install screen start from a non-activity context such as the
            // application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The package-archive MIME type routes the view intent to the system installer.
            intent.setDataAndType(fileLoc, "application/vnd.android.package-archive");
            Main_Context.startActivity(intent);
        }
    }

}
