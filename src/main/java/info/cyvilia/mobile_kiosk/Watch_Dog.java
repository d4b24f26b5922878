/*
 * Keeps numbered watchdog timers that call a Watch_Dog_Interface when they are not reset in time.
 * WD_Init_Check creates one shared Paddy_Timer whose callback passes the current wall-clock millis
 * to Check_WD on every registered dog. The static Reset, Cancel and WD_New methods look up a dog
 * by number in a shared static map. A dog fires once its deadline passes or when the clock moves
 * backwards; it then either reschedules itself or stays off until the next Reset.
 */
package info.cyvilia.mobile_kiosk;

import android.text.format.Time;

import java.util.concurrent.ConcurrentHashMap;

public class Watch_Dog {

	/**
	 * Its hashCode identifies which activity owns the running base timer.
	 */
	private static Kiosk_Main_Activity Base_Activity;
	private static Paddy_Timer Paddy_Base_Timer;
	
	/**
	 * Keyed by dog number, and shared by the static methods and the base timer callback.
	 */
	private static ConcurrentHashMap<Integer, Watch_Dog> Watch_Dog_List = new ConcurrentHashMap<Integer, Watch_Dog>();
	
	/**
	 * A single Time object, reused by every static call and by the timer callback to read the
	 * current millis.
	 */
	private static Time Watch_Dog_Time = new Time();
	
	public interface Watch_Dog_Interface {
		void Go(Object Go_Object);
	}
	
	private Watch_Dog_Interface Watch_Dog_Go = null;
	private boolean Watch_Dog_Active = false;
	/**
	 * Long.MAX_VALUE means the dog is never due before its first Reset; -1 after a one-shot firing
	 * fails the > 0 test in Check_WD.
	 */
	private long Watch_Dog_Next = Long.MAX_VALUE;
	private Object WD_Go_Object = null;
	private long  WD_Reset_Time_Amt = 10000L;
	/**
	 * If a later check brings a smaller time, the clock has gone backwards and the dog fires.
	 */
	private long WD_Last_Check_Time = -1L;
	private boolean WD_Auto_Reset_Flag = false; 

	/***************************************************************************************************
	 * 
	 * 
	 * Static functions
	 * 
	 */	
	
	 /* Reset()
	  * 
	  */
	 
	public static void Reset(int Dog_Number) {
		// A number with no registered dog is ignored.
		if (Watch_Dog_List.containsKey(Dog_Number)) {
			Watch_Dog_Time.setToNow();
			Watch_Dog_List.get(Dog_Number).Reset(Watch_Dog_Time.toMillis(false));			
		}
	}


	 /* Reset() - w/ new reset time
	  * 
	  */	
	
	
	public static void Reset(int Dog_Number, long New_Reset_Time_Amt) {
		if (Watch_Dog_List.containsKey(Dog_Number)) {
			Watch_Dog_Time.setToNow();
			// The new amount applies only if Set_Reset_Time accepts it; the reset then uses
			// whichever amount is in place.
			Watch_Dog_List.get(Dog_Number).Set_Reset_Time(New_Reset_Time_Amt);
			Watch_Dog_List.get(Dog_Number).Reset(Watch_Dog_Time.toMillis(false));			
		}
	}
	
	
	public static void Cancel(int Dog_Number) {
		if (Watch_Dog_List.containsKey(Dog_Number)) {
			Watch_Dog_List.get(Dog_Number).Cancel();	
		}	
	}	

	
	/**
	 * Updates an existing dog in place or creates a new one, and in both cases arms it starting
	 * from now.
	 */
	public static void WD_New( int Dog_Number, Watch_Dog_Interface Run_It, Object Watch_Dog_Go_Object,
			 Long Reset_Time, boolean Auto_Reset_Flag) {
		
		if (Watch_Dog_List.containsKey(Dog_Number)) {
			Watch_Dog_List.get(Dog_Number).Set_Auto_Reset_Flag(Auto_Reset_Flag);
			Watch_Dog_List.get(Dog_Number).Set_Reset_Time(Reset_Time);
			Watch_Dog_List.get(Dog_Number).Set_Go_Object(Watch_Dog_Go_Object);
			Watch_Dog_List.get(Dog_Number).Set_Watch_Dog_Interface(Run_It);			
		} else {
			new Watch_Dog(Dog_Number, Run_It, Watch_Dog_Go_Object, Reset_Time, Auto_Reset_Flag);
		}
		Watch_Dog_Time.setToNow();
		Watch_Dog_List.get(Dog_Number).Reset(Watch_Dog_Time.toMillis(false));		
	}
	
	
	
