/*
 * Shows OK/Cancel alert dialogs on the activity held in the static that field, and tracks each
 * shown dialog in a static map keyed by its wrapper's hash code. Each MessageBox_Ret wrapper can
 * start a one-shot Timer that cancels its dialog after a delay, which defaults to 45000 ms. Clear
 * stops the timer, cancels a dialog that is still showing and marks the wrapper cleared.
 * MsgBox_Ret_Cleanup later drops cleared wrappers from the map; with clearAll it also clears and
 * drops every remaining one with a positive key.
 */
package info.cyvilia.mobile_kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import java.util.Timer;
import java.util.TimerTask;

public class Message_Box {

    /**
     * Must be set before any MessageBox call, because the builder is created on it and its
     * hashCode is logged.
     */
    public static Kiosk_Main_Activity that;
    /**
     * Registry of shown dialogs keyed by MessageBox_Ret.hashCode(); entries stay here until
     * MsgBox_Ret_Cleanup removes them.
     */
    public static SparseArray<MessageBox_Ret> MsgBox_Ret = new SparseArray<MessageBox_Ret>();

    public static MessageBox_Ret MessageBox(String msg){
        return MessageBox(msg,45000);
    }

    public static MessageBox_Ret MessageBox(String msg, int Delay_MS){
        // No click handler, no Cancel button and no cancel setup, so OK just closes the dialog.
        return MessageBox(msg, Delay_MS, null, false, null);
    }

    public static void MsgBox_Ret_Cleanup(){ MsgBox_Ret_Cleanup(false); }
    // clean out the MsgBox_Ret Array
    public static void MsgBox_Ret_Cleanup(Boolean clearAll){
        // walk backwards so removals do not shift entries still to be visited
        for(int Msg_Pointer = MsgBox_Ret.size() - 1; Msg_Pointer >= 0; Msg_Pointer--) {
            int Msg_Key = MsgBox_Ret.keyAt(Msg_Pointer);
            Paddy_Utils.Log_d(8, "MsgBox_Ret_Cleanup()","Msg_Pointer = " + Msg_Pointer + ": Msg_Key = " + Msg_Key+"  MsgBox_Ret.size() = "+MsgBox_Ret.size());
            // Keys of zero or below are skipped and stay in the map.
            if(Msg_Key > 0) {
                if(MsgBox_Ret.get(Msg_Key) == null ){
                    Paddy_Utils.Log_d(8,"MsgBox_Ret_Cleanup()"," NULL RETURN "+Msg_Key );
                    MsgBox_Ret.delete(Msg_Key);
                } else {
                    // Wrappers already cleared, by their timer or by a direct Clear call, are
                    // dropped. Uncleared ones stay unless clearAll is true.
                    if (MsgBox_Ret.get(Msg_Key).Cleared_Flag) {
                        MsgBox_Ret.remove(Msg_Key);
                    } else {
                        if (clearAll) {
                            // Clear runs before removal so the timer stops and the dialog closes,
                            // rather than staying on screen after its entry is gone.
                            MsgBox_Ret.get(Msg_Key).Clear();
                            MsgBox_Ret.remove(Msg_Key);
                        }
                    }
                }
            }
        }
    }

    public static MessageBox_Ret MessageBox(String msg, int Delay_MS, DialogInterface.OnClickListener Ok_Clicked, Boolean Show_Cancel, MessageBox_Setup Cancel_Setup) {
        Paddy_Utils.Log_d(8, "MessageBox()", "MessageBox: " + msg + " " + that.hashCode());
        AlertDialog.Builder builder = new AlertDialog.Builder(that);
        MessageBox_Ret d = null;
        builder.setMessage(msg);
        builder.setPositiveButton("OK", Ok_Clicked);
        // With Show_Cancel but no Cancel_Setup, the Cancel button only dismisses the dialog.
        if (Show_Cancel) {
            if (Cancel_Setup != null) {
                builder.setNegativeButton("Cancel", Cancel_Setup.Cancel_Clicked());
            } else {
                builder.setNegativeButton("Cancel", null);
            }
        }
        // The cancel listener is set whenever Cancel_Setup is given, even when Show_Cancel is
        // false. A back press, or the cancel() done by a timed Clear, still reaches it.
        if (Cancel_Setup != null) {
            builder.setOnCancelListener(Cancel_Setup.Cancel_Listener());
        }
        // If show() or registration throws, the error is logged and null is returned, so callers
        // must allow for a null result.
        try {
            d = new MessageBox_Ret(builder.show(), Delay_MS);
            Message_Box.MsgBox_Ret.put(d.hashCode(), d);
        } catch(Exception e) {
            Paddy_Utils.Log_d("MessageBox()", "Exception : " + e.toString(), true);
        }
        return d;
    }

    public static class MessageBox_Ret{
        private AlertDialog _Alert_Dialog;
        private int _Delay_MS = 0;
        private Timer MBR_Timer;
        boolean Cleared_Flag = false;


        MessageBox_Ret(AlertDialog Alert_Dialog_IN){
            this(Alert_Dialog_IN, -1);
        }

        MessageBox_Ret(AlertDialog Alert_Dialog_IN, int Delay_MS){
            _Alert_Dialog = Alert_Dialog_IN;
            // Zero or negative delays disable auto-close. For example, the one-argument
            // constructor passes -1, which leaves _Delay_MS at 0 and creates no timer.
            if (Delay_MS > 0){
                _Delay_MS = Delay_MS;
            } else {
                _Delay_MS = 0;
            }
            if (_Delay_MS != 0) {
                MBR_Timer = new Timer();
                // The task runs on the Timer's own thread, not the UI thread, and calls Clear from
                // there.
                MBR_Timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Clear();
                    }
                }, _Delay_MS);
            }
        }

        public void Clear(){
            try {
                if (MBR_Timer != null) {
                    MBR_Timer.cancel();
                    MBR_Timer = null;
                }
                if (_Alert_Dialog != null) {
                    Paddy_Utils.Log_d(8, "MessageBox_Ret.Clear()","_Alert_Dialog.isShowing = "+_Alert_Dialog.isShowing());
                    // Only a dialog that is showing gets cancelled, so repeated Clear calls do not
                    // cancel it twice.
                    if(_Alert_Dialog.isShowing()) {
                        _Alert_Dialog.cancel();
                    }
                }
                // Set even when nothing was showing, which lets MsgBox_Ret_Cleanup drop the entry.
                Cleared_Flag = true;
            } catch (Exception e){
                Paddy_Utils.Log_d("MessageBox_Ret.Clear()", "Exception: " + e.toString(), true);
            }
        }
    }
}
