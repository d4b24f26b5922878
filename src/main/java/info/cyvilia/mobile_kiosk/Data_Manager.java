/*
 * Stores kiosk state in a local SQLite database with three tables: Main_Settings (name/value
 * pairs), Element_Settings (one row per element) and Kiosk_Submissions. Load_Kiosk and
 * Load_Elements read rows into shared concurrent maps, typing each value by the suffix after its
 * last underscore, and drop map keys that have no row. Insert_Update_Settings and
 * Insert_Update_Elements go the other way: they compare the maps with the stored rows and write
 * only what differs. Each of these methods opens and closes its own database handle, but openSQL
 * hands its cursor to the caller.
 */
package info.cyvilia.mobile_kiosk;

import static info.cyvilia.mobile_kiosk.Paddy_Utils.Log_d;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Data_Manager extends SQLiteOpenHelper {
    static final String Db_Name						  			= "Mobile_Kiosk";
	/**
	 * Suffixes that make a value load as an int, e.g. "border_size" ends in "size" and
	 * "round_corners" in "corners". "color" is listed too, so Load_Elements reads color columns
	 * with getInt, while Load_Kiosk tests "color" before this list and parses it as hex instead.
	 */
	private static final List <String> Number_Names				= Arrays.asList("width","height","size","padding","bits","id","mode","number","hours","layout","alignment","color","corners","font");
	/**
	 * Columns Load_Elements leaves out of an element's map; "id" is matched here before its
	 * numeric suffix check is reached.
	 */
	private static final List <String> Skip_Names				= Arrays.asList("Setting_Name","Hash_Code","id");

	/**
	 * Setting_Name is UNIQUE in both settings tables, which lets the INSERT OR REPLACE writes
	 * below swap a whole row by name. Element_Settings.Hash_Code holds the element map's hashCode
	 * at write time.
	 */
	@Override
	public void onCreate(SQLiteDatabase Db) {
		String Table_DDL = "";

		Table_DDL = "CREATE TABLE Main_Settings (";
		Table_DDL += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		Table_DDL += "Setting_Name TEXT UNIQUE, ";
		Table_DDL += "Setting_Value TEXT)";
		Db.execSQL(Table_DDL);

		Table_DDL = "CREATE TABLE Element_Settings (";
		Table_DDL += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		Table_DDL += "Setting_Name TEXT UNIQUE NOT NULL, ";

		Table_DDL += "settings_bits INTEGER, ";

		Table_DDL += "settings2_bits INTEGER, ";
		Table_DDL += "section_name TEXT, ";
		Table_DDL += "section_order_id INTEGER, ";
		Table_DDL += "page_name TEXT, ";
		Table_DDL += "page_order_id INTEGER, ";
		Table_DDL += "element_name TEXT, ";
		Table_DDL += "short_name TEXT, ";
		Table_DDL += "element_order_id INTEGER, ";

		Table_DDL += "font INTEGER, ";
		Table_DDL += "color TEXT, ";
		Table_DDL += "rollover_color TEXT, ";
		Table_DDL += "width INTEGER, ";
		Table_DDL += "round_corners INTEGER, ";
		Table_DDL += "shadow_size INTEGER, ";
		Table_DDL += "shadow_color TEXT, ";
		Table_DDL += "gradient1_color TEXT, ";
		Table_DDL += "gradient2_color TEXT, ";
		Table_DDL += "hover_gradient1_color TEXT, ";
		Table_DDL += "hover_gradient2_color TEXT, ";
		Table_DDL += "element_text_flag INTEGER, ";
		Table_DDL += "tie_settings_bits INTEGER, ";
		Table_DDL += "visible_tie_bits INTEGER, ";
		Table_DDL += "text_shadow_size INTEGER, ";
		Table_DDL += "text_shadow_color TEXT, ";
		Table_DDL += "element_text TEXT, ";
		Table_DDL += "border_size INTEGER, ";

		Table_DDL += "Hash_Code INTEGER)";
		Db.execSQL(Table_DDL);

		Table_DDL = "CREATE TABLE Kiosk_Submissions (";
		Table_DDL += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		Table_DDL += "mobile TEXT, ";
		Table_DDL += "kiosk_guid TEXT, ";
		Table_DDL += "submission_mask INTEGER, ";
		Table_DDL += "entry_time TEXT, ";
		Table_DDL += "processing_bits INTEGER, ";
		Table_DDL += "field_2 TEXT, ";
		Table_DDL += "field_3 TEXT, ";
		Table_DDL += "field_4 TEXT, ";
		Table_DDL += "Hash_Code TEXT, ";
		Table_DDL += "Return_Message TEXT)";
		Db.execSQL(Table_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change drops all three tables and recreates them, so stored settings and
		// submissions are lost and must be written again.
		db.execSQL( "DROP TABLE IF EXISTS Main_Settings");
		db.execSQL( "DROP TABLE IF EXISTS Element_Settings");
		db.execSQL( "DROP TABLE IF EXISTS Kiosk_Submissions");
		onCreate(db);
	}

	public Data_Manager(Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade on the next open.
		super(context, Db_Name, null, 29);
	}

	/**
	 * Runs one SQL statement on the writable database, logs any failure and returns false instead
	 * of throwing.
	 */
	public boolean Exec(String Insert_Statement) {
		boolean Result_Flag = true;

		try {
			SQLiteDatabase DB 				= this.getWritableDatabase();
			DB.execSQL(Insert_Statement);
		} catch (SQLException Ex) {
			Log_d(8192, "Data_Manager.Exec()","SQLException: " + Ex.getMessage(),true);
			Result_Flag = false;
		} catch (Exception Ex) {
			Log_d(8192, "Data_Manager.Exec()","Exception: " + Ex.getMessage(),true);
			Result_Flag = false;
		}
		
		return Result_Flag;
	}

	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. it's becomes
	 * it''s; a null argument throws NullPointerException.
	 */
	private String Safer_Insert(String Raw_Data) {
		return Raw_Data.replace("'","''");
	}


	/**
	 * Rebuilds Main_Setting from Main_Settings in place; an empty table returns false and leaves
	 * the map untouched.
	 */
	public boolean Load_Kiosk(ConcurrentHashMap<String, Object> Main_Setting) {

		boolean Result_Flag 			= false;
		Cursor rs 						= null;

		Log_d(8192, "Load_Kiosk()","START");

		SQLiteDatabase DB_R = this.getReadableDatabase();
		rs = DB_R.rawQuery( "SELECT * FROM Main_Settings", new String[] {} );
		if(rs.moveToFirst()) {
			// Snapshot of the current keys; each name loaded from the table is struck off, and
			// whatever is left afterwards has no row and is removed from Main_Setting.
			ConcurrentHashMap<String, Object> Existing_Settings = new ConcurrentHashMap<>();
			for (Map.Entry<String, Object> Setting_Data : Main_Setting.entrySet()) {
				Existing_Settings.put(Setting_Data.getKey(), Setting_Data.getValue());
			}

			int Setting_Name_Col = rs.getColumnIndex("Setting_Name");
			int Column_num 		= rs.getColumnIndex("Setting_Value");

			while (rs.isAfterLast() == false) {
				String Setting_Name = rs.getString(Setting_Name_Col);

				String Tail_Name = Setting_Name;
				// Tail_Name is the text after the last underscore, e.g. "bg_color" gives "color";
				// a name with no underscore is used whole.
				int Array_Ptr = Setting_Name.lastIndexOf("_");
				if (Array_Ptr > -1) {
					Tail_Name = Setting_Name.substring(Array_Ptr+1);
				}

				if(Setting_Name.equals("split_width")) {
					Main_Setting.put(Setting_Name,rs.getFloat(Column_num));
				} else if (Tail_Name.equals("color")) {
					// The stored text is read as base-16, e.g. "FF8800" becomes 16746496; non-hex
					// text, or a value above 7FFFFFFF, throws NumberFormatException out of this
					// method.
					Main_Setting.put(Setting_Name,Integer.valueOf(rs.getString(Column_num), 16));
				} else if (Number_Names.contains(Tail_Name)) {
					Main_Setting.put(Setting_Name,rs.getInt(Column_num));
					Log_d(8192, "Load_Kiosk()", "Setting_Name: " + Setting_Name + " = " +rs.getInt(Column_num));

				} else if (Tail_Name.equals("flag")) {
					// parseBoolean yields true only for "true" in any case; any other text becomes
					// false.
					Main_Setting.put(Setting_Name, Boolean.parseBoolean(rs.getString(Column_num)));
				} else {
					Main_Setting.put(Setting_Name, rs.getString(Column_num));
				}

				if (Existing_Settings.containsKey(Setting_Name)) {
					Existing_Settings.remove(Setting_Name);
				}
				rs.moveToNext();
			}
			rs.close();
			DB_R.close();

			for (Map.Entry<String, Object> Setting_Data : Existing_Settings.entrySet()) {
				if (Main_Setting.containsKey(Setting_Data.getKey())) {
					Main_Setting.remove(Setting_Data.getKey());
				}
			}

			Log_d(8192, "Load_Kiosk()", "END");
			return true;
		}

		Log_d(8192, "Load_Kiosk()","FAILED LOAD", true);

		rs.close();
		DB_R.close();
		return Result_Flag;
	}


	/**
	 * Rebuilds Element_Data from Element_Settings, one inner map per Setting_Name; an empty table
	 * returns false and leaves the map unchanged.
	 */
	public boolean Load_Elements(ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> Element_Data) {
                	
        Log_d(8192, "Load_Elements()","START");
		SQLiteDatabase DB_R = this.getReadableDatabase();

		// Marks every element already in memory; rows found in the table unmark it, and the
		// remaining ones are removed after the loop.
		ConcurrentHashMap<String, Boolean> Extra_Elements = new ConcurrentHashMap<>();
		for (String Element_Name : Element_Data.keySet()) {
			Extra_Elements.put(Element_Name, false);
		}

        String Element_Name, Tail_Name;
		Cursor rs;

		rs = DB_R.rawQuery("SELECT * FROM Element_Settings ORDER BY page_order_id, element_order_id", new String[]{});

		if (rs.moveToFirst()) {

            int Setting_Name_Col = rs.getColumnIndex("Setting_Name");
			while (rs.isAfterLast() == false) {

                Element_Name                        = rs.getString(Setting_Name_Col);
				if (Extra_Elements.containsKey(Element_Name)) {
					Extra_Elements.remove(Element_Name);
				}

				ConcurrentHashMap<String, Object> Working_Data;
				// An existing inner map is reused, so keys not present as columns survive a
				// reload; only NULL columns below delete keys.
				if (!Element_Data.containsKey(Element_Name)) {
					Working_Data = new ConcurrentHashMap<>();
				} else {
					Working_Data = Element_Data.get(Element_Name);
				}

				for (int Column_num=0; Column_num < rs.getColumnCount(); Column_num++) {
                    String Column_Name = rs.getColumnName(Column_num);

                    if (Skip_Names.contains(Column_Name)) {
                        continue;
                    }

					if (rs.getType(Column_num) == Cursor.FIELD_TYPE_NULL) { // NULL column clears the stored value
						if (Working_Data.containsKey(Column_Name)) {
							Working_Data.remove(Column_Name);
						}
						continue;
					}

					Tail_Name = Column_Name;
					int Array_Ptr = Column_Name.lastIndexOf("_");
					if (Array_Ptr > -1) {
						Tail_Name = Column_Name.substring(Array_Ptr + 1);
					}

					if (Number_Names.contains(Tail_Name)) {
						Working_Data.put(Column_Name, rs.getInt(Column_num));
                	} else if (Tail_Name.equals("flag")) {
						Working_Data.put(Column_Name, Boolean.parseBoolean(rs.getString(Column_num)));
					} else {
						Working_Data.put(Column_Name, rs.getString(Column_num));
              		}
                }
				// Stored under the row's Setting_Name so elements new to memory are added.
				Element_Data.put(rs.getString(Setting_Name_Col), Working_Data);

                rs.moveToNext();
			}
			rs.close();
			DB_R.close();

			if (Extra_Elements.size() > 0) {
				for (String Remove_Element_Name : Extra_Elements.keySet()) {
					if (Element_Data.containsKey(Remove_Element_Name)) {
						Element_Data.remove(Remove_Element_Name);
					}
				}
			}

			Log_d(8192, "Load_Elements()", "END");
			return true;
		}

		rs.close();
		DB_R.close();
		return false;
	}


	public boolean Insert_Update_Elements(ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> Element_Data) {
		return Insert_Update_Elements(Element_Data, new Boolean[]{false});
	}

	/**
	 * Has_Changes_Flag is a one-element out parameter, reset to false here and set true after any
	 * successful insert.
	 */
	public boolean Insert_Update_Elements(ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> Element_Data, Boolean[] Has_Changes_Flag) {

		Log_d(8192, "Insert_Update_Elements()","START");
		Has_Changes_Flag[0]				= false;
		boolean Return_Flag				= true;
		ConcurrentHashMap<String, Integer> Temp_Data               		= new ConcurrentHashMap<>();
		ConcurrentHashMap<String, Boolean> Elements_to_Remove    		= new ConcurrentHashMap<>();

		SQLiteDatabase DB_R				= null;
		final String Hash_Field 		= "Hash_Code";
		// First pass: an element whose stored Hash_Code equals its current map hashCode is
		// recorded in Temp_Data and skipped when writing. Map hashCode sums its entries, so equal
		// contents match regardless of key order.
		try { // Get Difference of Records

			DB_R = this.getReadableDatabase();
			Cursor rs = DB_R.rawQuery("SELECT Setting_Name, "+Hash_Field+", id FROM Element_Settings", new String[]{});

			if (rs.moveToFirst()) {

				while (rs.isAfterLast() == false) {

					if (Element_Data.containsKey(rs.getString(0))) {
						if (Element_Data.get(rs.getString(0)).hashCode() == rs.getInt(1)) {
							Temp_Data.put(rs.getString(0), rs.getInt(1));
						} else {
							Log_d(8192, "Insert_Update_Elements()",rs.getString(0)+" = "+rs.getInt(1)+" != "+Element_Data.get(rs.getString(0)).hashCode());
						}
					} else {
						Log_d(8192, "Insert_Update_Elements()","Elements_to_Remove Element: " + rs.getString(0));
						Elements_to_Remove.put(rs.getString(0), false);
					}
					rs.moveToNext();
				}
			} else {
				Log_d(8192, "Insert_Update_Elements()","No Elements Found");
			}
			rs.close();
		} catch (Exception Ex) {
			Log_d(8192, "Insert_Update_Elements()","Exception: " + Ex.getMessage(),true);
			Return_Flag = false;
		}
		if (DB_R != null) {
			DB_R.close();
		}

		int Insert_Count 						= 0;
		int Found_Count                         = 0;
		SQLiteDatabase DB_RW 					= null;
		// A failed read pass leaves Return_Flag false, so nothing is written.
		if(Return_Flag) {

			try {

				DB_RW 					= this.getWritableDatabase();

				String Insert_Msg;
				for (String Element_Name : Element_Data.keySet()) {
					if (Temp_Data.containsKey(Element_Name)) {
						Found_Count++;
						Insert_Msg = "SKIP ELEMENT " + Found_Count +  ") " + Element_Name + "  "+ Element_Data.get(Element_Name).hashCode();
						Log_d(8192, "Insert_Update_Elements()",Insert_Msg);
						continue;
					}
					Insert_Msg = "NEW ELEMENT " + Element_Name + "  " + Element_Data.get(Element_Name).hashCode();
					Log_d(8192, "Insert_Update_Elements()",Insert_Msg);

					// Insert new entry

					String Insert_SQL_Fields 				= "";
					String Insert_SQL_Values 					= "";
					String First_Comma 					= "";

					// Every value is written as quoted text through toString, whatever its type in
					// the map.
					for (String Field_Name : Element_Data.get(Element_Name).keySet()) {
						Insert_SQL_Fields += First_Comma + Field_Name;
						Insert_SQL_Values += First_Comma +"'"+ Safer_Insert(Element_Data.get(Element_Name).get(Field_Name).toString()) + "'";
						First_Comma 		= ", ";
					}

					// An element with an empty map produces no statement.
					if (!Insert_SQL_Fields.isEmpty() && !Insert_SQL_Values.isEmpty()) {

						Insert_SQL_Fields 	+= ", " + Hash_Field;
						Insert_SQL_Values 	+= ", " + Element_Data.get(Element_Name).hashCode();
						// Because Setting_Name is UNIQUE, REPLACE deletes the old row and inserts
						// a new one, giving it a new id.
						String Insert_SQL = "INSERT OR REPLACE INTO Element_Settings (Setting_Name, " + Insert_SQL_Fields + ") VALUES ('" + Safer_Insert(Element_Name) + "', " + Insert_SQL_Values + ")";

						try {
							DB_RW.execSQL(Insert_SQL);
							Has_Changes_Flag[0] = true;
							Insert_Count += 1;
						} catch (Exception Ex) {
							Log_d(8192, "Insert_Update_Elements()",Element_Name+": " + Insert_Count + ") " + Insert_SQL);
							Log_d(8192, "Insert_Update_Elements()","Exception: " + Ex.getMessage(),true);
							// A failed insert marks the result false but the loop goes on with the
							// remaining elements.
							Return_Flag = false;
						}
					}
				}
			} catch (Exception Ex) {
				Log_d(8192, "Insert_Update_Elements()","Exception: " + Ex.getMessage(),true);
				Return_Flag = false;
			}
		}

		if (DB_RW != null) {
			DB_RW.close();
		}
		Log_d(8192, "Insert_Update_Elements()","END "+Has_Changes_Flag[0]);
		return Return_Flag;
	}



	public boolean Insert_Update_Settings(final ConcurrentHashMap<String, String> Data_Strings ) {
		return Insert_Update_Settings(Data_Strings, new Boolean[]{false});
	}

	/**
	 * Diffs Data_Strings against Main_Settings. Example: stored {a=1, b=2, d=5} and input {a=1,
	 * b=3, c=4} put b in Update_Data and d in Remove_Data, and leave Insert_Data as {b, c}.
	 * Statements run one by one without a transaction, so a failure leaves earlier writes in
	 * place.
	 */
	public boolean Insert_Update_Settings(final ConcurrentHashMap<String, String> Data_Strings, Boolean[] Has_Changes_Flag) {

		Log_d(8192, "Insert_Update_Settings()","START");
		Has_Changes_Flag[0] 			= false;
		Cursor rs  						= null;
		int Name_Column					= 0;
		int Value_Column 				= 1;

		ConcurrentHashMap<String, String> Update_Data = new ConcurrentHashMap<>();
		ConcurrentHashMap<String, String> Insert_Data = new ConcurrentHashMap<>();
		ConcurrentHashMap<String, String> Remove_Data = new ConcurrentHashMap<>();

		// Insert_Data starts as every incoming name and loses only the names whose stored value
		// already matches.
		for (Map.Entry<String,String> D_Strs : Data_Strings.entrySet()) {
			Insert_Data.put(D_Strs.getKey(), D_Strs.getValue());
		}

		boolean Return_Flag				= true;
		SQLiteDatabase DB_RW 					= null;

		try {
			DB_RW = this.getWritableDatabase();

			rs = DB_RW.rawQuery("SELECT Setting_Name, Setting_Value, id FROM Main_Settings", new String[]{});

			if (rs.moveToFirst()) {

				while (rs.isAfterLast() == false) {
					// The incoming value is logged as null when the stored name is absent from
					// Data_Strings.
					Log_d(8192, "Insert_Update_Settings()", "Fields: " + rs.getString(Name_Column) + " = " + Data_Strings.get(rs.getString(Name_Column)), false);

					if (Data_Strings.containsKey(rs.getString(0))) {
						// A changed value goes to Update_Data but also stays in Insert_Data, so it
						// is written again by the INSERT OR REPLACE loop.
						if (!Data_Strings.get(rs.getString(0)).equals(rs.getString(Value_Column))) {
							Update_Data.put(rs.getString(0), Data_Strings.get(rs.getString(0)));
						} else {
							Insert_Data.remove(rs.getString(0));
						}
					} else {
						// Stored names missing from the input are deleted together in one DELETE
						// ... IN statement.
						Remove_Data.put(rs.getString(0), rs.getString(1));
						Log_d(8192, "Insert_Update_Settings()","Remove_Data: " + rs.getString(0));
					}
					rs.moveToNext();
				}
			} else {
				Log_d(8192, "Insert_Update_Settings()","NO data ");
			}

			rs.close();

			Log_d(8192, "Insert_Update_Settings()","Update_Data.size: " + Update_Data.size());

			for (Map.Entry<String, String> Setting_Data : Update_Data.entrySet()) {
				Log_d(8192, "UPDATE DATA",Setting_Data.getKey() + " == " + Setting_Data.getValue());

				String Update_SQL_Call = "UPDATE Main_Settings SET Setting_Value = '" + Safer_Insert(Setting_Data.getValue()) + "' " +
										"WHERE Setting_Name = '" + Safer_Insert(Setting_Data.getKey()) + "' " +
										"AND Setting_Value != '" + Safer_Insert(Setting_Data.getValue()) + "'";
				DB_RW.execSQL(Update_SQL_Call);
				Has_Changes_Flag[0] = true;
			}

			// Remove deleted
			if (Remove_Data.size() > 0) {
				String Delete_SQL_Call = "DELETE FROM Main_Settings WHERE Setting_Name IN (";
				String First_Comma = "";
				for (String Setting_Name : Remove_Data.keySet()){
					Delete_SQL_Call += First_Comma + "'" + Safer_Insert(Setting_Name) + "'";
					Log_d(8192, "Insert_Update_Settings()","REMOVE FIELD: " + Setting_Name);
					First_Comma = ", ";
				}
				Delete_SQL_Call += ")";
				Log_d(8192, "Insert_Update_Settings()",Delete_SQL_Call);
				DB_RW.execSQL(Delete_SQL_Call);
			}

			// Insert new
			Log_d(8192, "Insert_Update_Settings()","Insert_Data.size: " + Insert_Data.size());
			for (Map.Entry<String, String> Setting_Data : Insert_Data.entrySet()) {
				Log_d(8192, "Insert_Update_Settings()",Setting_Data.getKey() + " == " + Setting_Data.getValue());

				String Update_SQL_Call = "INSERT OR REPLACE INTO Main_Settings (" +
										"Setting_Name, " +
										"Setting_Value" +
										") VALUES " +
										"('" + Safer_Insert(Setting_Data.getKey()) + "', " +
										"'" + Safer_Insert(Setting_Data.getValue()) + "'" +
										")";
				DB_RW.execSQL(Update_SQL_Call);
				Has_Changes_Flag[0] = true;
			}
		} catch (Exception Ex) {
			Log_d(8192, "Insert_Update_Settings()","Exception: " + Ex.getMessage(),true);
			Return_Flag = false;
		} finally {
			if (DB_RW != null) {
				DB_RW.close();
			}
		}
		Log_d(8192, "Insert_Update_Settings()","END "+Has_Changes_Flag[0]);
		return Return_Flag;
	}



	public Cursor openSQL(String SQL_Call) {
		return openSQL(SQL_Call,false);
	}

	/**
	 * Opens the readable database and returns the live cursor; the caller must close it, and the
	 * database is not closed here. Show_SQL_Flag only adds log lines.
	 */
	public Cursor openSQL(String SQL_Call, boolean Show_SQL_Flag) {

		if (Show_SQL_Flag) {
			Log_d(8192, "openSQL", "DONT FORGET TO CLOSE THE CURSOR");
			Log_d(8192, "openSQL", SQL_Call);
		}

		SQLiteDatabase DB 	= this.getReadableDatabase();
		return DB.rawQuery( SQL_Call, new String[]{} );
	} 
}
