/*
 * Manages the input fields of one kiosk page and turns on-screen key presses into edits, field
 * moves and number submission. Index 0 of Field_IDs is always the mobile-number field, checked by
 * Date_Field.Field_Tester[0]; extra fields are added later with Add_Input_Field. A key press goes
 * through Press_Button(View) to the int or String handler, which edits the active field, and then
 * Check_Next works out whether a "Next" key can be offered. Find_Field and Set_Active_Field move
 * the focus and run the checks. Error messages are shown in the field itself and cleared by
 * Time_Check once page bit 0x02 has been set long enough.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One instance exists per page; the touch listener finds the right instance through
 * that.Page_Managers, indexed by view id divided by 1000.
 */
@SuppressLint("NewApi")
public class Page_Manager
{
	/**
	 * Validation callback for a field; Check_Bits carries the field's 0x10 bit plus caller bits
	 * such as 1 (probe) or 2 (backspace key).
	 */
	public interface Field_Check_Interface
	{
		public Boolean Check_Field_Data(Field_Data Check_Data, int Check_Bits);
	}
	/**
	 * Inner, non-static class, so its error display can set the owning page's _Page_Bits and
	 * _Active_Display_TimeStamp.
	 */
	public class Field_Data
	{
		public String Field_Name;
		public TextView     Field_Object;
		public int		    Field_ID;
		public int		    Max_Length;
		public int          Field_Bits;
		/**
		 * Text saved when an error message replaces the field text, put back by End_Error_Display.
		 */
		public String       Active_Data = "";
		private int         Was_Color;
		public Kiosk_Main_Activity that;
		public Field_Check_Interface    Field_Check;
		private Kiosk_Main_Activity.Inputs_Field_Data       Input_Field_Data;
		/**
		 * Bit 0x01 marks that an error message is showing in this field.
		 */
		private int				Display_Bits = 0;
		/**
		 * Tracks whether the view is right-aligned for overflowing text, so gravity is only
		 * changed when the state flips.
		 */
		private boolean				Right_Side_Flag = false;

