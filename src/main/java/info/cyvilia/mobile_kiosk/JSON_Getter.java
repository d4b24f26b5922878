/*
 * Fetches a URL through Paddy_Posting_Data, optionally posting name/value pairs, and parses the
 * reply as a JSON object. Results live in public fields: JSON_raw and JSON_Object hold the reply,
 * and Done_Flag and Error_Flag tell a caller that polls whether the request finished and whether
 * it failed. When Get_Data receives a callback, that callback gets Go or Error once the reply is
 * handled. The overload without a callback clears any earlier one. Each new request resets the
 * fields, discarding the previous result.
 */
package info.cyvilia.mobile_kiosk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Getter  {
    public JSONObject JSON_Object = null;
    public String JSON_raw = "";
    public String Last_Error_Msg = "";
    public List<String> Error_Log = new ArrayList<>();
    public String JSON_Url = "";
    public boolean Done_Flag = false;
    public boolean Error_Flag = false;
    private Paddy_Callback _Loader_Callback = null;

    /**
     * Forwards the outcome to the caller's callback if there is one; without a callback the flags
     * and fields are the only signal.
     */
    private void Done(boolean Error_flag,String Return_Message)
    {
        if (_Loader_Callback != null)
        {
            if (Error_flag) _Loader_Callback.Error(Return_Message);
            else _Loader_Callback.Go(Return_Message);
        }
    }
    public void Get_Data(final String Load_Kiosk_Url,final List<NameValuePair> Posting_List,Paddy_Callback Loader_Callback)
    {
        _Loader_Callback = Loader_Callback;
        Run_Get_Data(Load_Kiosk_Url,Posting_List);
    }
    public void Get_Data(final String Load_Kiosk_Url,Paddy_Callback Loader_Callback)
    {
        _Loader_Callback = Loader_Callback;
        Run_Get_Data(Load_Kiosk_Url,new ArrayList<NameValuePair>());
    }
    public void Get_Data(final String Load_Kiosk_Url)
    {
        _Loader_Callback = null;
        Run_Get_Data(Load_Kiosk_Url,new ArrayList<NameValuePair>());
    }
    /**
     * Clears the previous call's results before posting, so Done_Flag stays false until one of the
     * callbacks below runs.
     */
    private void Run_Get_Data(final String Load_Kiosk_Url,final List<NameValuePair> Posting_List)
    {
        Last_Error_Msg = "";
        Error_Log.clear();
        Done_Flag = false;
        Error_Flag = false;
        JSON_raw = "";
        JSON_Url = Load_Kiosk_Url;
        // The callback is attached before PostIt is called, so no reply can arrive without a
        // handler.
        Paddy_Posting_Data PPD = new Paddy_Posting_Data(Load_Kiosk_Url,Posting_List);
        PPD.Callback = new Paddy_Callback() {
            public void Go(final String Returned_Data) {
                JSON_raw = Returned_Data;
                // Only the first 100 characters of a long reply are logged.
                if (Returned_Data.length() > 100)
                    Paddy_Utils.Log_d(524288, "Run_Get_Data.Go()", "Returned_Data = " + Returned_Data.substring(0, 100));
                else
                    Paddy_Utils.Log_d(524288, "Run_Get_Data.Go()", "Returned_Data = " + Returned_Data);
                JSON_Object = null;
                try {
                    JSON_Object = new JSONObject(Returned_Data);
                }
                catch (JSONException e) {
                    Last_Error_Msg = e.getMessage();
                    Paddy_Utils.Log_d(524288, "Run_Get_Data.Go()", Last_Error_Msg, true);
                    Error_Log.add(Last_Error_Msg);
                    Error_Flag = true;
                    Done_Flag = true;
                    Done(true,Last_Error_Msg);
                    return;
                }
                //  Looks like we got at least some JSON. Check it out!
                if (JSON_Object == null) {
                    Last_Error_Msg = "JSON_Object IS NULL";
                    Paddy_Utils.Log_d(524288, "Run_Get_Data.Go()", Last_Error_Msg, true);
                    Error_Log.add(Last_Error_Msg);
                    Error_Flag = true;
                    Done_Flag = true;
                    Done(true,Last_Error_Msg);
                }
                else {
                    // Error_Flag was reset at the start and the failure paths in Go return before
                    // this point, so unless Error has already run, the caller's Go receives an
                    // empty message.
                    Done_Flag = true;
                    Done(Error_Flag,"");
                }
            }
            // Handles a failure reported by Paddy_Posting_Data; JSON_Object keeps whatever it held
            // before, because only Go resets it.
            public void Error(final String Returned_Error) {
                Last_Error_Msg = Returned_Error;
                Paddy_Utils.Log_d(524288, "Run_Get_Data.Error()", Returned_Error);
                Error_Log.add(Last_Error_Msg);
                Error_Flag = true;
                Done_Flag = true;
                Done(true,Last_Error_Msg);
            }
        };
        PPD.PostIt();
    }
}
