/*
 * Runs one background thread that, once it is started, loops forever: it sleeps 1001 ms, posts an
 * empty Runnable to a static Handler, then runs each Runnable registered by name in a concurrent
 * map, one after another on that background thread. Add_Thread and Remove_Thread change the map at
 * any time, and Start launches the thread on its first call only while counting every call.
 */
package info.cyvilia.mobile_kiosk;

import android.os.Handler;

import java.util.concurrent.ConcurrentHashMap;

public class Backend_Manager {
	public static Kiosk_Main_Activity that;
	
	private static ConcurrentHashMap<String,Runnable> Thread_Work =  new ConcurrentHashMap<String,Runnable>(); 
	private static int Start_Count = 0;
	
	private static Handler handler   = new Handler();
	
	private static final Runnable Empty_Runnable = new Runnable(){
		@Override
		public void run() {
		}		
	};
	
	private static Thread Base_Thread = new Thread(){

		@Override
		public void run() {
			try{
				while(true)
				{
					// Every pass waits first, so a task added just after a pass first runs about a
					// second later.
					sleep(1001);
					
					//Pulser that does nothing
					Backend_Manager.handler.post(Empty_Runnable);
					
					for(String Thread_Pointer : Thread_Work.keySet() )
					{
						// An exception from one task is logged, and the loop goes on with the next
						// key, so a failing task stops neither the other tasks nor the thread.
						try {
							Thread_Work.get(Thread_Pointer).run();
						}catch (Exception Ex){
							Paddy_Utils.Log_d(
									"Backend_Manager.Base_Thread()", 
									"Error Running " + Thread_Pointer + ": " + Ex.getMessage(),
									true
									);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//end run
		
	}; //end Base_Thread
	
	public static void Start(){
		Start_Count++;
		Paddy_Utils.Log_d(
			8,
			"Backend_Manager.Start()", 
			"Started " + Start_Count
		);
		// Only a thread in the NEW state may be started, so later calls just log the count.
		if (Base_Thread.getState() == Thread.State.NEW) Base_Thread.start();
	}
	
	public static boolean Remove_Thread(String Thread_Name){
		boolean Ret = false;
		if(Thread_Work.containsKey(Thread_Name))   
		{
			Thread_Work.remove(Thread_Name);
			Ret = true;
		}
		return Ret;
	}
	
	public static boolean Add_Thread(String Thread_Name,Runnable New_Thread)
	{
		boolean Ret = false;
		// A Runnable whose hashCode matches the stored one is not stored again and the call
		// returns false; in every other case the Runnable is stored or replaced and the call
		// returns true.
		if(Thread_Work.containsKey(Thread_Name) && New_Thread.hashCode() == Thread_Work.get(Thread_Name).hashCode())   
		{
			// same runnable already registered under this name
		}
		else
		{
			Thread_Work.put(Thread_Name,New_Thread);
			Ret = true;		
		}
		return Ret;
	}

}
