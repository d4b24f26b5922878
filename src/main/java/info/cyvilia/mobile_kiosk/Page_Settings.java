/*
 * Fetches kiosk settings and element definitions as JSON from a server, stores them through
 * Data_Manager, and rebuilds in-memory page indexes from the stored copy. Load_From_Server sends
 * the tablet id to a JSON_Getter along with Loader_Callback. On success that callback runs
 * Sort_New_Settings, which sorts top-level values into typed maps and passes the "elements" object
 * to Sort_Element_Data, and then Save_To_DB. Save_To_DB writes only after a successful parse and
 * calls Load_From_DB when the database reports a change. Load_From_DB fills _Kiosk_Data, indexes
 * elements by page, collects Response messages and per-page bits, and calls Load_From_Server
 * instead when fewer than five kiosk settings are stored.
 */
package info.cyvilia.mobile_kiosk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Page_Settings {
	/**
	 * Flat kiosk settings keyed by their server name, filled both by Sort_New_Settings and by
	 * Data_Manager.Load_Kiosk.
	 */
	public ConcurrentHashMap<String, Object> _Kiosk_Data = new ConcurrentHashMap<String, Object>();
	/**
	 * Element name to its property map; six-digit color properties are held as opaque ARGB ints,
	 * everything else as the raw JSON value.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> _Element_Data = new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>();
	/**
	 * Page name to (element name to page_order_id as a byte); Sort_Element_Data rebuilds it from
	 * scratch, while Load_From_DB only adds to it.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, Byte>> _Page_Elements = new ConcurrentHashMap<String, ConcurrentHashMap<String, Byte>>();
	/**
	 * Lower-cased page name to the byte read from that page's "<page>_bits" kiosk setting.
	 */
	public ConcurrentHashMap<String, Byte> _Page_Bits = new ConcurrentHashMap<String, Byte>();
	/**
	 * short_name to element name, for elements whose section_name is "Response".
	 */
	public ConcurrentHashMap<String, String> _Return_Messages = new ConcurrentHashMap<String, String>();
	/**
	 * Keyed by the page_order_id of Response elements; holds the first character of their
	 * short_name.
	 */
	public ConcurrentHashMap<Integer, String> _Section_Letters = new ConcurrentHashMap<Integer, String>();
	/**
	 * Same keys as _Section_Letters; holds the page name of that Response element.
	 */
	public ConcurrentHashMap<Integer, String> _Section_Names = new ConcurrentHashMap<Integer, String>();
	
	/**
	 * Every non-object top-level value in string form; of the settings maps, this is the one
	 * Save_To_DB hands to the database.
	 */
	private ConcurrentHashMap<String, String> _DB_Setting_ALL_Strings = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, Integer> _DB_Setting_Colors = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, String> _DB_Setting_Strings = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, Integer> _DB_Setting_Ints = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, Double> _DB_Setting_Doubles = new ConcurrentHashMap<String, Double>();
	private ConcurrentHashMap<String, Boolean> _DB_Setting_Flags = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Count of element property values per Java class name; it is only logged.
	 */
	private ConcurrentHashMap<String, Integer> _Element_Types = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * An integer setting is kept only if its name ends in "_" plus one of these, so "logo_width"
	 * matches but "width" or "retry_count" does not.
	 */
	private final String[] Number_Names = {
			"width", 
			"height", 
			"size", 
			"padding", 
			"bits",
			"id",
			"mode",
			"number",
			"hours",
			"layout",
			"alignment"
			};
	
	private String _Base_Url = "";
	private String _Tablet_Guid = "";
    
    private JSON_Getter JSON_Thing = null;
	
    
    public String Last_Error_Msg = "";
    /**
     * Set only at the end of a completed Sort_New_Settings and never cleared; Save_To_DB does
     * nothing until it is true.
     */
    private boolean Parsed_Flag = false;
    /**
     * Raised once for each save that changed the database and reloaded it.
     */
    public int Changes_Count = 0;
    
    private Context Main_Context;
	
	/**
	 * Stores the connection details only; nothing is loaded until a Load_ method is called.
	 */
	public Page_Settings(Context context, String Base_Url, String Tablet_Guid) {
		Main_Context = context;
		Paddy_Utils.Log_d(4096, ".Page_Settings", "Base_Url: " + Base_Url);
		_Base_Url = Base_Url;
		_Tablet_Guid = Tablet_Guid;
	}
		
	/**
	 * Replaces the stored URL and tablet id, so later calls to the no-argument overload use them
	 * too.
	 */
	public void Load_From_Server(String URL, String Tablet_Guid) {
		_Base_Url = URL;
		_Tablet_Guid = Tablet_Guid;
		Load_From_Server();
	}
	
	
	public void Load_From_Server() {
		Paddy_Utils.Log_d(4096, "Load_From_Server()", "START");
				
        // A fresh getter per request; Sort_New_Settings reads JSON_Object from whichever getter
        // was created last.
        JSON_Thing = new JSON_Getter();
        
        List<NameValuePair> Extra_Fields = new ArrayList<NameValuePair>();
        Extra_Fields.add(new BasicNameValuePair("tuid", _Tablet_Guid));
        
        // The result comes back through Loader_Callback, which parses and then saves.
        JSON_Thing.Get_Data(_Base_Url, Extra_Fields, Loader_Callback);
		
		Paddy_Utils.Log_d(4096, "Load_From_Server()", "END");
	}
	
	/**
	 * Returns false without opening the database until a parse has succeeded; otherwise true,
	 * whether or not anything changed.
	 */
	public boolean Save_To_DB() {
		boolean Retval = false;

		Paddy_Utils.Log_d(4096, "Save_To_DB()", "START");
		
		if (Parsed_Flag) {
            int Change_Count = 0;
            // One-element array used as an out-flag that Data_Manager sets when it wrote
            // something; it is reset between the two calls so each counts once, e.g. settings
            // changed but elements unchanged gives Change_Count 1 and still triggers a reload.
            Boolean[] Has_Changes = new Boolean[]{false};
			
			Data_Manager DB_Man = new Data_Manager(Main_Context);
			
			DB_Man.Insert_Update_Settings(_DB_Setting_ALL_Strings, Has_Changes);
			
			if (Has_Changes[0]) {
				Change_Count ++;
				Has_Changes[0] = false;
			}
			
            DB_Man.Insert_Update_Elements(_Element_Data, Has_Changes);
            			
            if (Has_Changes[0]) {
				Change_Count ++;
			}
			
			// Closed before Load_From_DB, which opens its own Data_Manager.
			DB_Man.close();
			
			if (Change_Count > 0) {// Reload Settings
				Load_From_DB();
				Changes_Count ++;
			}
			
			Paddy_Utils.Log_d(4096, "Save_To_DB(" + Change_Count + ")", "END");
			
			Retval = true;
		}

		return Retval;
	}

	/**
	 * Returns true once at least five kiosk settings are stored; otherwise it closes the database,
	 * calls Load_From_Server and returns false.
	 */
	public boolean Load_From_DB() {

		Paddy_Utils.Log_d(4096, "Load_From_DB()", "START");

		Data_Manager DB_Man = new Data_Manager(Main_Context);

		DB_Man.Load_Kiosk(_Kiosk_Data);

		Paddy_Utils.Log_d(4096, "Load_From_DB()", "_Kiosk_Data.size = " + _Kiosk_Data.size());
		// Minimum amount of settings for kiosk to be considered valid
		if (_Kiosk_Data.size() >= 5) {

			DB_Man.Load_Elements(_Element_Data);

			DB_Man.close();

			String Page_Name = "";
			String _Element_Name = "";
			int stage = 0;
			
			// Each element sits in its own try, so a bad record (no page_order_id, a non-numeric
			// or out-of-range value) is logged and skipped while the rest still load. The index
			// maps are not cleared first, so entries from an earlier load stay unless overwritten.
			for (String Elements_Name: _Element_Data.keySet()) {
				try {
					_Element_Name = Elements_Name;
					if (_Element_Data.get(Elements_Name).containsKey("page_name")) {
						Page_Name = _Element_Data.get(Elements_Name).get("page_name").toString();
						if (!_Page_Elements.containsKey(Page_Name)) {
							_Page_Elements.put(Page_Name, new ConcurrentHashMap<String, Byte>());
						}
						// page_order_id must fit in a byte (-128 to 127). A larger value throws,
						// and the catch below leaves that element out of the index.
						_Page_Elements.get(Page_Name).put(Elements_Name, Byte.parseByte(_Element_Data.get(Elements_Name).get("page_order_id").toString()));

						if (_Element_Data.get(Elements_Name).containsKey("section_name") && _Element_Data.get(Elements_Name).containsKey("short_name")) {
							String Section_Name = _Element_Data.get(Elements_Name).get("section_name").toString();
							String Short_name = _Element_Data.get(Elements_Name).get("short_name").toString();

							// For example, a Response element with short_name "Thanks" and
							// page_order_id 3 maps "Thanks" to the element name, puts "T" at key 3
							// in _Section_Letters and its page name at key 3 in _Section_Names.
							if (Section_Name.equals("Response")) {
								_Return_Messages.put(Short_name, Elements_Name);
								// The section letter is the first character of short_name, so an
								// empty short_name throws and that element is left out. Keyed by
								// page_order_id, two Response elements with the same order id
								// overwrite each other.
								_Section_Letters.put(Integer.valueOf(_Element_Data.get(Elements_Name).get("page_order_id").toString()), _Element_Data.get(Elements_Name).get("short_name").toString().substring(0, 1));
								_Section_Names.put(Integer.valueOf(_Element_Data.get(Elements_Name).get("page_order_id").toString()), Page_Name);

							}
						}
					}
				}
				catch (Exception ex) {
					Paddy_Utils.Log_d("Load_From_DB()", "Exception: " + Page_Name + " " + _Element_Name + " " + stage + " " + ex.getMessage(), true);
				}
			}
			
			String Key_Name = "";
			
			// Page "Survey" reads setting "survey_bits" and stores it under "survey"; a value
			// outside -128 to 127 or non-numeric is logged and skipped.
			for (String Page_Name_Top: _Page_Elements.keySet()) {
				Key_Name = Page_Name_Top.toLowerCase() + "_bits";
				if (_Kiosk_Data.containsKey(Key_Name)) {
					try {
						_Page_Bits.put(Page_Name_Top.toLowerCase(), Byte.valueOf(_Kiosk_Data.get(Key_Name).toString()));
					}
					catch (Exception Ex) {
						Paddy_Utils.Log_d("Load_From_DB()", "Exception: " + Page_Name_Top + " " + Ex.getMessage(), true);
					}
				} 
				else {
					// The Home page is expected to have no bits setting, so its absence is not
					// logged.
					if (!Page_Name_Top.equalsIgnoreCase("Home")) {
						Paddy_Utils.Log_d("Load_From_DB()", "Page Name Missing: " + Page_Name_Top + "  " + Key_Name, true);
					}
				}

			}
			
			Paddy_Utils.Log_d(4096, "Load_From_DB()", "END");
			
			return true;
			
		} else {

			DB_Man.close();
			Load_From_Server();
			
			return false;
		}
	}
	
	/**
	 * On error nothing is parsed or saved; the message is only logged.
	 */
	private Paddy_Callback Loader_Callback = new Paddy_Callback() {
        @Override
        public void Go(String Returned_Data) {
            Paddy_Utils.Log_d(4096, "Page_Settings().Callback.Go()", Returned_Data);
            Sort_New_Settings();
            Save_To_DB();
        }

        @Override
        public void Error(String Returned_Data) {
            Paddy_Utils.Log_d(4096, "Page_Settings().Callback.Error()", Returned_Data, true);
        }
    };
	
	private void Sort_New_Settings() {
		Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "START");
		
		if (JSON_Thing.JSON_Object == null) {
            Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "JSON_Object = NULL", true);
		} else {

			JSONArray namez = JSON_Thing.JSON_Object.names();
			
			if (namez != null) {
				// Starts with every current kiosk key; each key present in the new JSON is
				// removed, so whatever remains afterwards is a setting the server no longer sends,
				// and it is deleted from every map below.
				ConcurrentHashMap<String, Boolean> Existing_Items = new ConcurrentHashMap<String, Boolean>();
				
				for (String Xyz: _Kiosk_Data.keySet()) {
					Existing_Items.put(Xyz, false);
				}
				
				for (int x = 0; x < namez.length(); x++) {
					
					boolean found_flag = false;
					
					try {
						
						String Data_Name = namez.getString(x);
						// Text after the last underscore, e.g. "header_color" gives "color"; with
						// no underscore it is the whole name. It is only logged.
						String Tail = Data_Name;
						int Tail_Where = Data_Name.lastIndexOf("_");
						if (Tail_Where > -1) {
							Tail = Tail.substring(Tail_Where + 1);
						}
						
						if (Existing_Items.containsKey(Data_Name)) {
							Existing_Items.remove(Data_Name);
						}
						
						
						// Of the nested objects only "elements" is processed; other objects are
						// not stored anywhere.
						if (JSON_Thing.JSON_Object.get(Data_Name).getClass().equals(JSONObject.class)) {
							if (Data_Name.equals("elements")) {
								Sort_Element_Data(JSON_Thing.JSON_Object.optJSONObject(Data_Name));
								found_flag = true;
							}
							
						} else {
						
							// Recorded before the type checks, so every non-object value,
							// including skipped integers, reaches the database as a string.
							_DB_Setting_ALL_Strings.put(Data_Name, JSON_Thing.JSON_Object.getString(Data_Name));

							if (JSON_Thing.JSON_Object.get(Data_Name).getClass().equals(String.class)) {	
								// The hex string is parsed base 16 with no alpha added, e.g.
								// "FF0000" gives 16711680. A bad color returns at once: later keys
								// are not read, no pruning happens and Parsed_Flag is not set by
								// this run.
								if (Data_Name.endsWith("color")) {
									try {
										_Kiosk_Data.put(Data_Name, Integer.parseInt((JSON_Thing.JSON_Object.getString(Data_Name)), 16));
										_DB_Setting_Colors.put(Data_Name, Integer.parseInt((JSON_Thing.JSON_Object.getString(Data_Name)), 16));
										found_flag = true;
									} catch (Exception Ex) {
										Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "Exception: " + Ex.getMessage(), true);
										return;
									}
								} else {
									_DB_Setting_Strings.put(Data_Name, (JSON_Thing.JSON_Object.getString(Data_Name)));
									_Kiosk_Data.put(Data_Name, JSON_Thing.JSON_Object.getString(Data_Name));
									found_flag = true;
								}
							} else if (JSON_Thing.JSON_Object.get(Data_Name).getClass().equals(Integer.class)) {
								
								for (String Num_Name: Number_Names) {
									if (Data_Name.endsWith("_" + Num_Name)) {
										_DB_Setting_Ints.put(Data_Name, (JSON_Thing.JSON_Object.getInt(Data_Name)));
										// The typed map gets the int while _Kiosk_Data gets its
										// string form.
										_Kiosk_Data.put(Data_Name, JSON_Thing.JSON_Object.getString(Data_Name));
										found_flag = true;
										break;
									}
								}
								
								// Integers without a listed suffix are logged and kept only in the
								// all-strings map.
								if (!found_flag) {
									Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "== " + Data_Name + " = Integer");
								}
								
							} else if (JSON_Thing.JSON_Object.get(Data_Name).getClass().equals(Double.class)) {
								_DB_Setting_Doubles.put(Data_Name, (JSON_Thing.JSON_Object.getDouble(Data_Name)));
								_Kiosk_Data.put(Data_Name, JSON_Thing.JSON_Object.getDouble(Data_Name));
								found_flag = true;
							} else if (JSON_Thing.JSON_Object.get(Data_Name).getClass().equals(Boolean.class)) {
								_DB_Setting_Flags.put(Data_Name, (JSON_Thing.JSON_Object.getBoolean(Data_Name)));
								_Kiosk_Data.put(Data_Name, JSON_Thing.JSON_Object.getBoolean(Data_Name));
								found_flag = true;
							} else {
								Paddy_Utils.Log_d(4096, "Sort_New_Settings()","=- " + namez.get(x).toString() + " = " + JSON_Thing.JSON_Object.get(namez.getString(x)).getClass().toString());
							}
						}
						if (!found_flag) {
							Paddy_Utils.Log_d(4096, "Sort_New_Settings()","-- " + Data_Name + " != NO-Match ");
							Paddy_Utils.Log_d(4096, "Sort_New_Settings()","Tail == " + Tail + "  " + Tail_Where);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Last_Error_Msg = e.getMessage();
					}
				}
				
				if (Existing_Items.size() > 0) {
					for (String Ext_Names: Existing_Items.keySet()) {
						if (_Kiosk_Data.containsKey(Ext_Names)) {
							_Kiosk_Data.remove(Ext_Names);
							Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "_Kiosk_Data Removed: " + Ext_Names, true);
						}
						if (_DB_Setting_Colors.containsKey(Ext_Names)) {
							_DB_Setting_Colors.remove(Ext_Names);
						}
						if (_DB_Setting_Flags.containsKey(Ext_Names)) {
							_DB_Setting_Flags.remove(Ext_Names);
						}
						if (_DB_Setting_Doubles.containsKey(Ext_Names)) {
							_DB_Setting_Doubles.remove(Ext_Names);
						}
						if (_DB_Setting_Ints.containsKey(Ext_Names)) {
							_DB_Setting_Ints.remove(Ext_Names);
						}
						if (_DB_Setting_Strings.containsKey(Ext_Names)) {
							_DB_Setting_Strings.remove(Ext_Names);
						}
						if (_DB_Setting_ALL_Strings.containsKey(Ext_Names)) {
							_DB_Setting_ALL_Strings.remove(Ext_Names);
						}	
					}
				}
				
				for (String Type_Names: _Element_Types.keySet()) {
					Paddy_Utils.Log_d(4096, "Sort_New_Settings()","Type_Name " + Type_Names + " == " + _Element_Types.get(Type_Names));
				}
			} else {
				// names() gives null for an object with no keys; returning here leaves Parsed_Flag
				// as it was and prunes nothing.
				Paddy_Utils.Log_d(4096, "Sort_New_Settings()", "JSON_Object.names() = NULL", true);
				return;
			}
            Paddy_Utils.Log_d(4096, "Sort_New_Settings()","END");
            
            // Reached only when no early return happened, which is what lets Save_To_DB proceed.
            Parsed_Flag = true;
            
        }
	}
	
	/**
	 * Each entry of the elements object whose value is itself an object replaces that element's
	 * property map, names absent from the new data are removed, and _Page_Elements is rebuilt from
	 * the result.
	 */
	private void Sort_Element_Data(JSONObject Element_Data) {
		// USE JSONObject NOT JSONArray
		int Element_Count = 0;
		int Property_Count = 0;
		
		JSONArray Element_Names = Element_Data.names();
		ConcurrentHashMap<String, Boolean> Existing_Names = new ConcurrentHashMap<String, Boolean>();
		
		for (String Current_Name: _Element_Data.keySet()) {
			Existing_Names.put(Current_Name, false);
		}
		
		// The null check covers an elements object with no keys, which then removes every existing
		// element.
		for (int x = 0; Element_Names != null && x < Element_Names.length(); x++) {
			Element_Count ++;
			String Element_Name = Element_Names.optString(x);
			
			try {
				// A non-object entry is skipped, and since its name stays in Existing_Names, an
				// element stored under that name is deleted below.
				if (Element_Data.get(Element_Name).getClass().equals(JSONObject.class)) {
					JSONObject Properties = Element_Data.optJSONObject(Element_Name);
					
					ConcurrentHashMap<String, Object> Property_Data = new ConcurrentHashMap<String, Object>();
					
					JSONArray Property_Names = Properties.names();
					
					for (int y = 0; Property_Names != null && y < Property_Names.length(); y ++) {
						Property_Count ++;
						String Property_Name = Property_Names.getString(y);
						
						// Only six-character values are converted, with full opacity forced:
						// "00FF00" becomes 0xFF00FF00. Values such as "#00FF00" are kept raw, and
						// a six-character value that fails to parse is logged and left out of the
						// map.
						if ((Property_Name.endsWith("color")) && (Properties.getString(Property_Name).length() == 6)) {
							try {
								Property_Data.put(Property_Name, 0xFF000000 | Integer.parseInt((Properties.getString(Property_Name)), 16));
							} catch (Exception Ex) {
								Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Exception: " + Ex.getMessage(), true);
							}
						} else {
							Property_Data.put(Property_Name, Properties.get(Property_Name));
						}
						
						// Counted by the class of the raw JSON value, not of what was stored.
						if (_Element_Types.containsKey(Properties.get(Property_Name).getClass().toString())) {
							_Element_Types.put(Properties.get(Property_Name).getClass().toString(), _Element_Types.get(Properties.get(Property_Name).getClass().toString()) + 1);
						} else {
							_Element_Types.put(Properties.get(Property_Name).getClass().toString(), 1);
						}
						
					}
					
					_Element_Data.put(Element_Name, Property_Data);
					if (Existing_Names.containsKey(Element_Name)) {
						Existing_Names.remove(Element_Name);
					}
				}
			} catch (JSONException e) {

				Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "JSONException: " + e.getMessage(), true);
			}
			
			
		}
		
		Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Element_Count: " + Element_Count);
		Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Property_Count: " + Property_Count);
		
		if (Existing_Names.size() > 0) {
			for (String E_Name: Existing_Names.keySet()) {
				if (_Element_Data.containsKey(E_Name)) {
					_Element_Data.remove(E_Name);
					Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Element Removed: " + E_Name, true);
				}
			}
		}

		// Cleared first so pages that lost all their elements disappear; the order id is parsed
		// before the page map is created, so a bad id never leaves an empty page entry.
		_Page_Elements.clear();
		for (String Elements_Name : _Element_Data.keySet()) {
			if (_Element_Data.get(Elements_Name).containsKey("page_name")) {
				String Page_Name = _Element_Data.get(Elements_Name).get("page_name").toString();
				
				
				try {
					Byte Page_Order_Id = Byte.parseByte(_Element_Data.get(Elements_Name).get("page_order_id").toString());
					if (!_Page_Elements.containsKey(Page_Name)) {
						_Page_Elements.put(Page_Name, new ConcurrentHashMap<String, Byte>());
					}
					_Page_Elements.get(Page_Name).put(Elements_Name, Page_Order_Id);
				} catch (Exception Ex) {
					Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Exception: " + Elements_Name + " " + Ex, true);
				}
			}
		}
		
		// Every inner map here has at least one entry, so index 0 exists; which order id is logged
		// depends on map iteration order.
		for (String Page_Namez : _Page_Elements.keySet()) {
			Paddy_Utils.Log_d(4096, "Sort_Element_Data()", "Page Name: " + Page_Namez + "  " + _Page_Elements.get(Page_Namez).values().toArray()[0]);
		}
	}

}