		public Field_Data(Kiosk_Main_Activity Main_Activity, int _Field_ID, int _Max_Length, int _Field_Bits, String _Field_Name)
		{
			this.Field_ID = _Field_ID;
			this.Max_Length = _Max_Length;
			this.Field_Bits = _Field_Bits;
			this.Field_Name = _Field_Name;

			this.that = Main_Activity;
			if (this.that == null)
			{
				Paddy_Utils.Log_d(128, "Field_Data", "Main_Activity IS NULL", true);
			}
			// The view is looked up at once, so the activity's layout must already hold a view
			// with this id.
			this.Field_Object = (TextView) Main_Activity.findViewById(this.Field_ID);

		}
		public Field_Data(int _Field_ID, int _Max_Length, int _Field_Bits, Page_Manager Page_Mgr, Kiosk_Main_Activity.Inputs_Field_Data _Field_Data)
		{
			// The tag name of the input data becomes Field_Name, which Fill_Submit_Fields uses as
			// the key for the submitted value.
			this(Page_Mgr.that, _Field_ID, _Max_Length, _Field_Bits,_Field_Data.Tag_Name);

			this.Field_Object.setOnTouchListener(Page_Mgr.Field_Touch_Listener);
			this.Input_Field_Data = _Field_Data;


		}
		/**
		 * Returns true only if an error was showing; it puts back the saved text and colour and
		 * clears bit 0x01.
		 */
		public boolean End_Error_Display()
		{
			boolean Result = true;
			if ((this.Display_Bits & 0x01) == 1)
			{
				if(this.Active_Data != this.Field_Object.getText().toString())
				{
					this.Field_Object.setText(this.Active_Data);
				}
				this.Field_Object.setTextColor(this.Was_Color);
				this.Display_Bits &= ~0x01;
			}
			else
			{
				Result = false;
			}
			return Result;
		}
		public boolean Start_Error_Display(String Err_Message)
		{
			// Text is saved only on the first error, so a second error in a row does not save the
			// previous error message as the field's data.
			if ((this.Display_Bits & 0x01) == 0)
			{
				this.Active_Data = this.Field_Object.getText().toString();
				// The colour to restore is fixed at black, not read from the view.
				this.Was_Color = Color.BLACK;
			}

			this.Field_Object.setText(Err_Message);
			this.Display_Bits |= 0x01;
			// Setting page bit 0x02 and the timestamp lets Time_Check on the owning page clear
			// this message later.
			_Page_Bits = _Page_Bits | 0x02;
			_Active_Display_TimeStamp = Kiosk_Submitter.Check_Time();
			this.Field_Object.setTextColor(Color.RED);

			return true;
		}
		public void Set_Field_Check(Field_Check_Interface _Field_Checker)
		{
			this.Field_Check = _Field_Checker;
		}
		public boolean Check_Field()
		{
			return this.Check_Field(0);
		}
		/**
		 * With no checker the field counts as valid. Java gives & higher precedence than |, so for
		 * Field_Bits 0x12 and caller bits 1 the checker receives 0x10 | 1 = 0x11.
		 */
		public boolean Check_Field(int Field_Check_bits)
		{
			boolean Result;

			if(this.Field_Check == null)
			{
				Paddy_Utils.Log_d(128, "Check_Field()", "Field_Check == Null", false);
				Result = true;
			}
			else
			{
				Paddy_Utils.Log_d(128, "Check_Field()", "Field_Check NOT Null", false);
				Result = this.Field_Check.Check_Field_Data(this, this.Field_Bits & 0x10 | Field_Check_bits);
			}
			return Result;
		}
		/**
		 * Only fields built from Inputs_Field_Data are measured, so the mobile field is skipped.
		 * It always returns true.
		 */
		public boolean Check_Field_Len()
		{
			if(this.Input_Field_Data != null)
			{
				float[] font_sizes = {this.Field_Object.getTextSize(), 0f};
				// The measured width is read back from font_sizes[1]. If it exceeds the view
				// width, the text is right-aligned with horizontal scrolling so its end stays in
				// view. Once it fits again, it is centred.
				if(this.that.Test_Font_Width(this.Field_Object.getText().toString(), font_sizes))
				{
					if(font_sizes[1] > this.Field_Object.getWidth())
					{
						if(this.Right_Side_Flag == false)
						{
							this.Right_Side_Flag = true;
							this.Field_Object.setHorizontallyScrolling(true);
							this.Field_Object.setGravity(Gravity.RIGHT);
						}
					}
					else
					{
						if(this.Right_Side_Flag == true)
						{
							this.Field_Object.setGravity(Gravity.CENTER_HORIZONTAL);
							this.Right_Side_Flag = false;
						}
					}
				}
					
			}
			return true;
		}
		/**
		 * Looks the view up again by Field_ID and reattaches the touch listener, so a new view
		 * under the same id responds to taps.
		 */
		public boolean Reset_Data(int _Max_Length, int _Field_Bits, Page_Manager Page_Mgr)
		{
			Paddy_Utils.Log_d(128, "Field_Data.Reset_Data()", "this.Field_Object = " + (this.Field_Object == null) + "  this.Field_ID = " + this.Field_ID);
			this.Max_Length = _Max_Length;
			this.Field_Bits = _Field_Bits;
			this.Field_Object = (TextView) this.that.findViewById(this.Field_ID);
			this.Field_Object.setOnTouchListener(Page_Mgr.Field_Touch_Listener);
			return true;
		}
		/**
		 * Looks the view up only when it is still null, then sets the listener again.
		 */
		public boolean Apply_Listener(Page_Manager Page_Mgr)
		{
			if(this.Field_Object == null)
			{
				this.Field_Object = (TextView) this.that.findViewById(this.Field_ID);
			}
			this.Field_Object.setOnTouchListener(Page_Mgr.Field_Touch_Listener);
			return true;
		}
	}
	/**
	 * Ordered fields of the page; the list position is the field number used by _Active_Field_ID
	 * and Set_Active_Field.
	 */
	private ArrayList<Field_Data> Field_IDs = new ArrayList<Field_Data>();
	/**
	 * Index into Field_IDs of the field that receives key presses; 0 is the mobile field.
	 */
	private int		    _Active_Field_ID = 0;
	/**
	 * Page bits: 0x02 marks an error display or pause, 0x1c lengthens the watchdog delay, and 0x30
	 * widens the active border.
	 */
	private int         _Page_Bits = 0;
	/**
	 * Check_Time() value at the last error display, compared by Time_Check.
	 */
	private int         _Active_Display_TimeStamp;
	private int         _Page_ID;


