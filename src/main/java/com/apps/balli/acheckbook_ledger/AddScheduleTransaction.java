/*
 * Lets the user create, edit or delete one scheduled (repeating) transaction for an account and
 * hands the result to LedgerDB. onCreate wires the views and, when the launching intent has
 * IS_UPDATE, fills them from the R_EXP_* extras. The user's choices are kept in activity fields
 * (cycleVal, freqPos, weekDayVal, monthNum, monthWeekDay, selectedDate, selectedRemindVal,
 * selectedCatId, isIncome). The calculator, category and date dialogs write back into those fields
 * through onDataPass, getCatData and ondate. The Save menu item checks the input and then either
 * updates the row directly or runs batchInsertionAsync, which calls the weekly or the general
 * batch insertion and then finishes the activity.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/*********************************************************************************************
 *	This file initializes views and perform saving scheduled transaction into DB
 *	This is also used by updateing scheduled transaction
 * 	
*********************************************************************************************/
public class AddScheduleTransaction extends AppCompatActivity implements View.OnClickListener, 
	CalcDialogFragment.OnDataPass, ChooseCatDialog.GET_CAT_DATA {
	/**
	 * Only read by the switch inside ondate, which compares it with itself.
	 */
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Opened in onCreate, reopened in onResume only if onDestroy has cleared it, and closed and
	 * set to null in onDestroy.
	 */
	LedgerDB mDbHelper;
	TextView amountTV, currSymbolTV, categoryTV, dateTV, weekTV, monthTV;
	RadioButton simpleRadio, complexRadio;
	Spinner remindSpinner, repeatSpinner, numberSpinner, weekSpinner;
	AutoCompleteTextView payeeTV;
	
	/**
	 * Index i holds the view with id weekday0..weekday6. These slots are filled only when
	 * showWeekdayCircle runs with cycleVal 1, so they stay null until the weekly cycle has been
	 * shown.
	 */
	TextView[] weekDayTVArr;
	/**
	 * One flag per weekday, 1 for selected and 0 for not. The save path joins these flags into
	 * r_week_mon_val.
	 */
	int[] weekDayVal;
	Button freqBtn;
	String[] reminderRepeatArr, weekStrArr;
	/**
	 * Weekly: seven comma-separated flags such as "0,1,0,0,0,1,0". Monthly complex option:
	 * "monthNum,monthWeekDay" such as "2,4". Otherwise null. The update restore in onCreate parses
	 * the same two formats.
	 */
	String r_week_mon_val = null;
	/**
	 * Digits in year-month-day order: setDate reads characters 0-4 as the year, 4-6 as the month
	 * and 6 onward as the day. The save path also parses the whole string as an int.
	 */
	String selectedDate;
	LinearLayout catLay;
	ImageButton catlistBtn;

	int mYear, mMonth, mDay;
	/**
	 * selectedRemindVal -1 means no reminder. freqPos is 1-based (1..50). cycleVal is the
	 * repeatSpinner position, where 1 is weekly and 2 is monthly. monthNum and monthWeekDay are
	 * the positions chosen in numberSpinner and weekSpinner.
	 */
	int isIncome = 0, selectedRemindVal = -1, freqPos = 1, cycleVal = 0, 
			monthNum = 0, monthWeekDay = 0, selectedCatId = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_schedule_transaction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	// Starts a new entry at "0". In update mode this is replaced by the stored amount before
    	// amountTV is filled at the end of onCreate.
    	GlobalConfig.costVal = "0";

        getSupportActionBar().setTitle(getString(R.string.scheduled_trans));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("ACC_NAME"));

        if (mDbHelper == null) {
        	mDbHelper = new LedgerDB(AddScheduleTransaction.this);
        }
  		mDbHelper.open();
  		
  		weekStrArr = getResources().getStringArray(R.array.weekStr);
	  	weekDayTVArr = new TextView[7];
	  	weekDayVal = new int[7];
  		
  		simpleRadio = (RadioButton) findViewById(R.id.simpleRadio);
  		complexRadio = (RadioButton) findViewById(R.id.complexRadio);
  		
	  	numberSpinner = (Spinner) findViewById(R.id.N_spinner);
	  	weekSpinner = (Spinner) findViewById(R.id.weekDaySpinner);
	  	
	  	repeatSpinner = (Spinner) findViewById(R.id.repeatSpinner);
		freqBtn = (Button) findViewById(R.id.freqBtn);
		
		categoryTV = (TextView) findViewById(R.id.categoryTV);
		catlistBtn = (ImageButton) findViewById(R.id.catlistBtn);
		setIconSize(catlistBtn);
		catLay = (LinearLayout) findViewById(R.id.catLay);

    	// Passes the current isIncome so the category chooser opens for the matching type. The
    	// choice comes back through getCatData.
    	catLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment dialog = ChooseCatDialog.newInstance(isIncome);
		        dialog.show(getSupportFragmentManager(), "ChooseCatDialog");
			}
		});
		
		//FOR PICKING DATES		
		//calendar object will give you year, month and day
		// Get current date by calender 
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		dateTV = (TextView) findViewById(R.id.dateTV);
		weekTV = (TextView) findViewById(R.id.weekTV);
		monthTV = (TextView) findViewById(R.id.monthTV);
		// The date starts as today. In update mode it is replaced by R_EXP_DATE further down.
		selectedDate = GlobalConfig.getCurrentDate();
		setDate(selectedDate);
		
		RelativeLayout dateLay = (RelativeLayout)findViewById(R.id.dateLay);
		dateLay.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  showDatePicker();
		      }
		});
		
		currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
		amountTV = (TextView) findViewById(R.id.amountTV);
		RelativeLayout amountLay = (RelativeLayout)findViewById(R.id.amountLay);
		amountLay.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  // Puts the current amount, or "0" when the field is empty, in
		    	  // GlobalConfig.costVal before the calculator opens. The result returns through
		    	  // onDataPass.
		    	  String val = amountTV.getText().toString().trim();
		    	  if(val == null || val.equals("")) {
		    		  GlobalConfig.costVal = "0";
		    	  }else {
		    		  GlobalConfig.costVal = val;
		    	  }

		    	  DialogFragment dialog = CalcDialogFragment.newInstance(false, false);
			      dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
		      }
		});
		
		payeeTV = (AutoCompleteTextView) findViewById(R.id.payeeTV);
		// fetchPayees returns null when there are no payees, and then the field gets no
		// suggestions.
		String[] payeeArr = fetchPayees();
		if(payeeArr != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, payeeArr);
			payeeTV.setThreshold(1);//will start working from first character
			payeeTV.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
		}
		
  		//FOR ADDING REMINDER TO SPINNER
  	    remindSpinner = (Spinner) findViewById(R.id.remindSpinner);
  	    String[] reminderArr = getResources().getStringArray(R.array.show_notify_option);
  	    //add list item to ArrayAdapter
  	    ArrayAdapter<String> typeAdapter1 = new ArrayAdapter<String>(this,
  	            android.R.layout.simple_spinner_item, reminderArr);
  	    //set drop down view
  	    typeAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  	    remindSpinner.setAdapter(typeAdapter1);
  	    remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Spinner position 0 is the no-reminder entry. So position 0 gives -1, and
				// position 1 gives reminder value 0.
				selectedRemindVal = pos-1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
  	    
  	    // Defaults to -1 for a new entry, which selects spinner position 0 on the next line.
  	    selectedRemindVal = getIntent().getIntExtra("R_EXP_REMIND_VAL", -1);
  	    remindSpinner.setSelection(selectedRemindVal + 1);//add one as the first item is the no-reminder option
  		
  		/*********************************************************************************************
  		 * UPDATE VIEW
  		*********************************************************************************************/
  	    Boolean isUpdate = getIntent().getBooleanExtra("IS_UPDATE", false);
  	    // Fills every view from the extras of the stored row. The order matters, because the
  	    // weekday views must exist before their saved flags are applied.
  	    if(isUpdate) {
  	    	isIncome = getIntent().getIntExtra("R_IS_INCOME", 0);
  	    	
  	    	selectedCatId = getIntent().getIntExtra("R_EXP_CAT_ID", -1);
  	    	String catName = getIntent().getStringExtra("R_EXP_CAT_NAME");
  	    	if(catName == null || catName.equals("")) {
  	    		categoryTV.setText(getString(R.string.uncategorized));
  	    	}else {
  	    		categoryTV.setText(catName);
  	    	}
  	    	
  	    	String catColor = getIntent().getStringExtra("R_EXP_CAT_COLOR");
  	    	if(catColor == null || catColor.equals("")) {
  	    		catLay.setBackgroundColor(Color.parseColor("#CCCCCC"));
  	    	}else {
  	    		catLay.setBackgroundColor(Color.parseColor(catColor));
  	    	}
  	    	// The icon drawable is looked up by the name "caticon" followed by the icon id, so
  	    	// extra value 5 loads drawable caticon5.
  	    	catlistBtn.setBackgroundResource(getResources().getIdentifier("caticon"+getIntent().
  	    			getIntExtra("R_EXP_CAT_ICON_ID", 0), "drawable", getPackageName()));
  	    	
  			setIconSize(catlistBtn);
  	    	
  	    	float amount = getIntent().getFloatExtra("R_EXP_AMOUNT", 0);
  	    	// Converts the stored amount back to text so the amount field at the end of onCreate
  	    	// shows it.
  	    	GlobalConfig.costVal = GlobalConfig.floatToString(amount);

  	    	selectedDate = getIntent().getStringExtra("R_EXP_DATE");
  	    	setDate(selectedDate);//set selected Date
	  	    payeeTV.setText(getIntent().getStringExtra("R_EXP_PAYEE_NAME"));

	  	    // cycleVal must be set before doRepeatFunction. With cycleVal 1, doRepeatFunction
	  	    // fills weekDayTVArr, and the restore loop below reads those views.
	  	    cycleVal = getIntent().getIntExtra("R_EXP_REPEAT_CYCLE", 0);
	  		doRepeatFunction();	
	  	    // The button text is the 1-based count itself, for example 3 for every third cycle.
	  	    freqPos = getIntent().getIntExtra("R_EXP_REPEAT_FREQ", 1);
			freqBtn.setText(""+freqPos);
			
			// cycleVal already equals this position, so the repeatSpinner listener skips its
			// redraw and the restored weekday or month choices are kept.
			repeatSpinner.setSelection(cycleVal);
			
			//For Week and Month
			r_week_mon_val = getIntent().getStringExtra("R_EXP_WEEK_MON_VAL");
			// For each "1" flag, passing 0 to setWeekSelection highlights that day and stores 1.
			// Days with "0" stay as doRepeatFunction left them, which is unselected.
			if(cycleVal == 1 && r_week_mon_val!=null) {
				String[] val = r_week_mon_val.split(",");
				for(int i=0;i<val.length;i++) {
					if(Integer.parseInt(val[i])==1) {
						weekDayVal[i] = setWeekSelection(weekDayTVArr[i].getId(), 0);
					}
				}
			}else if(cycleVal == 2 && r_week_mon_val!=null) {
				String[] val = r_week_mon_val.split(",");
				// Monthly values are the two saved spinner positions, for example "2,4" gives
				// monthNum 2 and monthWeekDay 4.
				monthNum = Integer.parseInt(val[0]);
				monthWeekDay = Integer.parseInt(val[1]);
				// Restores the complex monthly option: both spinners become clickable and the
				// complex radio button is checked.
				numberSpinner.setClickable(true);
				weekSpinner.setClickable(true);
				complexRadio.setChecked(true);
	  			simpleRadio.setChecked(false);
				//SET SELECTION
				numberSpinner.setSelection(monthNum);
				weekSpinner.setSelection(monthWeekDay);
			}
  	    }else {
  	    	/**
	  		 * INPUT VIEW
  	    	 * set Repeat frequency 
	  		*/
  	    	doRepeatFunction();
  	    }
  	    
  		// Runs for both add and update, after costVal has its final value.
  		currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
  		amountTV.setText(GlobalConfig.costVal);
    }
    
    /**
     * Fills repeatSpinner from R.array.recurring_reminder, shows or hides the weekday and monthly
     * panels for the current cycleVal, and attaches the listeners for the cycle spinner and the
     * frequency button.
     */
    private void doRepeatFunction() {
  		reminderRepeatArr = getResources().getStringArray(R.array.recurring_reminder);//get data into arrList
  	    //add list item to ArrayAdapter
  	    ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
  	            android.R.layout.simple_spinner_item, reminderRepeatArr);
  	    //set drop down view
  	    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  	    repeatSpinner.setAdapter(typeAdapter);
  	    
  	    showWeekdayCircle();
  	    showMonthRecOption();
  	    
  	    repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The listener can fire when the adapter is set or the selection is restored. The
				// comparison makes sure the panels are rebuilt, and the weekday choices reset,
				// only when the cycle really changes.
				if(cycleVal != pos){
					cycleVal = pos;
					showWeekdayCircle();
		  			showMonthRecOption();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
  	    
  	    freqBtn.setOnClickListener(new View.OnClickListener() {				
  			@Override
  			public void onClick(View v) {
  				// A single-choice list of 1..50 with the current frequency checked. freqPos is
  				// 1-based, so freqPos 3 preselects index 2.
  				new AlertDialog.Builder(AddScheduleTransaction.this)
  			    .setSingleChoiceItems(get50Numbers(), freqPos-1, null)
  			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  			        @Override
  			        public void onClick(DialogInterface dialog, int whichButton) {			        		
  			            dialog.dismiss();
  			            // Reads the 0-based checked index, shows its label, and then stores it
  			            // 1-based. Choosing "3" gives index 2, the button shows "3", and freqPos
  			            // becomes 3.
  			            freqPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
  			            freqBtn.setText(get50Numbers()[freqPos]);
  			            freqPos = freqPos + 1;
  			        }
  			    })
  			    .show();
					}
  			}); 
    }
    
    /**
     * Labels "1" to "50". Index i holds i+1.
     */
    private String[] get50Numbers() {
    	String[] numbers = new String[50];
    	for(int i=0;i<50;i++) {
    		numbers[i] = ""+(i+1);
    	}
    	return numbers;
    }
    
    /**
     * With the weekly cycle, binds weekday0..weekday6 to the array, labels them from
     * R.array.weekStr and resets every flag to 0. Any other cycle hides the panel, and weekDayVal
     * keeps its values.
     */
    private void showWeekdayCircle() {
		LinearLayout weekDayLay = (LinearLayout) findViewById(R.id.weekdayLay);
  		if(cycleVal == 1) {
  			weekDayLay.setVisibility(View.VISIBLE);
  			
  			String[] weekStr = getResources().getStringArray(R.array.weekStr); 
  			for(int i=0;i<weekDayTVArr.length; i++) {
  				// The ids are looked up by the name "weekday" plus the index, so the layout must
  				// define weekday0 to weekday6.
  				int id = getResources().getIdentifier("weekday"+i, "id", getPackageName());
  				weekDayTVArr[i] = (TextView) findViewById(id);
  				weekDayTVArr[i].setOnClickListener(this);
  				weekDayTVArr[i].setText(weekStr[i]);
  				
  				/**
  				 * PASS VALUE 1 TO MAKE UNSELECTED
  				 */
  				weekDayVal[i] = setWeekSelection(id,1);
  			}
  			
  			/*** IF ITS FROM ADD THEN SELECT TODAY ***/
  			if(!getIntent().getBooleanExtra("IS_UPDATE", false)) {
	  			// today is our current date , which will provide us name of current day of week
  				Calendar c = Calendar.getInstance();
		  	    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day-1 picks weekday0 for Sunday.
		  	    // Toggling that cleared flag preselects today only when adding.
		  	    int day = c.get(Calendar.DAY_OF_WEEK);
		  	    weekSwitch(weekDayTVArr[day-1].getId());
  			}
  		}else {
  			weekDayLay.setVisibility(View.GONE);
  		}
  	}

	/**
	 * Only the weekday views register this activity as their click listener, so every click
	 * toggles one weekday.
	 */
	@Override
	public void onClick(View v) {
		weekSwitch(v.getId());		
	}
	
	/**
	 * Maps a weekday view id to its index and toggles that flag. Ids that are not weekday views
	 * fall through and change nothing.
	 */
	private void weekSwitch(int id) {
		/**
		 * CHANGE SELECTION MODE
		 */
		switch(id) {
		case R.id.weekday0:
			weekDayVal[0] = setWeekSelection(id, weekDayVal[0]);
			break;
		case R.id.weekday1:
			weekDayVal[1] = setWeekSelection(id, weekDayVal[1]);
			break;
		case R.id.weekday2:
			weekDayVal[2] = setWeekSelection(id, weekDayVal[2]);
			break;
		case R.id.weekday3:
			weekDayVal[3] = setWeekSelection(id, weekDayVal[3]);
			break;
		case R.id.weekday4:
			weekDayVal[4] = setWeekSelection(id, weekDayVal[4]);
			break;
		case R.id.weekday5:
			weekDayVal[5] = setWeekSelection(id, weekDayVal[5]);
			break;
		case R.id.weekday6:
			weekDayVal[6] = setWeekSelection(id, weekDayVal[6]);
			break;
		}
	}
	
	/**
	 * Set selection mode for week days
	 */
	private int setWeekSelection(int id, int whichSelected) {
		// Toggles from the value passed in. 0 draws the day as selected and returns 1; any other
		// value draws it as unselected and returns 0. Callers store the return value in
		// weekDayVal.
		TextView tv = (TextView) findViewById(id);
		if(whichSelected == 0) {
			//SELECT WEEKDAY
			tv.setBackgroundResource(R.drawable.week_selected);
			tv.setTextColor(Color.WHITE);
			whichSelected = 1;
		}else {
			//UNSELECT WEEKDAY
			tv.setBackgroundResource(R.drawable.week_normal);
			tv.setTextColor(Color.DKGRAY);
			whichSelected = 0;
		}
		return whichSelected;
	}
	
	/**
	 * With the monthly cycle, shows the panel, sets up the simple/complex radio pair and fills the
	 * number and weekday spinners. The spinner positions go into monthNum and monthWeekDay.
	 */
	private void showMonthRecOption() {
		LinearLayout monRecLay = (LinearLayout) findViewById(R.id.monRecOption);
  		if(cycleVal == 2) {
  			monRecLay.setVisibility(View.VISIBLE);
  			
  			// The two radio buttons are switched by hand. The simple option also makes both
  			// spinners unclickable, and the save path stores monthly values only when complexRadio
  			// is checked.
  			simpleRadio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					simpleRadio.setChecked(true);
					complexRadio.setChecked(false);
					numberSpinner.setClickable(false);
					weekSpinner.setClickable(false);
				}
			});
  			
  			complexRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					complexRadio.setChecked(true);
		  			simpleRadio.setChecked(false);
		  			numberSpinner.setClickable(true);
		  			weekSpinner.setClickable(true);
				}
			});
  			
  			/**
  			 * FOR NUMBER SPINNER
  			 */
  			String[] nArr = getResources().getStringArray(R.array.number);
  			//add list item to ArrayAdapter
  		    ArrayAdapter<String> typeAdapter1 = new ArrayAdapter<String>(this,
  		            android.R.layout.simple_spinner_item, nArr);
  		    //set drop down view
  		    typeAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  		    numberSpinner.setAdapter(typeAdapter1);
  	  	    numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Stores the spinner position as monthNum. The save path joins it with
					// monthWeekDay into "monthNum,monthWeekDay".
					if(monthNum!=pos) {
						monthNum = pos;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
  	  	    
  	  	    /**
  			 * FOR WEEK SPINNER
  			 */
  			String[] weekArr = getResources().getStringArray(R.array.weekStr);//get data into arrList
  			//add list item to ArrayAdapter
  		    ArrayAdapter<String> typeAdapter2 = new ArrayAdapter<String>(this,
  		            android.R.layout.simple_spinner_item, weekArr);
  		    //set drop down view
  		    typeAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  		    weekSpinner.setAdapter(typeAdapter2);
  	  	    weekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					if(monthWeekDay!=pos){
						monthWeekDay = pos;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
  		}else {
  			monRecLay.setVisibility(View.GONE);
  		}
	}
	
	/**
	 * Example: if characters 4-6 are "03", the Calendar month index is 2. dateTV shows the day
	 * digits, weekTV the weekday name, and monthTV the text GlobalConfig.getFormattedMonth builds
	 * from the first six characters.
	 */
	private void setDate(String date) {
		final Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6))-1, 
				Integer.parseInt(date.substring(6)));
		dateTV.setText(date.substring(6));
		// DAY_OF_WEEK is 1-based with Sunday first, so Sunday reads weekStrArr[0].
		weekTV.setText(weekStrArr[(c.get(Calendar.DAY_OF_WEEK)-1)]);

        monthTV.setText(GlobalConfig.getFormattedMonth(AddScheduleTransaction.this, 
        		date.substring(0, 6), true));
	}
    
    private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		* Set Up Current Date Into dateTV
		*/
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		// The picker always opens on the current date, whatever selectedDate holds.
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		* Set Call back to capture selected date
		*/
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}
    
   DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
       @Override
       public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The switch compares the constant with itself, so this branch always runs.
		switch (DATE_DIALOG_ID) {
		    case DATE_DIALOG_ID:
		        mYear = year;
		        mMonth = monthOfYear;
		        mDay = dayOfMonth;
		        
		        // The year is joined with the month (shifted from 0-based to 1-based) and the day,
		        // both formatted by getDoubleDigitValue. setDate reads these by fixed character
		        // positions, so each must take two characters.
		        selectedDate = mYear + GlobalConfig.getDoubleDigitValue(mMonth + 1)+ 
					GlobalConfig.getDoubleDigitValue(mDay);
		        setDate(selectedDate);
		        break;
			}
       }
   };

    /**
     * Copies column 0 of every payee row into an array sized from the row count. It returns null,
     * having closed the cursor, when the cursor is null or empty.
     */
    private String[] fetchPayees() {
		Cursor cursor = mDbHelper.fetchPayees();
		if(cursor!=null && cursor.getCount() > 0) {
			String[] payees = new String[cursor.getCount()];
			int i=0;
			while (cursor.moveToNext()) {           
				payees[i] = cursor.getString(0);
				i=i+1;
			}
			cursor.close();
			return payees;
		}else {
			if(cursor != null) cursor.close();
			return null;
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
	    Boolean isUpdate = getIntent().getBooleanExtra("IS_UPDATE", false);
	    if(isUpdate) {
	        // In update mode the cancel item becomes Delete, and onOptionsItemSelected shows the
	        // delete confirmation for it.
	        menu.findItem(R.id.cancelBtn).setTitle(getString(R.string.delete));
	    	menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_discard);
	    }
	    return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.saveBtn:
		    // The notify date is computed only when a reminder is chosen. Otherwise it stays null
		    // and selectedRemindVal -1 is saved.
		    String selectedNotifyDate = null;
		    if(selectedRemindVal != -1) {
		    	selectedNotifyDate = GlobalConfig.getNotifyDate(selectedRemindVal, selectedDate);
		    }

	    	// Cleared on every save, so cycles other than weekly or complex monthly save null.
	    	r_week_mon_val = null;
		    float amount = 0;
		    boolean isWeekSelected = false;
	    	// Reads the shown text rather than GlobalConfig.costVal, so calculator results
	    	// delivered through onDataPass are what get saved.
	    	String costStr = amountTV.getText().toString().trim();
	    	String payeeStr = payeeTV.getText().toString().trim();
			if(costStr != null && !costStr.equals("")) {
				amount = GlobalConfig.stringToFloat(costStr);
			}
			
		    // The amount must be above zero, then the payee must not be empty. Each failure puts
		    // an error on its field and nothing is saved.
		    if(amount > 0) {
				if (payeeStr != null && !payeeStr.equals("")) {
					//FOR WEEKLY SELECTED DAY
					if(cycleVal == 1) {//1 for Weekly
						/********************************************************************
						 * Save selected day
						********************************************************************/
						for(int i=0;i<7;i++) {
							// Builds the seven flags in index order, for example "1,0,0,0,0,0,1"
							// for days 0 and 6, and notes whether any flag is 1. The monthly
							// branch below instead writes two numbers.
							if(i==0)
								r_week_mon_val = ""+ weekDayVal[i];
							else
								r_week_mon_val = r_week_mon_val + ","+ weekDayVal[i];
							
							/********************************************************************
							 * To check if weekday is selected or not
							********************************************************************/
							if(!isWeekSelected && weekDayVal[i]==1) {
								isWeekSelected = true;
							}
						}
					}else if(cycleVal == 2 && complexRadio.isChecked()) {//2 for Monthly
						/**
						 * FOR MONTHLY REPEAT
						 * If complex option is selected
						 */
						r_week_mon_val = monthNum+","+monthWeekDay;
					}
					
					/*****************************************************************
					 * To check if weekday is selected when Cycle = Weekly
					 *****************************************************************/
					if(cycleVal == 1 && !isWeekSelected) {
						// This break leaves the switch, so no database call is made when the
						// weekly cycle has no day selected.
						Toast.makeText(this, getString(R.string.must_select_weekday), Toast.LENGTH_LONG).show();
						break;
					}
					
				    if(getIntent().getBooleanExtra("IS_UPDATE", false)){//Updating
				    	// Both values are fixed-width date digits, so comparing them as ints
				    	// orders them by date.
				    	int updateDate = Integer.parseInt(selectedDate);
				    	int today = Integer.parseInt(GlobalConfig.getCurrentDate());
				    	if(updateDate > today) {//future date: update only
					    	// A future start date is updated in place and the activity finishes at
					    	// once.
					    	mDbHelper.updateScheduleTrans(getIntent().getStringExtra("R_EXP_ID")
					    			, amount, 
					    		getIntent().getIntExtra("ACC_ID", -1), payeeStr, selectedDate, 
					    		selectedNotifyDate, isIncome, selectedRemindVal, r_week_mon_val, 
					    		cycleVal, freqPos, selectedCatId);
					    	finish();
				    	}else{
				    		// A start date of today or earlier is handled by the task: it deletes
				    		// the stored row (flag "true") and then inserts the series again.
				    		new batchInsertionAsync().execute(new String[]{costStr,payeeStr, "true"});
				    	}
				    }else{//INSERTION
				    	// A new schedule always goes through the batch task, with "false" so
				    	// nothing is deleted first.
				    	new batchInsertionAsync().execute(new String[]{costStr,payeeStr,"false"});
				    }

				} else {
					payeeTV.setError(getString(R.string.missing_input));
				}
			}else {
				amountTV.setError(getString(R.string.missing_input));
			}
            break;
        case R.id.cancelBtn:
        	if(getIntent().getBooleanExtra("IS_UPDATE", false)) {
        		showDialogForDelete();
        	}else {
        		finish();
        	}
            break;
        }
        // Reached after every handled item, including a save that returned early through break.
        return super.onOptionsItemSelected(item);
    }
    
    private void showDialogForDelete() {
	    // 1. Instantiate an AlertDialog.Builder with its constructor
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.delete_confirmation))
	           .setCancelable(true)
	           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	    // Deletes by the R_EXP_ID extra and then closes the screen. The negative
	            	    // button only dismisses the dialog.
	            	    mDbHelper.deleteScheduleTrans(getIntent().getStringExtra("R_EXP_ID"));
	            	    finish();
	               }
	           })
	           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	    
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.setIcon(android.R.drawable.ic_dialog_alert);
	    alert.show();
    }

	@Override
    public void onResume() {
        super.onResume();
        //Open Database
        if(mDbHelper==null) {
        	// Opens a helper only when onDestroy has cleared it. The helper made in onCreate is
        	// already open.
        	mDbHelper = new LedgerDB(AddScheduleTransaction.this);
    		mDbHelper.open();
        }
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
        // Closes and clears the helper so that onResume would create a fresh one.
        if(mDbHelper != null) {
        	mDbHelper.close();
        	mDbHelper = null;
        }
    }
    
	@Override
	public void onDataPass(String data) {
	    //check fo null and size must be greater than 0
	    if(data != null && data.length() > 0) {
	    	// Ignores empty results. Otherwise it shows the calculator text as the amount, with
	    	// the currency symbol refreshed.
	    	if(amountTV != null && currSymbolTV != null) {
	    		currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
	    		amountTV.setText(data);
	    	}
	    }
	}
    
	/************************
	 * WORK ON BATCH INSERTION/UPDATE
	 ************************/
    class batchInsertionAsync extends AsyncTask<String, String, String>{

		/**
		 * Gets its parameters as {amount text, payee, "true"/"false" update flag}. The other
		 * values are read from activity fields at run time.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// In update mode the old row is removed before the new series is inserted.
				if(Boolean.parseBoolean(params[2])) {
					mDbHelper.deleteScheduleTrans(getIntent().getStringExtra("R_EXP_ID"));
				}
				
				// Weekly schedules take the seven-flag string. All other cycles go to
				// batchInsertion with the month spinner positions as well.
				if(cycleVal == 1) {
					mDbHelper.weeklyBatchInsertion(GlobalConfig.stringToFloat(params[0]), 
							getIntent().getIntExtra("ACC_ID", -1), params[1], selectedDate, 
							isIncome, cycleVal, freqPos, r_week_mon_val, selectedRemindVal, 
							selectedCatId);
				}else {
					mDbHelper.batchInsertion(GlobalConfig.stringToFloat(params[0]), 
							getIntent().getIntExtra("ACC_ID", -1), params[1], selectedDate, 
							isIncome, cycleVal, freqPos, r_week_mon_val, monthNum, 
							monthWeekDay, selectedRemindVal, selectedCatId);
				}
			} catch(Exception e) {
				// Exceptions are only printed, so onPostExecute still runs and the activity
				// closes.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
	    protected void onProgressUpdate(String... progress) {

	    }
	 
		@Override
		protected void onPostExecute(String unused) {
			// Closes the screen once the database work has finished, whether it succeeded or
			// failed.
			finish();
		}
    }
    
    /**
     * Makes the button a square whose side comes from getWidth and crops the icon to fill it.
     */
    private void setIconSize(ImageButton img) {
		int btnWidth = getWidth();
		LinearLayout.LayoutParams lp_logo = new LinearLayout.LayoutParams(btnWidth, btnWidth);
		img.setLayoutParams(lp_logo);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	private int getWidth() {
		// The side is 14% of the screen width in pixels with integer division: 1080 px gives
		// 14*1080/100 = 151.
		DisplayMetrics metrics = GlobalConfig.getScreenWidthHeightInPixel(AddScheduleTransaction.this);
		//SETTING 14% OF WIDTH PIXEL TO BE ICON WIDTH
		int height = 14*metrics.widthPixels/100; 
		return height;
	}

	/**
	 * Callback from the category chooser. It stores the id and the income flag, which the save
	 * path then uses, and it keeps the old name or colour when the chooser returns null for
	 * either.
	 */
	@Override
	public void getCatData(int catId, String catName, String catColor, int catIconId, int isCatIncome) {
		selectedCatId = catId;
		isIncome = isCatIncome;
		if(catName != null) {
			categoryTV.setText(catName);
		}
		
		if(catColor != null) {
			catLay.setBackgroundColor(Color.parseColor(catColor));
		}
		
		// Looks up the icon by the name "caticon" plus the id, as the update restore in onCreate
		// does, and then resizes it again.
		catlistBtn.setBackgroundResource(getResources().getIdentifier("caticon"+catIconId, "drawable", getPackageName()));

		setIconSize(catlistBtn);
	}
}