	/***************************************************************************************************
	 * 
	 * 
	 * Timer for Main Watch Dog, init
	 * 
	 */	
	
	
	public static void WD_Init_Check(Kiosk_Main_Activity Main_Activity) {
		
		Paddy_Timer_Go Base_Return;
		boolean Start_Base_Timer;
		
		Base_Activity = Main_Activity;
		
		if (Paddy_Base_Timer == null) {
			Start_Base_Timer = true;
		} else if (Paddy_Base_Timer.Starting_Hash != Base_Activity.hashCode()) {
			Paddy_Base_Timer.All_Done();
			Paddy_Base_Timer = null;
			Start_Base_Timer = true;
		} else {
			Start_Base_Timer = false;
			Paddy_Base_Timer.StartAgain(Paddy_Base_Timer.PT_Interval_MS);
		}
		
		if (Start_Base_Timer) {	
			Base_Return = new Paddy_Timer_Go() {
	
				@Override
				public void Go() {
					// Each tick reads the time again for each dog.
					for (int WD_Num : Watch_Dog_List.keySet()) {
						Watch_Dog_Time.setToNow();						
						Watch_Dog_List.get(WD_Num).Check_WD(Watch_Dog_Time.toMillis(false));
					}
				}
			};
			Paddy_Base_Timer = new Paddy_Timer(Base_Activity, Base_Return, 500, 1000);
			Paddy_Base_Timer.Set_Tag("Paddy_Base_Timer");
			Paddy_Base_Timer.Starting_Hash = Base_Activity.hashCode();	
		}
	}
	
	
	/***************************************************************************************************
	 * 
	 * 
	 * Details of a single Watch_Dog
	 * 
	 * 
	 * 
	 * ------------------------------------------------------------------------------------------------
	 * 
	 * Constructors
	 * 
	 */
	
	public Watch_Dog( int Dog_Number, Watch_Dog_Interface Run_It, Object Watch_Dog_Go_Object,
					 Long Reset_Time, Boolean Auto_Reset_Flag) {
		
		this(Dog_Number, Run_It, Watch_Dog_Go_Object);
		WD_Auto_Reset_Flag = Auto_Reset_Flag;
		// Set directly here, without the range check that Set_Reset_Time applies.
		WD_Reset_Time_Amt = Reset_Time;		
	}	
	
	
	public Watch_Dog( int Dog_Number, Watch_Dog_Interface Run_It, Object Watch_Dog_Go_Object) {
		
		this(Dog_Number, Run_It);
		WD_Go_Object = Watch_Dog_Go_Object;
	}
	
	
	public Watch_Dog(int Dog_Number, Watch_Dog_Interface Run_It) {
		Watch_Dog_Go = Run_It;		
		// Registering replaces any dog already stored under the same number.
		Watch_Dog_List.put(Dog_Number, this);
	}
	
	
	/***************************************************************************************************
	 * 
	 * 
	 * Watch Dog functions
	 * 
	 */	
	
	
	public void Reset(long Current_Time_Mills) {
		WD_Last_Check_Time = Current_Time_Mills;
		// For example, an amount of 10000 at now 50000 makes the dog due at 60000.
		Watch_Dog_Next = WD_Reset_Time_Amt + Current_Time_Mills;
		Watch_Dog_Active = true;
	}	

	
	public void Cancel() {
		Watch_Dog_Active = false;
	}	
	

	public void Check_WD(long Current_Time_Long) {
		
		// Fires when the deadline is reached or when the time has gone backwards since the last
		// check, for example a last check at 60000 and now at 30000.
		if (Watch_Dog_Active && (Watch_Dog_Next > 0) && ( (Current_Time_Long >= Watch_Dog_Next) ||  (WD_Last_Check_Time > Current_Time_Long) ) ) {
			if (Watch_Dog_Go != null) Watch_Dog_Go.Go(WD_Go_Object);
			if (WD_Auto_Reset_Flag) {
				Watch_Dog_Next = WD_Reset_Time_Amt + Current_Time_Long;
			} else {
				// -1 turns the dog off; only a call to Reset arms it again.
				Watch_Dog_Next = -1;
			}
		}
 		// Recorded on every call, even when the dog is inactive, so that backward clock jumps are
 		// measured from the latest check.
 		WD_Last_Check_Time = Current_Time_Long;

	}
	
	
	public boolean Get_Auto_Reset_Flag() {
		return WD_Auto_Reset_Flag;
	}
	
	
	public void Set_Auto_Reset_Flag(boolean Auto_Reset_Flag) {
		WD_Auto_Reset_Flag = Auto_Reset_Flag;
	}
	
	
	public long Get_Reset_Time() {
		return WD_Reset_Time_Amt;
	}
	
	
	public boolean Set_Reset_Time(long Reset_Time_Amt) {
		boolean Good_Flag = false;
		// Accepts -1 and every larger value, and rejects anything smaller without changing the
		// current amount.
		if (Reset_Time_Amt > -2) {
			WD_Reset_Time_Amt = Reset_Time_Amt;
			Good_Flag = true;
		}
		return Good_Flag;		
	}

	
	public void Set_Go_Object(Object Watch_Dog_Go_Object) {
		WD_Go_Object = Watch_Dog_Go_Object;
	}
	
	
	public void Set_Watch_Dog_Interface(Watch_Dog_Interface Run_Watch_Dog_Interface) {
		Watch_Dog_Go = Run_Watch_Dog_Interface;
	}	
		
	
	
}
