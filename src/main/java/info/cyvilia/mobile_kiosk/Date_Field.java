package info.cyvilia.mobile_kiosk;

import java.util.Calendar;

final class Date_Field {

	static Page_Manager.Field_Check_Interface[] Field_Tester = {

	//** Mobile Phone **

	new Page_Manager.Field_Check_Interface() { 
		@Override
		public Boolean Check_Field_Data(Page_Manager.Field_Data Field_Data_Ref, int Option_Bits) {
			String Number_Text = Field_Data_Ref.Field_Object.getText().toString();
			Boolean Check_Result;
			// check for leading zero/ one and remove if(first) digit
			if(Number_Text.length() > 1 && "01".contains(Number_Text.substring(0, 1)))
				Number_Text = Number_Text.substring(1);
			// A 4-character text loses its last character when that character is 0 or 1.
			if(Number_Text.length() == 4 && "01".contains(Number_Text.substring(3)))
				Number_Text = Number_Text.substring(0, 3);

			// Any change is written back and reported as failure, so the field must be checked
			// again after the rewrite.
			if(!Number_Text.equals(Field_Data_Ref.Field_Object.getText().toString())) {
				Paddy_Utils.Log_d(128, "Check_Field_Data(0)", "Number_Text = " + Number_Text);
				Field_Data_Ref.Field_Object.setText(Number_Text);
				Check_Result = false;
			} else if(Number_Text.length() < 10) {
				if((Option_Bits & 1) != 1)
					Field_Data_Ref.Start_Error_Display("10-digit Number");
				Check_Result = false;
			} else if(!Paddy_Utils.isMobile(Number_Text)) {
				if((Option_Bits & 1) != 1)
					Field_Data_Ref.Start_Error_Display("Invalid Number");
				Check_Result = false;
			} else {
				// Only a number that passes every check is stored as the active mobile number.
				Field_Data_Ref.that.Active_Mobile = Number_Text;
				Check_Result = true;
			}
			return Check_Result;
		}
	},
	//** E-Mail **
	new Page_Manager.Field_Check_Interface() { 
		@Override
		public Boolean Check_Field_Data(Page_Manager.Field_Data Field_Data_Ref, int Option_Bits) {
			// The address needs a dot in the domain and a final label of 2 to 6 letters.
			String Email_Pat = "^[0-9a-zA-Z]*([0-9a-zA-Z]+[-._+])*[0-9a-zA-Z]+@[0-9a-zA-Z]+([-.][0-9a-zA-Z]+)*([0-9a-zA-Z]*[.])[a-zA-Z]{2,6}$";
			Boolean Check_Result;
			if(!Field_Data_Ref.Field_Object.getText().toString().matches(Email_Pat)) {
				if((Option_Bits & 1) != 1)
					Field_Data_Ref.Start_Error_Display("Invalid E-Mail");
				Check_Result = false;
			} else 
				Check_Result = true;
			return Check_Result;
		}
	},
	//** Date **
	new Page_Manager.Field_Check_Interface() {
		@Override
		public Boolean Check_Field_Data(Page_Manager.Field_Data Field_Data_Ref, int Option_Bits) {
			String current_value = Field_Data_Ref.Field_Object.getText().toString();
			String old_value = "";
			// From this caller, key_type & 3 is always 1 or 3, never 2.
			String Returned_Value = Date_Field_Check(current_value, (byte) (1 | (Option_Bits & 2)), old_value);
			// The field is rewritten only when the normalised text differs from what is shown.
			if(!Field_Data_Ref.Field_Object.getText().toString().equals(Returned_Value)) {
				Field_Data_Ref.Field_Object.setText(Returned_Value);
			}
			Paddy_Utils.Log_d(128, "Field_Check_Interface(2)", "current_value = " + current_value + "  Returned_Value = " + Returned_Value
					+ "  Len = "+Returned_Value.length());
			Boolean Check_Result;
			// a full date has 10 characters, a short date (allowed with option bit 16) has 6
			if((Option_Bits & 1) != 1 && Returned_Value.length() != 10 && (Returned_Value.length() != 6 ||  (Option_Bits & 16)!=16)) {
				Field_Data_Ref.Start_Error_Display("Invalid Date");
				Check_Result = false;
			} else {
				// This is the same length rule as above, applied silently.
				Check_Result = !(Returned_Value.length() != 10  && (Returned_Value.length() != 6 || (Option_Bits & 16)!=16));
			}
			return Check_Result;
		}
	},
		
		
	
	//** Not Blank **
	new Page_Manager.Field_Check_Interface() {
		@Override
		public Boolean Check_Field_Data(Page_Manager.Field_Data Field_Data_Ref, int Option_Bits) {
			boolean Has_Text =  (Field_Data_Ref.Field_Object.getText().toString().length()>0);
			if(!Has_Text && (Option_Bits & 1) != 1)
				Field_Data_Ref.Start_Error_Display(Field_Data_Ref.Field_Object.getHint().toString()+" Please");
			return Has_Text;
		}
	},
	//** Always accepted **
	new Page_Manager.Field_Check_Interface() {
		@Override
		public Boolean Check_Field_Data(Page_Manager.Field_Data Field_Data_Ref, int Option_Bits) {
			return true;
		}
	}

	};
	
	
	/**
	 * Reads the digits of current_value as month, day and year and returns them rebuilt as
	 * "MM/DD/YYYY", or as much of it as was typed. Characters other than 0-9 are dropped.
	 */
	public static String Date_Field_Check(String current_value, byte key_type, String old_value) {
		final int this_year = Calendar.getInstance().get(Calendar.YEAR);
		String clean_date;
		if((key_type & 3) == 2 && !(current_value.substring(current_value.length() - 1, 1) != "/" && old_value.substring(old_value.length() - 1, 1) != "/" )) {
			clean_date = current_value.substring(0, current_value.length() - 1);
		} else {
			int active_section_id = 0;
			int active_section_position = 0;
			// The sections are ordered month, day, year. A year is accepted only up to the current
			// year.
			int[] section_limit_values = { 12, 31, this_year } ;
			int[] section_limits = { 2, 2, 4 };
			Integer[] section_values = { -1, -1, -1 };
			int[] section_sizes = new int[3];
			// active section and position
			for(int x = 0; x < current_value.length(); x++) {
				boolean char_accepted_flag = false;
				int active_value;
				
				int working_value = current_value.charAt(x);
				// skip anything that is not a digit, and any digit after a complete date
				if(working_value < 48 || working_value > 57 || active_section_id > 2) {
					continue;
				}
				working_value = current_value.charAt(x) - 48;
				// Get active value
				if(section_values[active_section_id] > 0) {
					active_value = section_values[active_section_id]*10 + working_value;
				} else {
					active_value = working_value;
				}
				
				// new value (reset active value)
				if(active_section_position == 0) {
					section_sizes[active_section_id] = 1;
					section_values[active_section_id] = working_value;
					char_accepted_flag=true;
					if(active_section_id < 2 && (key_type & 3) != 2) {
						
						// no prediction is made for month and day
						if(section_values[active_section_id] > section_limit_values[active_section_id]/10) {
						}
						
					} else if(active_section_id == 2 && (key_type & 3) != 2 && x == current_value.length() ) {
						// predict nothing - just add the century
						if(section_values[active_section_id] <= (this_year-this_year/100*100)/10) {
							// Add current century
							section_values[active_section_id] = section_values[active_section_id] + this_year/100*10;
						} else {
							// Add previous century
							section_values[active_section_id] = section_values[active_section_id] + (this_year/100-1)*10;
						}
					}
					
				} else {
					// prevent leading zero
					if(section_values[active_section_id] == 0 && working_value == 0) {
						char_accepted_flag = false;
						continue;
					}
					section_sizes[active_section_id]++;
								
					// add char to section
					if(active_value <= section_limit_values[active_section_id] && active_value > 0) {
						section_values[active_section_id] = active_value;
						char_accepted_flag=true;
						
						// Two-digit year typed as last key that is not a century prefix: add the century
						if(active_section_id == 2 && (key_type & 3) != 2 && x == current_value.length()-1 && active_section_position == 1 && section_values[active_section_id] != this_year/100 && section_values[active_section_id] != this_year/100-1) {
							if(section_values[active_section_id] <= (this_year-this_year/100*100)) {
								// Add current century
								section_values[active_section_id] = section_values[active_section_id] + (this_year/100*100);
							} else {
								// Add previous century
								section_values[active_section_id] = section_values[active_section_id] + ((this_year/100-1)*100);
							}
						}
						
					// ..or add digit and overflow to next section
					} else {
						// If the digit would push the value past the limit, it starts the next
						// section instead. For example, "13" gives month 1 and day 3, and the
						// output is "01/3". A year has no next section, so the digit is dropped.
						if(active_value > section_limit_values[active_section_id] && active_section_id < 2) {
							active_section_id++;
							section_values[active_section_id] = working_value;
							active_section_position = 1;
							char_accepted_flag=false;
						}
						if(active_section_id == 2 && (key_type & 3) != 2 && x == current_value.length() ) {
							// predict nothing - just add the century
							if(section_values[active_section_id] <= (this_year-this_year/100*100)) {
								// Add current century
								section_values[active_section_id] = section_values[active_section_id] + (this_year/100*10);
							} else {
								// Add previous century
								section_values[active_section_id] = section_values[active_section_id] + ((this_year/100-1)*10);
							}
						}
					}
				}
				// add next section char position
				if(char_accepted_flag) {
					active_section_position++;
					// next section
					if(section_limits[active_section_id] <= active_section_position) {
						active_section_position = 0;
						active_section_id++;
					}
				}
			}

			clean_date = "";
			// Build date field
			for(byte t = 0; t < 3; t++) {
				 // Output stops at the first section that was never set, because t = 10 ends the
				 // loop.
				 if(section_values[t] > -1) {
					// Add leading zeros
					if(t < 2 && ((section_values[t].toString().length() < section_limits[t] && (section_values[t+1] > 0 || section_values[t] * 10 > section_limit_values[t])) || (t == 0 && section_values[t] == 1 && section_sizes[0] > 1) || (t == 1 && section_values[t] > 0 && section_sizes[t] > 1 && section_values[t] < 10))) {
						clean_date += "0";
					}
					clean_date += section_values[t].toString();
					// Add following slash
					if(t < 2 && (section_values[t] * 10 > section_limit_values[t] || section_values[t+1] > 0 || (t == 0 && section_values[0] == 1 && section_sizes[0] > 1) || (t == 1 && section_sizes[t] > 1))) {
						clean_date += "/";
					}
				} else {
					t = 10;
				}
			}
		}
		return clean_date;

	}

}
