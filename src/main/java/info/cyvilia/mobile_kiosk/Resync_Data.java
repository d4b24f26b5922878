/*
 * Re-sends rows of Kiosk_Submissions whose bit 0 of processing_bits is clear to a remote endpoint,
 * and marks them synced once the server echoes each one back. A single static Paddy_Timer runs
 * Resync_Checker, which calls Check_Records when the device is online and no pass is already
 * running. Check_Records first applies replies saved by Resync_Callback on the previous pass, via
 * Process_Returned. Only on the home page and after 35 seconds of inactivity does it then load
 * unsynced rows into Working_Records and post up to 10 of them. The static `that` must be set
 * before construction, because the timer, the database and the gates all read it.
 */
package info.cyvilia.mobile_kiosk;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Resync_Data{

	/**
	 * Read by the timer, every Data_Manager and the page and idle checks, so it must be assigned
	 * before the first constructor call.
	 */
	public static Kiosk_Main_Activity that;
	
	/**
	 * Incremented by the constructor and decremented by finalize; it decides which instance starts
	 * and which stops the one static timer.
	 */
	private static int RD_Instance_Count = 0;
	private static Paddy_Timer Resync_Timer;
	/**
	 * Check_Time() value in seconds taken when the current pass began, used to spot a pass whose
	 * flag was never cleared.
	 */
	private static int Last_Check_Time = 0;
	/**
	 * Held in a field so Resync_Callback can read the JSON_Object of the request that triggered
	 * it.
	 */
	private JSON_Getter JSON_Syncer;
	
	/**
	 * Keyed by each row's "id" column and kept across passes, so Try_Count and CRC_Check build up
	 * between timer ticks.
	 */
	public ConcurrentHashMap<Integer,Sync_Record> Working_Records = new ConcurrentHashMap<Integer,Sync_Record>();
	/**
	 * Filled by Resync_Callback and only consumed on the next pass by Process_Returned.
	 */
	public ConcurrentHashMap<Integer,String> Returned_Records = new ConcurrentHashMap<Integer,String>();
	public ArrayList<NameValuePair> Sync_Posting_Data = new ArrayList<NameValuePair>();
	
	private int Check_Loops = 0;
	
	// Counts loaded records whose "synced" bit (bit 0 of processing_bits) is not set.
	public int UnSynced_Count(){
		int return_count = 0;
		if(Working_Records.size() > 0){
			for(Integer WR_Id : Working_Records.keySet()){
				if((((Integer) Working_Records.get(WR_Id).Record_Data.get("processing_bits")) & 1) == 0){
					++return_count;
				}
			}
		}
		return return_count;
	}
	
	Resync_Data(){
		RD_Instance_Count++;
		// Only the first instance starts the shared resync timer.
		if(RD_Instance_Count <= 1){
			try{
				// Stops a timer left over from an earlier first instance before a new one replaces
				// it.
				if(Resync_Timer != null){
					Resync_Timer.All_Done();
				}
			} catch(Exception e){
			
			}
			Resync_Timer = new Paddy_Timer(that,Resync_Checker,3000,30000);
			Resync_Timer.Set_Tag("Resync_Timer");
		}
	}
	
	protected void finalize() throws Throwable{
		// The shared timer is stopped only when no other instance is alive.
		RD_Instance_Count--;
		
		try{
			if(Resync_Timer != null && RD_Instance_Count <= 0){
				Resync_Timer.All_Done();
			}
		} catch(Exception e){
		
		}
		super.finalize();
	}
	
	class Sync_Record{
		public ConcurrentHashMap<String, Object> Record_Data = new ConcurrentHashMap<String, Object>();
		
		private int Record_ID = -1;
		public String CRC_Check = "";
		public int Try_Count = 0;
		
		Sync_Record(Cursor Init_Rs){
			Load_From_Cursor(Init_Rs);
		}
		
		public int GetID(){
			return Record_ID;
		}
		
		// Returns false once the record has been tried too many times.
		public boolean Bump_Try_Count(){
			// Example: the tenth call makes Try_Count 10 and returns false, so a record is posted
			// at most nine times before Check_Records drops it; the row stays unsynced and is
			// reloaded later with a fresh count.
			Try_Count++; 
			return (Try_Count < 10);
		}
		
		/**
		 * Each field posts as key_id, so column "name" of record 42 becomes "name_42"; Hash_Code
		 * is held back and only its CRC with kiosk_guid is sent, as check_42.
		 */
		public void Generate_Post_Data(List<NameValuePair> Posting_Data){
			for(String Key : Record_Data.keySet()){
				if(!Key.equals("Return_Message") && !Key.equals("Hash_Code")){
					Posting_Data.add(new BasicNameValuePair(Key + "_" + Record_ID ,Record_Data.get(Key).toString()));
				}
			}
			
			
			if(Record_Data.containsKey("Hash_Code") && Record_Data.containsKey("kiosk_guid")){
				String CRC = Kiosk_Submitter.To_CRC_Hex(Record_Data.get("Hash_Code") + "_" + Record_Data.get("kiosk_guid"));
				Posting_Data.add(new BasicNameValuePair("check_" + Record_ID ,CRC));
				CRC_Check = CRC;
				Paddy_Utils.Log_d(2097152,"Generate_Post_Data()","CRC = " + CRC);
			}
		}
		
		/**
		 * Query-string form of the same fields with no check value; every pair, including the
		 * last, ends in '&'.
		 */
		public String Generate_Post_Data(){
			String GP_Data = "";
			for(String Key : Record_Data.keySet()){
				if(!Key.equals("Return_Message") && !Key.equals("Hash_Code")){
					GP_Data += Key + "_" + Record_ID + "=" + Record_Data.get(Key).toString() + "&";
				}
			}
			
			return GP_Data ;
		}
		
		public boolean Load_From_Cursor(Cursor DB_Rs){
			int Stage_ID = 0;
			try{
				
				// Clearing first keeps columns from an earlier load out of a reload.
				Record_Data.clear();
				
				Stage_ID = 10;
				for(int Col_ID = 0; Col_ID < DB_Rs.getColumnCount(); Col_ID++){
					Paddy_Utils.Log_d(2097152,"Load_From_Cursor()","Name: " + DB_Rs.getColumnName(Col_ID) + " Type = " + DB_Rs.getType(Col_ID) + " " + DB_Rs.getString(Col_ID));
					switch(DB_Rs.getType(Col_ID)){
					    case Cursor.FIELD_TYPE_INTEGER:
					        Record_Data.put(DB_Rs.getColumnName(Col_ID), DB_Rs.getInt(Col_ID));
					        // Record_ID comes only from an integer-typed "id" column; otherwise it
					        // stays -1.
					        if(DB_Rs.getColumnName(Col_ID).equals("id")){
					        	Record_ID = DB_Rs.getInt(Col_ID);
					        }
					        break;
					    case Cursor.FIELD_TYPE_FLOAT:
					        Record_Data.put(DB_Rs.getColumnName(Col_ID), DB_Rs.getFloat(Col_ID));
					        break;
					    case Cursor.FIELD_TYPE_STRING:
					        Record_Data.put(DB_Rs.getColumnName(Col_ID), DB_Rs.getString(Col_ID));
					        break;
					    case Cursor.FIELD_TYPE_BLOB:
					        Record_Data.put(DB_Rs.getColumnName(Col_ID), DB_Rs.getString(Col_ID));
					        break;
					    // Null columns leave no key, so a later get of that key returns null.
					    case Cursor.FIELD_TYPE_NULL: // Null fields are skipped
					    default:
					        break;
					}	
				}
				
				return true;
				
			} catch(Exception Ex){
				// Stage_ID shows whether the failure came before the column loop (0) or inside it
				// (10).
				Paddy_Utils.Log_d("Load_From_Cursor()","Exception:"+Stage_ID+" : " + Ex.toString(),true);
			}
			return false;
		}
		
		public boolean Update_As_Synced(Data_Manager Existing_DB){
			// OR with 3 sets bits 0 and 1 both in memory and in the table; for example 4 becomes
			// 7, and bit 0 is what the unsynced queries test.
			Record_Data.put("processing_bits",((Integer) Record_Data.get("processing_bits") | 3));
			Paddy_Utils.Log_d(2097152,"Update_As_Synced()","Update Record # " + Record_ID);
			
			// Process_Returned removes the record from both maps only when this Exec reports
			// success.
			return Existing_DB.Exec("UPDATE Kiosk_Submissions SET processing_bits = (processing_bits | 3) WHERE id = " + Record_ID);
		}
	}
	
	private Paddy_Timer_Go Resync_Checker = new Paddy_Timer_Go(){
		public void Go()
		{
			try{
				if(Paddy_Wifi_Monitor.Is_Online()){
					// A set flag means a pass is still running, so this tick does nothing unless
					// that pass looks stale.
					if(Currently_Checking_Flag){
						// Clear a stuck flag after roughly five minutes.
						if(Last_Check_Time + 305 < Kiosk_Submitter.Check_Time()){
							Currently_Checking_Flag = false;
						}
					} else{
						Currently_Checking_Flag = true;
						Last_Check_Time = Kiosk_Submitter.Check_Time();
						// Cleanup runs on every 60th pass for which Check_Records returned true.
						if(Check_Records()){
							Check_Loops++;
							if(Check_Loops % 60 == 0){
								Cleanup_Records();
							}
							// Incrementing past Integer.MAX_VALUE wraps to a negative number;
							// resetting it keeps the modulo test working.
							if(Check_Loops < 0){
								Check_Loops = 0;
							}
						}
						// An exception thrown before this line leaves the flag set until the stale
						// check above clears it.
						Currently_Checking_Flag = false;
					}
				}
			} catch(Exception Ex){
				Paddy_Utils.Log_d(2097152,"Resync_Data.go()","Exception: " + Ex.getMessage(),true);
			}
		}			
		
	};
	
	private boolean Currently_Checking_Flag = false;
	
	private boolean Cleanup_Records(){
		boolean Succeeded = true;
		int Removal_Time;
		Data_Manager DB = new Data_Manager(that);
		try{
			// Old synced rows are deleted only while no records are pending.
			if(Working_Records.size() == 0){
				// 60*60*24*90 = 7,776,000 seconds.
				Removal_Time = Kiosk_Submitter.Check_Time() - 60*60*24*90; // Remove synced records older than 90 days.
				Paddy_Utils.Log_d(2097152,"Resync_Data.Cleanup_Records()","Removing Older than " + Removal_Time);
				DB.Exec("DELETE FROM Kiosk_Submissions WHERE (processing_bits & 1) = 1 AND entry_time < " + Removal_Time);
			}
			DB.close();
		} catch(Exception Ex){
			Paddy_Utils.Log_d(2097152,"Cleanup_Records()" ,"Exception: " + Ex.getMessage(),true);
			DB.close();
			Succeeded = false;
		}
		return Succeeded;
	}
	
	/**
	 * Returns true only when both gates pass; the post itself completes later in Resync_Callback.
	 */
	private boolean Check_Records(){
		Data_Manager DB = new Data_Manager(that);
		int Stage_id = 0;
		try{
			// Saved replies are applied before the gates, so records are marked synced even on
			// passes that skip sending.
			Process_Returned(DB);
			Stage_id = 5;
			if(that.Active_Page_Id != that.Default_Page_ID){
				Paddy_Utils.Log_d(2097152,"Resync_Data.Check_Records()","Skipping Re-Sync Because of Screen is Not Home. " + that.Active_Page_Id);
				DB.close();
				return false;
			}
		
			Stage_id = 10;
			// Seconds since the last activity time recorded in All_Nums; for example, a gap of 20
			// skips this pass.
			int Time_Diff = Kiosk_Submitter.Check_Time() - that.Main_App.All_Nums.get("last_activity_time");
			if(Time_Diff >= 35){
				Stage_id = 20;
				Cursor rs = DB.openSQL("SELECT * FROM Kiosk_Submissions WHERE processing_bits & 1 = 0;",false);
				if(rs.moveToFirst()){
	               do{
	            	   Sync_Record Record_To_Load = new Sync_Record(rs);
	            	   // An existing entry is kept, not replaced, so its Try_Count and CRC_Check
	            	   // survive reloads.
	            	   if(!Working_Records.containsKey(Record_To_Load.GetID())){
	            		   Working_Records.put(Record_To_Load.GetID(), Record_To_Load);
	            	   }
	               } while(rs.moveToNext());
				}
				rs.close();
				
				Stage_id = 40;
				if(Working_Records.size() > 0){
					for(Integer WR_Id : Working_Records.keySet()){
						// Drops entries whose in-memory copy was already marked synced.
						if((((Integer) Working_Records.get(WR_Id).Record_Data.get("processing_bits")) & 1) == 1){
							Working_Records.remove(WR_Id);
						}
					}
				}
				
				Stage_id = 50;
				Sync_Posting_Data.clear();
				Sync_Posting_Data.add(new BasicNameValuePair("tuid",that.Tablet_Guid));
				Sync_Posting_Data.add(new BasicNameValuePair("now",Integer.valueOf((Kiosk_Submitter.Check_Time())).toString()));
				
				// Send at most 10 records per pass.
				int Loop_Count = 0;
				// ConcurrentHashMap iteration order decides which 10 records are sent; exhausted
				// records are removed and do not count toward the limit.
				for(Integer WR_Id : Working_Records.keySet()){
					if(Working_Records.get(WR_Id).Bump_Try_Count()){
						++Loop_Count;
						Working_Records.get(WR_Id).Generate_Post_Data(Sync_Posting_Data);
					} else{
						Working_Records.remove(WR_Id);
					}
					if(Loop_Count >= 10){
						break;
					}
				}
				
				Stage_id = 60;
				// No request is made when nothing was added after tuid and now.
				if(Loop_Count > 0){
					JSON_Syncer = new JSON_Getter();
					JSON_Syncer.Get_Data("https://sync-host.example/remote/resync_db.asp",Sync_Posting_Data,Resync_Callback);
				}
			} else{
				Paddy_Utils.Log_d(2097152,"Resync_Data.Check_Records()","Skipping Re-Sync Because of time. " + Time_Diff);
				DB.close();
				return false;
			}
			DB.close();
			Paddy_Utils.Log_d(2097152,"Resync_Data.Check_Records()","Done Returning True");
			return true;
		} catch(Exception Ex){
			Paddy_Utils.Log_d(2097152,"Check_Records()" ,"Exception: " + Stage_id + " : " + Ex.toString(),true);
		}
		DB.close();
		return false;
	}
	
	/**
	 * Keeps only entries whose key is numeric and whose value is at most 8 characters, storing
	 * them by record id until the next Process_Returned.
	 */
	Paddy_Callback Resync_Callback = new Paddy_Callback(){
		public void Go(String Ret_Str){
			Paddy_Utils.Log_d(2097152,"Resync_Callback.Go(1)",Ret_Str);
			ConcurrentHashMap<String,Object> Returned_Data = Kiosk_Submitter.Json_To_List(JSON_Syncer.JSON_Object);
			for(String Name_Name : Returned_Data.keySet()){
				Paddy_Utils.Log_d(2097152,"Resync_Callback.Go(2)","Var: " + Name_Name + ": " + Returned_Data.get(Name_Name).toString());
				if(Paddy_Utils.isNumeric(Name_Name)){
					if(Returned_Data.get(Name_Name).toString().length() <= 8){
						Returned_Records.put(Integer.parseInt(Name_Name), Returned_Data.get(Name_Name).toString());
					}
				}
			}
		}
		public void Error(String Ret_Str){
			Paddy_Utils.Log_d("Resync_Callback.Error()",Ret_Str,true);
		}
	};
	
	/**
	 * A record is marked synced only when the returned value equals its stored Hash_Code; on a
	 * mismatch both entries are kept and the record is retried. The method always returns true.
	 */
	private boolean Process_Returned(Data_Manager DB){
		Paddy_Utils.Log_d(2097152,"Process_Returned","Start: W" + Working_Records.size() + "  R" + Returned_Records.size());
		if(Working_Records.size() > 0 && Returned_Records.size() > 0){
			for(Integer RR_Id : Returned_Records.keySet()){
				Paddy_Utils.Log_d(2097152,"Process_Returned","Testing: " + RR_Id );
				if(Working_Records.containsKey(RR_Id)){
					Paddy_Utils.Log_d(2097152,"Process_Returned","Working Contains: " + RR_Id );
					if(Working_Records.get(RR_Id).Record_Data.get("Hash_Code").equals(Returned_Records.get(RR_Id))){
						if(Working_Records.get(RR_Id).Update_As_Synced(DB)){
							Working_Records.remove(RR_Id);
							Returned_Records.remove(RR_Id);
							Paddy_Utils.Log_d(2097152,"Process_Returned","Remove: " + RR_Id );
						}
					} else{
						Paddy_Utils.Log_d(2097152,"Process_Returned","Working CRC = " + Working_Records.get(RR_Id).CRC_Check + "  Ret: " + Returned_Records.get(RR_Id),true);
					}
				}
			}
		}
		Paddy_Utils.Log_d(2097152,"Process_Returned","End: ");
		return true;
	}
	

}
