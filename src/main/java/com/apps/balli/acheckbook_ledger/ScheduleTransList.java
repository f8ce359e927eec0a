/*
 * Shows the scheduled transactions of one account, passed in as the ACC_ID and ACC_NAME extras, as
 * a list grouped under month headings. Each onResume starts an AsyncTask that reads the rows from
 * LedgerDB into ExpenseDataHolder objects off the UI thread, then swaps them into arrList and
 * rebuilds the rowLay views on the UI thread. Tapping a row opens AddScheduleTransaction in update
 * mode with that row's fields as extras, and the menu's add item opens it empty. The database
 * helper is opened in onCreate and closed in onDestroy, so the background read relies on it
 * staying open while the activity lives.
 */
package com.apps.balli.acheckbook_ledger;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleTransList extends AppCompatActivity{
	
	/**
	 * Opened once per activity instance and shared by the background fetch; set to null on
	 * destroy.
	 */
	LedgerDB mDbHelper;
	/**
	 * Container that every pass of onPostExecute empties and refills with headers, rows and
	 * divider lines.
	 */
	LinearLayout rowLay;
	ArrayList<ExpenseDataHolder> arrList;
	/**
	 * Weekday names indexed from Sunday at 0, so the array needs at least seven entries.
	 */
	String[] weekStr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.scheduled_trans));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("ACC_NAME"));
		if (mDbHelper == null){
			mDbHelper = new LedgerDB(this);
		}
		mDbHelper.open();
        weekStr = getResources().getStringArray(R.array.weekStr);
		arrList = new ArrayList<ExpenseDataHolder>();
		rowLay = (LinearLayout) findViewById(R.id.rowLay);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The helper is normally already open from onCreate, so it is only recreated and opened
		// when it has been set to null.
		if (mDbHelper == null){
			mDbHelper = new LedgerDB(this);
			mDbHelper.open();
		}
		// A new task is started on every resume, so returning from the add or edit screen reloads
		// the list and shows the changes.
		new showScheduleListAsync().execute("");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	class showScheduleListAsync extends AsyncTask<String, String, String>{
		// Each fetch fills its own list, which onPostExecute hands to arrList, so an earlier fetch
		// still running never adds to the rows of a later one.
		ArrayList<ExpenseDataHolder> list = new ArrayList<ExpenseDataHolder>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is cleared on the UI thread; the background fetch fills the task's own list,
			// which replaces it, so rows from the earlier pass are not repeated.
			if(arrList != null){
				arrList.clear();
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			try{
				fetchScheduleTrans(list);
			}
			catch(Exception e){
				// A failed fetch leaves the list with whatever rows were read before the failure,
				// and only those rows are shown.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			arrList = list;
			if(rowLay != null){
				rowLay.removeAllViews();	
			}
			// With no rows, a single centred message takes the place of the list.
			if((arrList==null) || (arrList.size()==0)){
				TextView text = new TextView(ScheduleTransList.this);
				text.setText(getString(R.string.no_schedule_info));
				text.setPadding(10, 40, 10, 10);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				rowLay.addView(text);
			}
			else{
				showScheduleTransList();
			}
		}
	}
	
	/**
	 * Runs on the background thread. It fills the given list with one holder per cursor row, in the
	 * order the query returns them.
	 */
	private void fetchScheduleTrans(ArrayList<ExpenseDataHolder> arrList){
		// An intent without ACC_ID queries with -1.
		Cursor c = mDbHelper.fetchScheduleTrans(getIntent().getIntExtra("ACC_ID", -1));
		if(c != null && c.getCount() > 0){
			while(c.moveToNext()){
				ExpenseDataHolder edh = new ExpenseDataHolder();
				edh.setExpId(c.getString(c.getColumnIndexOrThrow("r_exp_id")));
				String dateToStore = c.getString(c.getColumnIndexOrThrow("r_exp_date"));
				edh.setExpDate(dateToStore);
        		// The first six characters of the stored date, year and month, are kept as the
        		// note and later serve as the month grouping key.
        		edh.setExpNote(dateToStore.substring(0, 6));
				edh.setExpAmount(c.getFloat(c.getColumnIndexOrThrow("r_exp_amount")));
				edh.setExpIsIncome(c.getInt(c.getColumnIndexOrThrow("r_exp_is_credit")));
				edh.setExpPayee(c.getString(c.getColumnIndexOrThrow("r_exp_payee_name")));
                edh.setExpRemindMeVal(c.getInt(c.getColumnIndexOrThrow("r_exp_remind_val")));
                edh.setExpRepeatFreq(c.getInt(c.getColumnIndexOrThrow("r_exp_freq")));
                edh.setExpRepeatCycle(c.getInt(c.getColumnIndexOrThrow("r_exp_cycle")));
                edh.setrExpMonVal(c.getString(c.getColumnIndexOrThrow("r_exp_week_month")));

				String expCategory = c.getString(c.getColumnIndexOrThrow("category_name"));

				// An empty or null category name means the schedule has no category, so a grey
				// uncategorized look with icon 0 and category id -1 is used instead.
				if(expCategory != null && !expCategory.equals("")){
					edh.setExpCatName(expCategory);
					edh.setExpCatcolor(c.getString(c.getColumnIndexOrThrow("category_color")));
					edh.setExpCatIconId(c.getInt(c.getColumnIndexOrThrow("category_icon_id")));
                    edh.setExpCatId(c.getInt(c.getColumnIndexOrThrow("r_exp_cat_id")));
				}
				else{
					edh.setExpCatName(getString(R.string.uncategorized));
					edh.setExpCatcolor("#CCCCCC");
					edh.setExpCatIconId(0);
                    edh.setExpCatId(-1);
				}

				arrList.add(edh);
			}
		}

		// The cursor is closed even when it held no rows.
		if(c != null){
			c.close();
		}
	}
	
	private void showScheduleTransList(){
        // Tracks the year-month key of the last header, so a new header is added only when the key
        // changes; rows of one month must therefore arrive next to each other from the query to
        // share a single header.
        String groupDateVal = "";
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i=0;i<arrList.size();i++) {
	      	View listrowView = inflater.inflate(R.layout.schedule_row, null);
	      	TextView payeeTV = (TextView) listrowView.findViewById(R.id.payeeTV);
	      	TextView amountTV = (TextView) listrowView.findViewById(R.id.amount);
	      	TextView freqTV = (TextView) listrowView.findViewById(R.id.recFreq);
	      	TextView amtTypeTV = (TextView) listrowView.findViewById(R.id.amtTypeTV);
	      	TextView dateTV = (TextView) listrowView.findViewById(R.id.dateTV);
	      	TextView weekTV = (TextView) listrowView.findViewById(R.id.weekTV);

	      	String dateToStore = arrList.get(i).getExpDate();
	        Calendar cal = Calendar.getInstance();
			// The stored date is read as four year digits, two month digits and the remaining day
			// digits; the month is lowered by one because Calendar counts months from zero.
			cal.set(Integer.parseInt(dateToStore.substring(0, 4)),
					Integer.parseInt(dateToStore.substring(4, 6)) - 1, Integer.parseInt(dateToStore.substring(6)));

			dateTV.setText(dateToStore.substring(6));
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an
			// index of 0 to 6 into weekStr.
			weekTV.setText(weekStr[cal.get(Calendar.DAY_OF_WEEK) - 1]);

			String payerStr = arrList.get(i).getExpPayee();
			if(arrList.get(i).getExpCatName() != null){
				// The category name is shown as a second, small grey italic line under the payee,
				// rendered through Html.fromHtml below.
				payerStr += "<br/>"+"<small><font color=\"#848A91\"><i>"+arrList.get(i).getExpCatName() +"</i></font></small>";
			}

            // The icon is looked up by the resource name "caticon" followed by the icon id, so
            // uncategorized rows use caticon0; mutate keeps the colour filter from affecting other
            // users of the same drawable.
            Drawable d = ResourcesCompat.getDrawable(getResources(),
					getResources().getIdentifier("caticon"+arrList.get(i).getExpCatIconId(), "drawable",
							getPackageName()), null).mutate();
			// The icon is drawn as a square whose side is a fixed share of the screen width.
			int ht = getWidth();
			d.setBounds(0, 0, ht, ht);
			// MULTIPLY tints the icon with the category colour, grey for uncategorized rows.
			d.setColorFilter(new PorterDuffColorFilter(Color.parseColor(arrList.get(i).getExpCatcolor()), PorterDuff.Mode.MULTIPLY));

            payeeTV.setCompoundDrawables(d, null, null, null);
	      	payeeTV.setText(Html.fromHtml(payerStr), TextView.BufferType.SPANNABLE);
	      	freqTV.setText(getFreqStr(ScheduleTransList.this, arrList.get(i).getExpRepeatFreq(),
	      			arrList.get(i).getExpRepeatCycle()));
	      	amountTV.setText(GlobalConfig.getThousandComma(arrList.get(i).getExpAmount()));

	      	if(arrList.get(i).getExpIsIncome() == 1){
	      		amtTypeTV.setText(R.string.credit);
				amtTypeTV.setBackgroundResource(R.drawable.deposit_bg);
	      	}
	      	else{
	      		amtTypeTV.setText(R.string.debit);
                amtTypeTV.setBackgroundResource(R.drawable.payment_bg);
	      	}

            // The holder is stored on the row view so the click listener can read back the exact
            // record that row shows.
            listrowView.setTag(arrList.get(i));
            if(!groupDateVal.equals(arrList.get(i).getExpNote())){
                groupDateVal = arrList.get(i).getExpNote();

                TextView headTV = new TextView(ScheduleTransList.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 0, 0);
                headTV.setLayoutParams(lp);
                headTV.setBackgroundColor(Color.LTGRAY);
                headTV.setTextColor(Color.BLACK);
                headTV.setPadding(10, 10, 10, 10);
                headTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                headTV.setText(GlobalConfig.getFormattedMonth(ScheduleTransList.this, groupDateVal, true));

                rowLay.addView(headTV);
            }

	        rowLay.addView(listrowView);
            View hRow = new View(ScheduleTransList.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 1);
            hRow.setLayoutParams(lp);
            hRow.setBackgroundColor(Color.LTGRAY);
            // A one-pixel light grey line follows each row as a divider.
            rowLay.addView(hRow);

	        listrowView.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
	        		ExpenseDataHolder edh = (ExpenseDataHolder) listrowView.getTag();
	        		Intent intent = new Intent(ScheduleTransList.this, AddScheduleTransaction.class);
		        	// IS_UPDATE together with R_EXP_ID tells the add screen to edit this schedule
		        	// rather than create a new one.
		        	intent.putExtra("IS_UPDATE", true);
					intent.putExtra("ACC_ID", getIntent().getIntExtra("ACC_ID", -1));
					intent.putExtra("ACC_NAME", getIntent().getStringExtra("ACC_NAME"));
		            intent.putExtra("R_EXP_ID", edh.getExpId());
		            intent.putExtra("R_EXP_AMOUNT", edh.getExpAmount());
		            intent.putExtra("R_EXP_PAYEE_NAME", edh.getExpPayee());
		            intent.putExtra("R_EXP_DATE", edh.getExpDate());
		            intent.putExtra("R_IS_INCOME", edh.getExpIsIncome());

                    intent.putExtra("R_EXP_REPEAT_FREQ", edh.getExpRepeatFreq());
                    intent.putExtra("R_EXP_REPEAT_CYCLE", edh.getExpRepeatCycle());
                    intent.putExtra("R_EXP_REMIND_VAL", edh.getExpRemindMeVal());
                    intent.putExtra("R_EXP_WEEK_MON_VAL", edh.getrExpMonVal());

					intent.putExtra("R_EXP_CAT_ID", edh.getExpCatId());
					intent.putExtra("R_EXP_CAT_ICON_ID", edh.getExpCatIconId());
					intent.putExtra("R_EXP_CAT_COLOR", edh.getExpCatcolor());
					intent.putExtra("R_EXP_CAT_NAME", edh.getExpCatName());

		            startActivity(intent);
	        	}
	        });

		}
	}
	
	/**
	 * Builds the repeat text from a cycle code, 0 days, 1 weeks, 2 months, 3 years, and a count; a
	 * count of 1 gives the single word such as weekly, otherwise every, the count and the unit are
	 * joined, so a count of 3 with cycle 1 gives every, 3 and week separated by spaces. Any other
	 * cycle code returns an empty string.
	 */
	private String getFreqStr(Context ctx, int freq, int cyc){
    	String freqStr = "";
    	
    	switch(cyc){
			case 0: 
				if(freq == 1){
					freqStr = ctx.getResources().getString(R.string.everyday);
				}
				else{
					freqStr = ctx.getResources().getString(R.string.every)+ " "+ freq + " "+ ctx.getResources().getString(R.string.day);
				}
				break;
			case 1: 
				if(freq == 1) {
					freqStr = ctx.getResources().getString(R.string.weekly);
				}
				else {
					freqStr = ctx.getResources().getString(R.string.every)+ " "+ freq + " "+ ctx.getResources().getString(R.string.week);
				}
				break;
			case 2: 
				if(freq == 1) {
					freqStr = ctx.getResources().getString(R.string.monthly);
				}
				else {
					freqStr = ctx.getResources().getString(R.string.every)+ " "+ freq + " "+ ctx.getResources().getString(R.string.month);
				}
				break;
			case 3: 
				if(freq == 1) {
					freqStr = ctx.getResources().getString(R.string.yearly);
				}
				else {
					freqStr = ctx.getResources().getString(R.string.every)+ " "+ freq + " "+ ctx.getResources().getString(R.string.year);
				}
				break;
		}
    	return freqStr;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The shared save/cancel menu is reused: cancel is hidden and save is relabelled with a
	    // new icon to act as the add button.
	    getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
	    menu.findItem(R.id.cancelBtn).setVisible(false);
	    menu.findItem(R.id.saveBtn).setTitle(getString(R.string.add_schedule));
	    menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_new);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if (id == android.R.id.home) {
	    	// The up arrow just closes this screen; the call then falls through to the superclass.
	    	finish();
	    }
	    else if(id == R.id.saveBtn){
	    	Intent intent = new Intent(ScheduleTransList.this, AddScheduleTransaction.class);
			// Without IS_UPDATE the add screen starts a new schedule for the same account.
			intent.putExtra("ACC_ID", getIntent().getIntExtra("ACC_ID", -1));
			intent.putExtra("ACC_NAME", getIntent().getStringExtra("ACC_NAME"));
	        startActivity(intent);
			return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private int getWidth(){
		DisplayMetrics dm = GlobalConfig.getScreenWidthHeightInPixel(this);
		// Takes 9 percent of the screen width in pixels, using integer division; a 1080-pixel-wide
		// screen gives 9720 / 100 = 97 pixels.
		int density = 9 * dm.widthPixels;
		int width = density/100;
		return width;
	}
}
