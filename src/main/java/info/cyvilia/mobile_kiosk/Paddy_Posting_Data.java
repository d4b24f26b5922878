/*
 * Holds a URL and either a list of form fields or a raw string body, posts it with the Apache HTTP
 * client on an AsyncTask thread, and reports the result through a Paddy_Callback. PostIt starts
 * the task with this object. The worker fills either Returned_Data and Post_Complete_Flag, or
 * Returned_Error and Post_Error_Flag. onPostExecute then calls Done on the UI thread, which picks
 * the callback. The user agent is "Mobile Kiosk" plus Kiosk_Main_Activity.CYVILIA_VERSION_NUM.
 */
package info.cyvilia.mobile_kiosk;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Paddy_Posting_Data {
    public String Posting_Url;
    public List<NameValuePair> Posting_List = new ArrayList<NameValuePair>(1);
    public String Returned_Data = "";
    public String Returned_Error = "";
    public Boolean Post_Complete_Flag = false;
    public Boolean Post_Error_Flag = false ;
    /**
     * When true, a StringEntity body built from Posting_String is sent instead of the form-encoded
     * Posting_List. Only the three-argument string constructor sets it true.
     */
    private Boolean Posting_String_Flag = false;
    private String Posting_String;
    public Paddy_Callback Callback;

    Paddy_Posting_Data() {
        Posting_Url = "";
        Posting_List = new ArrayList<NameValuePair>(1);
        Posting_String_Flag = false;

    }

    Paddy_Posting_Data(String Posting_Url) {
        this.Posting_Url = Posting_Url;
        Posting_List = new ArrayList<NameValuePair>(1);
        Posting_String_Flag = false;
    }
    /**
     * Posting_List keeps its field initializer here, an empty list.
     */
    Paddy_Posting_Data(String Posting_Url, String Posting_Data, Paddy_Callback Call_Back){
        this.Posting_Url = Posting_Url;
        Callback = Call_Back;
        Posting_String = Posting_Data;
        Posting_String_Flag = true;

    }
    /**
     * A null list is ignored and the empty default list stays, so an empty form is posted.
     */
    Paddy_Posting_Data(String Posting_Url, List<NameValuePair> Posting_List) {
        this.Posting_Url = Posting_Url;
        if (Posting_List != null){
            this.Posting_List = Posting_List;
        }
        Posting_String_Flag = false;
    }

    Paddy_Posting_Data(String Posting_Url, List<NameValuePair> Posting_List, Paddy_Callback Call_Back) {
        this.Posting_Url = Posting_Url;
        Callback = Call_Back;
        if (Posting_List != null){
            this.Posting_List = Posting_List;
        }
        Posting_String_Flag = false;
    }

    /**
     * Each call starts a new task; flags and returned fields from an earlier post are not reset.
     */
    public void PostIt() {
        new Paddy_Call_Home().execute(this);
    }

    /**
     * The error flag is checked first. Callback must be non-null when either flag is set; the one-
     * and two-argument constructors leave it null. When neither flag is set, nothing is called.
     */
    public void Done() {
        if (Post_Error_Flag){
            Callback.Error(Returned_Error);
        } else if (Post_Complete_Flag){
            Callback.Go(Returned_Data);
        }
    }

    private class Paddy_Call_Home extends AsyncTask<Paddy_Posting_Data, Void, Paddy_Posting_Data> {
        private HttpPost http_post;
        private HttpClient http_client;

        @Override
        protected Paddy_Posting_Data doInBackground(Paddy_Posting_Data... Data_To_Post) {

            try {
                http_client = new DefaultHttpClient();
                http_post = new HttpPost(Data_To_Post[0].Posting_Url);
                http_client.getParams().setParameter("http.useragent", "Mobile Kiosk " + Kiosk_Main_Activity.CYVILIA_VERSION_NUM);

                try {
                    // The flag and string are read from the enclosing object, while the URL and
                    // list come from the task argument. PostIt passes this, so both refer to the
                    // same object.
                    if (Posting_String_Flag){
                        http_post.setEntity(new StringEntity(Posting_String,"UTF-8"));
                    } else {
                        http_post.setEntity(new UrlEncodedFormEntity(Data_To_Post[0].Posting_List, "UTF-8"));
                    }
                    ResponseHandler<String> Resp_Handler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as a string and throws for status
                    // codes of 300 and above, which lands in the error branches.
                    Data_To_Post[0].Returned_Data = http_client.execute(http_post, Resp_Handler);
                    Data_To_Post[0].Post_Complete_Flag = true;
                    return Data_To_Post[0];
                } catch (ClientProtocolException e) {
                    Data_To_Post[0].Post_Error_Flag = true;
                    Data_To_Post[0].Returned_Error = e.toString();
                    return Data_To_Post[0];
                } catch (IOException e) {
                    Data_To_Post[0].Post_Error_Flag = true;
                    Data_To_Post[0].Returned_Error = e.toString();
                    return Data_To_Post[0];
                }
            } catch (Exception e) {
                Data_To_Post[0].Post_Error_Flag = true;
                Data_To_Post[0].Returned_Error = e.toString();
                return Data_To_Post[0];
            }
        }

        @Override
        protected void onPostExecute(Paddy_Posting_Data PPD_Done) {
            // Runs on the UI thread, so the callbacks can touch views.
            PPD_Done.Done();
        }

    }

}