	// Pointer to Main Class
	public Kiosk_Main_Activity that;
	/**
	 * Can be null; Check_Next tests it before use.
	 */
	public Keyboard_Manager Alpha_Keyboard;

	// Listener method for when tapping on a Field
	public View.OnTouchListener Field_Touch_Listener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only ACTION_DOWN is handled, but true is returned for every event, so the view
			// consumes them all.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// View ids encode their page as id / 1000, so a field with id 2005 belongs to page
				// 2.
				int Page_Array_ID = v.getId() / 1000;
				Paddy_Utils.Log_d(128, "Field_Touch_Listener.onTouch()",
						"Touched " + v.getTag() + "  event = " + MotionEvent.actionToString(event.getAction())+ " Page_ID = " + Page_Array_ID);

				that.Page_Managers[Page_Array_ID].Find_Field(v.getId());
				Watch_Dog.Reset(
						1,
						10000L
						);
				
				// Longer delay for pages with extra-delay bits set
				if((that.Page_Managers[Page_Array_ID].Get_Page_Bits() & 0x1c) > 0)
				{
					Paddy_Utils.Log_d(128, "Field_Touch_Listener.onTouch()",
							that.Page_Managers[Page_Array_ID].Get_Page_Bits()
							+ " Extra_delay =  " 
							+ (((that.Page_Managers[Page_Array_ID].Get_Page_Bits() & 0x1c) / 4) * 15000 + 10000)
						);
					Watch_Dog.Reset(
							1,
							(((that.Page_Managers[Page_Array_ID].Get_Page_Bits() & 0x1c) / 4) * 15000 + 10000)
							);
				}
			}
			return true;
		}

	};

	/**
	 * Builds the mobile field at index 0 as numeric (bit 1) with a maximum of 10 characters.
	 */
	public Page_Manager(Kiosk_Main_Activity Main_Activity, int Page_Array_ID, int Page_Bits, int Mobile_ID)
	{
		this._Page_ID = Page_Array_ID;
		this._Page_Bits = Page_Bits;

		this.that = Main_Activity;
		this.Field_IDs.add(0,new Field_Data(Main_Activity, Mobile_ID, 10, 1, "mobile"));
		this.Set_Field_Check(0, Date_Field.Field_Tester[0]);
	}

	/**
	 * Clears every added field and rebuilds only the mobile field, so callers must add extra
	 * fields again.
	 */
	public void Reset_Object(int Page_Bits, int Mobile_ID)
	{
		this._Page_Bits = Page_Bits;
		this.Field_IDs.clear();
		this.Field_IDs.add(0,new Field_Data(this.that, Mobile_ID, 10, 1, "mobile"));
		this.Set_Field_Check(0, Date_Field.Field_Tester[0]);

	}


	/**
	 * Clears error messages in every field and the page's 0x02 bit once Check_Time() has moved
	 * more than one unit past the last error display.
	 */
	public void Time_Check()
	{
		if((this._Page_Bits & 0x02) == 0x02)
		{
			if(this._Active_Display_TimeStamp + 1 < Kiosk_Submitter.Check_Time())
			{
				for(int x = 0; x < this.Field_IDs.size(); x++)
				{
					this.Field_IDs.get(x).End_Error_Display();
				}
				this._Page_Bits &= ~0x02;
			}
		}
		
		
	}

	/**
	 * The mobile field is always checked; other fields only when required (bit 0x02). The first
	 * failure returns false.
	 */
	public boolean Final_Field_Check()
	{
		boolean Result;

		for(int Field_Num = 0; Field_Num < this.Field_IDs.size(); Field_Num++ )
		{
			if(Field_Num == 0
				|| (this.Field_IDs.get(Field_Num).Field_Bits & 0x02) == 0x02)
			{
				if(!this.Field_IDs.get(Field_Num).Check_Field())
				{
					return false;
				}
			}
		}
		Result = true;

		return Result;
	}

	/**
	 * Returns false only when the field is empty and there is no earlier field to go back to.
	 */
	private boolean Press_Backspace_Button()
	{
		boolean Result = true;
		Field_Data PB_Field_Data = Field_IDs.get(_Active_Field_ID);
		TextView Temp_Field = (TextView) that.findViewById(PB_Field_Data.Field_ID);
		String Temp_Field_Text = Temp_Field.getText().toString();

		if (Temp_Field_Text.length() > 0)
		{
			// Test for Date Field to delete Slash.
			if ((PB_Field_Data.Field_Bits & 0x08) == 0x08
					&& Temp_Field_Text.length() > 1
					&& Temp_Field_Text.endsWith("/")
					)
			{
				Temp_Field_Text = Temp_Field_Text.substring(0,Temp_Field_Text.length()-1);
			}

			Temp_Field_Text = Temp_Field_Text.substring(0,Temp_Field_Text.length()-1);
			Temp_Field.setText(Temp_Field_Text);
		}
		else if(_Active_Field_ID > 0 && PB_Field_Data.Field_Object.getText().length() == 0)
		{
			this.Set_Active_Field(_Active_Field_ID - 1);
		}
		else
		{
			Result = false;
		}

		return Result;
	}

	/**
	 * Integer tags are key codes for Press_Button(int); other tags are text, where "<" means
	 * backspace. Numeric fields (bit 1) ignore non-Integer tags.
	 */
	public void Press_Button(View Button_View) 
	{
		String Field_Text = "";
		int Key_Type_ID = 0;
		Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(View)", "ID = " + Button_View.getId());

		Field_Data PB_Field_Data = Field_IDs.get(_Active_Field_ID);
		Field_Text = PB_Field_Data.Field_Object.getText().toString();


		// While the activity is in pause mode (0x02), any key only re-runs Check_Next.
		if ((that.Active_Display_Bits & 0x02) == 0x02) // In a Pause Screen
		{
			Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(View)", "Active_Display_Bits = " + that.Active_Display_Bits, true);
			this.Check_Next();
		}
		else
		{
			Field_IDs.get(_Active_Field_ID).End_Error_Display();
			that.Active_Display_TimeStamp = Kiosk_Submitter.Check_Time();

			Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(View)", "X.getTag() = " + Button_View.getTag().toString());

			if ((PB_Field_Data.Field_Bits & 0x01) == 0x01)
			{
				Field_Text.replaceAll("\\D", ""); // Take out non-numbers
				if (Button_View.getTag().getClass() != Integer.class)
				{
					Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(View)", "Button Tag NOT an INT, is of Type " + String.valueOf(Button_View.getTag().getClass()), true);
				}
				else
				{
					switch ((int) Button_View.getTag())
					{
						case -1: // Backspace
						Paddy_Utils.Log_d(128, "Press_Button(View)", "Backspace Key 1", true);
						this.Press_Backspace_Button();
						// Key type 2 is passed to Check_Next and on to the field checker so it can
						// tell a backspace apart from other keys.
						Key_Type_ID = 2;
						break;

						default:
							this.Press_Button((int) Button_View.getTag());
							break;
					}
				}
			}
			else // not PB_Field_Data.Field_Bits1
			{
				if (Button_View.getTag().getClass() == Integer.class)
				{
					switch ((int) Button_View.getTag())
					{
						case -1: // Backspace
						Paddy_Utils.Log_d(128, "Press_Button(View)", "Backspace Key 2", true);
						this.Press_Backspace_Button();
						Key_Type_ID = 2;
						break;

						default:
							this.Press_Button((int)Button_View.getTag());
							break;
					}
				}
				else
				{
					Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(View)", "Regular Key Pressed " + Button_View.getTag());
					if (Button_View.getTag().toString().equals("<"))
					{
						this.Press_Backspace_Button();
						Key_Type_ID = 2;

					}
					else
					{
						this.Press_Button(Button_View.getTag().toString());
					}
				}
			}
			// Skipped while the page shows an error, so that message is not replaced straight
			// away.
			if ((this._Page_Bits & 0x02) != 0x02)
			{
				this.Check_Next(Key_Type_ID);
				// Check Text length for scrolling
				Field_IDs.get(_Active_Field_ID).Check_Field_Len();
			}
		}


	}

	/**
	 * Codes: -1 backspace, 10 clear, 12 enter and submit, 13 next field, 0-9 digits and 11 the
	 * digit zero. It returns false when submission or the key is refused.
	 */
	private boolean Press_Button(int Button_Num)
	{
		boolean Result = false;
		
		Field_Data PB_Field_Data = Field_IDs.get(_Active_Field_ID);
		String Temp_Field_Text = PB_Field_Data.Field_Object.getText().toString();


		switch(Button_Num)
		{
				case -1:
					this.Press_Backspace_Button();
					break;
				case 10:
					PB_Field_Data.Field_Object.setText("");
					break;
				case 12:

					Paddy_Utils.Log_d(128, "Press_Button(int)", "Button 12 Pressed");

					if(!this.Final_Field_Check())
					{
						// Pause this Page until the error display ends
						this._Page_Bits |= 0x02;
						return Result;
					}

					// The submitted text is read from the page's number view, while the length and
					// format tests use that.Active_Mobile.
					String Number_Text = that.Number_Text_View[this._Page_ID].getText().toString();

					// Test on number of digits
					if (that.Active_Mobile.length() == 10)
					{
						if(!Paddy_Utils.isMobile(that.Active_Mobile))
						{
							that.Number_Text_View[this._Page_ID].setText("Invalid Number");
							that.Active_Display_Bits |= 0x01;				// We're in Text Display mode

							return Result;
						}
						//
						// Submit Number
						//
						that.Active_Display_Bits |= 0x02;				// We're in Pause Display mode
						that.Main_Submitter.Submit_Enter(Number_Text, this._Page_ID, 0);
					}
					else
					{
						that.Number_Text_View[this._Page_ID].setText("10-digit Number");
						that.Active_Display_Bits |= 0x01;				// We're in Text Display mode

						return Result;
					}
					break;
				case 13:
					Paddy_Utils.Log_d(128, "Press_Button(int)", "Button 13 Pressed " + this._Active_Field_ID);
					if(this.Field_IDs.size() > this._Active_Field_ID + 1)
					{
						this.Find_Field(this.Field_IDs.get(this._Active_Field_ID + 1).Field_ID);
					}
					break;

				default:
					// A digit is added only below Max_Length. When the field reaches Max_Length
					// the focus moves on: with 9 of 10 digits typed, one more digit fills the
					// mobile field and Find_Field activates field 1 if it exists.
					if ((Button_Num >= 0 && Button_Num <= 9) || Button_Num == 11)
					{
						if(Temp_Field_Text.length() < PB_Field_Data.Max_Length)
						{
							if ((PB_Field_Data.Field_Bits & 0x01) == 0x01)
							{
								Temp_Field_Text = Temp_Field_Text.replaceAll("\\D", ""); // Take out non-numbers
							}
							if (Button_Num == 11) // "0"
							{
								Temp_Field_Text += "0";
							}
							else
							{
								Temp_Field_Text += Button_Num;
							}

							PB_Field_Data.Field_Object.setText(Temp_Field_Text);
						}
						if(Temp_Field_Text.length() >= PB_Field_Data.Max_Length)
						{
							if(this.Field_IDs.size() > this._Active_Field_ID + 1)
							{
								this.Find_Field(this.Field_IDs.get(this._Active_Field_ID + 1).Field_ID);
							}
						}
					}
					else
					{
						Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(int)", "Unknown Int Key Pressed: " + Button_Num, true);
						return Result;
					}
					break;
		}
		return true;
	}

	/**
	 * Keys are added only below Max_Length. In numeric fields non-digits are stripped after
	 * adding, so a letter leaves the text unchanged.
	 */
	private boolean Press_Button(String button_Text)
	{
		Field_Data PB_Field_Data = Field_IDs.get(_Active_Field_ID);
		TextView Temp_Field = (TextView) that.findViewById(PB_Field_Data.Field_ID);
		String Temp_Field_Text = Temp_Field.getText().toString();

		if (Temp_Field_Text.length() < PB_Field_Data.Max_Length)
		{
			Temp_Field_Text += button_Text;

			if ((PB_Field_Data.Field_Bits & 0x01) == 0x01)
			{ // No string based Keys for numeric
				Temp_Field_Text = Temp_Field_Text.replaceAll("\\D", ""); // Take out non-numbers
				Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(String)", "Clean off the Non-numbers", true);

			}
			Temp_Field.setText(Temp_Field_Text);
			Temp_Field.getLayout().getWidth();
			that.Test_Font_Width(Temp_Field_Text, new float[]{(float)10, (float)10});

		}
		else
		{ // Too Long for the Field
			Paddy_Utils.Log_d(128, "Page_Manager.Press_Button(String)", "Field Too LONG", true);

		}
		return true;

	}
	public void PM_Watch_Dog_Reset()
	{
		PM_Watch_Dog_Reset(0);
	}
	/**
	 * Uses the same delay formula as the touch listener plus Extra_Delay_MS; page bits 0x04 with
	 * 3000 extra give 28000 ms.
	 */
	public void PM_Watch_Dog_Reset(int Extra_Delay_MS)
	{
		Paddy_Utils.Log_d(128, "PM_Watch_Dog_Reset()",
				this._Page_Bits
				+ " Extra_delay =  "
				+ (((this._Page_Bits & 0x1c) / 4) * 15000 + 10000 + Extra_Delay_MS)
			);
		Watch_Dog.Reset(
				1,
				(((this._Page_Bits & 0x1c) / 4) * 15000 + 10000 + Extra_Delay_MS)
				);

	}
	public boolean Check_Next()
	{
		return this.Check_Next(0);
	}
	/**
	 * Returns whether the next field could be reached now, and sets the "Next" label to match. It
	 * probes with Find_Field option 1, which runs the checks but shows no error and does not move
	 * the focus.
	 */
	public boolean Check_Next(int Key_Type_Bits)
	{
		boolean Show_Next_Flag = false;
		boolean Next_Checked_Flag = false;

		if(this.Field_IDs.size() > this._Active_Field_ID + 1)
		{
			if(this.Field_IDs.get(this._Active_Field_ID).Field_Check != null)
			{
				// Bit 1 is always added so the checker knows this is a probe; the result only
				// matters for required fields.
				Next_Checked_Flag = this.Field_IDs.get(this._Active_Field_ID).Field_Check.Check_Field_Data(
						this.Field_IDs.get(this._Active_Field_ID),
						(this.Field_IDs.get(this._Active_Field_ID).Field_Bits & 0x10) | (Key_Type_Bits | 1)
				);
			}
			
			if ((this.Field_IDs.get(this._Active_Field_ID).Field_Bits & 0x02) == 0x02)
			{
				// A required field with no checker never gets a true result here, so no "Next" is
				// offered after it.
				if(Next_Checked_Flag == true)
				{
					Show_Next_Flag = this.Find_Field(this.Field_IDs.get(_Active_Field_ID + 1).Field_ID, 1);
				}
			}
			else
			{
				Show_Next_Flag = this.Find_Field(this.Field_IDs.get(_Active_Field_ID + 1).Field_ID, 1);
			}
		}
		else
		{ // Last Field Active
			// On the last field its checker runs for its effects only. A missing checker throws,
			// and the exception is caught and logged.
			if(this._Active_Field_ID > 0) // Last Field - non-mobile
			{
				try
				{
					this.Field_IDs.get(this._Active_Field_ID).Field_Check.Check_Field_Data(
							this.Field_IDs.get(this._Active_Field_ID),
							1
					);
				}
				catch(Exception ex)
				{
					Paddy_Utils.Log_d("Check_Next(" + Key_Type_Bits + ")", "Exception: this._Active_Field_ID=" + this._Active_Field_ID + " " + ex.getMessage(),true);
				}
					
			}

			Paddy_Utils.Log_d(128, "Check_Next(" + Key_Type_Bits + ")", " SKIP NEXT CHECK this._Active_Field_ID = " + this._Active_Field_ID);
			// The mobile field is checked again even when it is not active.
			Date_Field.Field_Tester[0].Check_Field_Data(this.Field_IDs.get(0), 1);
		}

		// Pages with only the mobile field have no Next key to label.
		if (this.Field_IDs.size() > 1)
		{
			this.that.Number_Buttons[this._Page_ID][12].setText(Show_Next_Flag ? "Next" : "");
			if (this.Alpha_Keyboard != null)
			{
				this.Alpha_Keyboard.Show_Next(Show_Next_Flag);
			}
		}
		return Show_Next_Flag;
	}
	/**
	 * Starts at 1, so the mobile field is never added as extra data.
	 */
	public boolean Fill_Submit_Fields(Kiosk_Submitter.Submit_Data Active_Submit)
	{
		for(int Field_Num = 1; Field_Num < Field_IDs.size(); Field_Num++)
		{
			Active_Submit.Add_Extra_Data(
				this.Field_IDs.get(Field_Num).Field_Name,
				this.Field_IDs.get(Field_Num).Field_Object.getText().toString()
			);
		}
		
		return true;
	}
	public int Get_Active_Field_ID()
	{
		return this._Active_Field_ID;
	}
	/**
	 * Returns null when Field_ID is outside the list; the argument is a list index, not a view id.
	 */
	public TextView Get_Field_Ref(int Field_ID)
	{
		TextView Result = null;
		if(Field_ID >= 0 && this.Field_IDs.size() > Field_ID)
		{
			// Bounds check
			Field_Data PB_Field_Data = Field_IDs.get(Field_ID);
			Result = PB_Field_Data.Field_Object;
		}
		return Result;
	}
	/**
	 * Acts only when this page is the activity's active page. The watchdog gets 3000 ms extra
	 * before the focus changes.
	 */
	public boolean Set_Active_Field(int Field_Num)
	{
		boolean Result = false;

		if(this.Field_IDs.size() > Field_Num
			&& that.Active_Page_Id == this._Page_ID)
		{
			PM_Watch_Dog_Reset(3000);

			this._Active_Field_ID = Field_Num;
			// The mobile field gets its listener again, since Apply_Listener also looks up a
			// missing view.
			if(this._Active_Field_ID > 0)
			{
				this.Field_IDs.get(0).Apply_Listener(this);
			}

			if (this._Active_Field_ID == 0)
			{ // Hiding Text Display since back to mobile
				this.that.Active_Display_Bits = this.that.Active_Display_Bits & ~0x04;
			}
			else
			{ // Showing Text Display since turning into Fields
				this.that.Active_Display_Bits |= 0x04;
			}
			int active_border_width = 3;

			// Expanding border from the page bits
			active_border_width += ((this._Page_Bits & 0x30) / 8);

			if(this.Field_IDs.size() > 1)
			{
				for(int Field_Loop_ID = 0; Field_Loop_ID < this.Field_IDs.size(); Field_Loop_ID++)
				{
					this.that.Extra_Input_View.get(this.Field_IDs.get(Field_Loop_ID).Field_ID).GDraw_Input.setStroke(
						Field_Num == Field_Loop_ID ? active_border_width : 1,
						Field_Num == Field_Loop_ID ? Color.RED : Color.BLACK
					);
				}
			}
			if (this.that.Page_Array_Alpha_Keyboards[this._Page_ID] != null)
			{
				//
				// Numeric fields use the number buttons
				//
				if ((this.Field_IDs.get(Field_Num).Field_Bits & 0x1001) != 0)
				{
					this.that.Page_Array_Alpha_Keyboards[this._Page_ID].setVisibility(View.INVISIBLE);
					this.that.Page_Array_Buttons[this._Page_ID].setVisibility(View.VISIBLE);
				}
				else
				{
					this.Alpha_Keyboard.Key_Settings((this.Field_IDs.get(Field_Num).Field_Bits & 0x20) != 0
							, (this.Field_IDs.get(Field_Num).Field_Bits & 0x100) != 0
							, this.Check_Next());
					this.that.Page_Array_Alpha_Keyboards[this._Page_ID].setVisibility(View.VISIBLE);
					this.that.Page_Array_Buttons[this._Page_ID].setVisibility(View.INVISIBLE);
				}
			}
			Result = true;
		}
		return Result;
	}
	/**
	 * Returns the field's index. An existing view id keeps its position and only gets new limits
	 * and bits; a new one is appended at the end.
	 */
	public int Add_Input_Field(int Field_ID, int Max_Len, int Field_Bits, Kiosk_Main_Activity.Inputs_Field_Data _Field_Data)
	{
		int Result,x;
		for(x = 0; x < this.Field_IDs.size(); x++)
		{
			if (this.Field_IDs.get(x).Field_ID == Field_ID)
			{
				this.Field_IDs.get(x).Reset_Data(Max_Len, Field_Bits, this);
				return x;
			}
		}

		Field_Data New_Field = new Field_Data(Field_ID, Max_Len, Field_Bits, this, _Field_Data);
		
		this.Field_IDs.add(New_Field);
		Result = this.Field_IDs.indexOf(New_Field);

		return Result;
	}
	public boolean Find_Field(int Field_ID)
	{
		return this.Find_Field(Field_ID, 0);
	}
	/**
	 * Option bit 1 makes this a probe: the checks run, but no error is shown and the focus does
	 * not change.
	 */
	public boolean Find_Field(int Field_ID, int Option_Bits)
	{
		boolean Result = false;
		int New_Field_Num = -1;
		
		if (that.Active_Page_Id == _Page_ID)
		{
			Paddy_Utils.Log_d(128, "Find_Field(" + Field_ID + ", " + Option_Bits + ")", "Field_ID = " + Field_ID);

			for(int Field_Num = 0; Field_Num < this.Field_IDs.size(); Field_Num++)
			{
				if(this.Field_IDs.get(Field_Num).Field_ID == Field_ID)
				{
					New_Field_Num = Field_Num;
					break;
				}
			}
			if(New_Field_Num == -1) // Not Found error 
			{
				Paddy_Utils.Log_d(128, "Find_Field(" + Field_ID + ", " + Option_Bits + ")", "New_Field_Num Not Found");
				return Result;
			}

			// No field after the mobile field can be reached until the mobile number passes its
			// check.
			if(New_Field_Num > 0)
			{// Test the Mobile Number
				if(!Date_Field.Field_Tester[0].Check_Field_Data(this.Field_IDs.get(0), Option_Bits))
				{
					Paddy_Utils.Log_d(128, "Find_Field(" + Field_ID + ", " + Option_Bits + ")", "Mobile Not Valid");
					return Result;
				}
			}
			//
			// Check if Moving to Previous or Next Field and if so check
			//
			if(New_Field_Num > this._Active_Field_ID)
			{
				// Moving to Next field
				if ((this.Field_IDs.get(this._Active_Field_ID).Field_Bits & 2) == 2) // Required field
				{
					// Check if this.Field_IDs.get(this._Active_Field_ID) is Empty
					if (this.Field_IDs.get(this._Active_Field_ID).Field_Object.getText().length() == 0)
					{
						// Field is Empty, don't skip empty
						Paddy_Utils.Log_d(128, "Find_Field(" + Field_ID + ", " + Option_Bits + ")", "Error Message for missing data");
						if((Option_Bits & 1) != 1)
						{
							// The error text is the field's hint followed by " Please", so every
							// required field needs a hint.
							this.Field_IDs.get(this._Active_Field_ID).Start_Error_Display(this.Field_IDs.get(this._Active_Field_ID).Field_Object.getHint().toString() + " Please");
						}
						return Result;
					}
					if (this.Field_IDs.get(this._Active_Field_ID).Check_Field(this.Field_IDs.get(this._Active_Field_ID).Field_Bits & 0x10 | Option_Bits) == false)
					{
						// Field is NOT Valid, block move to next field
						return Result;
					}
				}
			}
			else
			{
				Paddy_Utils.Log_d(128, "Find_Field(" + Field_ID + ", " + Option_Bits + ")", "New_Field_Num = " + New_Field_Num + " _Active_Field_ID = " + this._Active_Field_ID);
			}			
			if((Option_Bits & 1) != 1)
			{
				this.Set_Active_Field(New_Field_Num);
			}
			Result = true;
		}

		return Result;
	}
	/**
	 * Gives field 0 a new view id, looks its view up again and refreshes the Next key.
	 */
	public boolean Reset_Mobile(int Mobile_Field_ID)
	{
		if(this.Field_IDs.get(0).Field_ID != Mobile_Field_ID)
		{
			this.Field_IDs.get(0).Field_ID = Mobile_Field_ID;
		}
		Field_Data Temp_Field_Data = Field_IDs.get(0);
		this.Field_IDs.get(0).Reset_Data(Temp_Field_Data.Max_Length, Temp_Field_Data.Field_Bits, this);
		this.Check_Next();
		return true;
	}
	public int Get_Page_Bits()
	{
		return this._Page_Bits;
	}

	/**
	 * An index past the end is logged and ignored.
	 */
	public void Set_Field_Check( int Field_Num, Field_Check_Interface Field_Tester)
	{
		if(Field_Num >= this.Field_IDs.size())
		{
			Paddy_Utils.Log_d(128, "Set_Field_Check()", "Field_Num Not Found", true);
		}
		else
		{
			this.Field_IDs.get(Field_Num).Set_Field_Check(Field_Tester);
		}

	}
	/**
	 * Logs each Field_Data with its default toString, which prints the object identity rather than
	 * the field's contents.
	 */
	public void List_Fields()
	{
		for(int x = 0; x<this.Field_IDs.size(); x++)
		{
			Paddy_Utils.Log_d(128, "List_Fields()", "x = " + x + "  this.Field_IDs = " + this.Field_IDs.get(x));
		}
	}
	public int Get_Page_ID()
	{
		return this._Page_ID;
	}
}
