/*
 * Runs a Paddy_Timer_Go action once or repeatedly on the activity's UI thread. It is driven by a
 * java.util.Timer whose tasks only post Paddy_Timer_Timer_Tick through runOnUiThread. The tick
 * skips the action while paused or while a previous run is still marked active, and logs any
 * exception with the tag. The constructor schedules the first run; Paused toggles skipping,
 * StartAgain adds a one-shot run on the same Timer, and All_Done cancels the Timer.
 */
package info.cyvilia.mobile_kiosk;

import java.util.Timer;
import java.util.TimerTask;

public class Paddy_Timer {
    private Kiosk_Main_Activity Main_Activity;
    private Object _Tag;
    int PT_Delay_MS;
    int PT_Interval_MS;
    boolean Currently_Running = false;
    boolean Timer_Paused = false;
    public int Starting_Hash;
    Timer Paddy_Timer_Timer;

    public Paddy_Timer_Go PT_GO_Todo;

    /**
     * Currently_Running is reset on both the normal and the exception path, so one failing run
     * does not block later ticks.
     */
    private Runnable Paddy_Timer_Timer_Tick = new Runnable() {
        @Override public void run() {
            if (!Timer_Paused) {
                try {
                    if (!Currently_Running) {
                        Currently_Running = true;
                        PT_GO_Todo.Go();
                        Currently_Running = false;
                    }
                } catch (Exception e) {
                    Currently_Running = false;
                    String Object_Label = "<unknown>";
                    if (_Tag != null) {
                        Object_Label = " " + _Tag.toString();
                    }

                    Paddy_Utils.Log_d("Paddy_Timer_Timer_Tick()", Object_Label + "  " + e.toString(), true);
                }
            }
        }
    };

    Paddy_Timer(Kiosk_Main_Activity Calling_Activity, String Tag_Name, Paddy_Timer_Go PT_Go, int delay_ms) {
        this(Calling_Activity, Tag_Name, PT_Go, delay_ms, 0);
        this._Tag = Tag_Name;
    }

    Paddy_Timer(Kiosk_Main_Activity Calling_Activity, Paddy_Timer_Go PT_Go, int delay_ms) {
        this(Calling_Activity, null, PT_Go, delay_ms, 0);
    }

    Paddy_Timer(Kiosk_Main_Activity Calling_Activity, Paddy_Timer_Go PT_Go, int delay_ms, int interval_ms) {
        this(Calling_Activity, null, PT_Go, delay_ms, interval_ms);
    }

    Paddy_Timer(Kiosk_Main_Activity Calling_Activity, String Tag_Name, Paddy_Timer_Go PT_Go, int delay_ms, int interval_ms) {
        Main_Activity = Calling_Activity;
        if (Tag_Name != null) {
            this._Tag = Tag_Name;
        }
        PT_GO_Todo = PT_Go;
        PT_Delay_MS = delay_ms;
        PT_Interval_MS = interval_ms;
        // Negative values are clamped to 0, so the delay checks below always hold and the interval
        // alone picks the schedule.
        if (PT_Delay_MS < 0){ PT_Delay_MS = 0;}
        if (PT_Interval_MS < 0){ PT_Interval_MS = 0;}

        // An interval above 0 gives a repeating fixed-delay schedule. For example, delay 1000 and
        // interval 5000 first run about 1 s after construction, then about every 5 s.
        if(PT_Delay_MS >= 0 && PT_Interval_MS > 0 ) {
            Paddy_Timer_Timer = new Timer();
            Paddy_Timer_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PT_TimerMethod();
                }
            }, PT_Delay_MS, PT_Interval_MS);
        }
        // An interval of 0 gives a single run after the delay.
        if(PT_Delay_MS >= 0 && PT_Interval_MS == 0 ) {
            Paddy_Timer_Timer = new Timer();
            Paddy_Timer_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PT_TimerMethod();
                }
            }, PT_Delay_MS);
        }

    }

    public void Set_Tag(Object New_Tag) {
        this._Tag = New_Tag;
    }

    public Object Get_Tag(){
        return _Tag;
    }


    /**
     * Ticks still fire while paused but skip the action; skipped ticks are not queued.
     */
    public void Paused(boolean Paused_Flag) {
        this.Timer_Paused = Paused_Flag;
    }

    public void All_Done(){
        Paddy_Timer_Timer.cancel();
    }


    /**
     * Clears the pause and adds one extra run after Delay_MS.
     */
    public void StartAgain(int Delay_MS) {
        Timer_Paused = false;
        Paddy_Timer_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PT_TimerMethod();
            }
        },Delay_MS);
    }

    public void StartAgain(){
        StartAgain(PT_Delay_MS);
    }

    private void PT_TimerMethod() {
        Main_Activity.runOnUiThread(Paddy_Timer_Timer_Tick);
    }
}
