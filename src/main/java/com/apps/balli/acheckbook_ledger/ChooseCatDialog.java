package com.apps.balli.acheckbook_ledger;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog that lists payment or deposit categories and hands the tapped one back to the host
 * activity through GET_CAT_DATA.
 */
public class ChooseCatDialog extends DialogFragment{

	/**
	 * 0 shows payment categories and 1 shows deposit categories; the two tabs only ever set these
	 * two values.
	 */
	int isIncome = 0;

	//for db
	LedgerDB mDbHelper;
	LinearLayout catRowLay;

	ArrayList<CategoryDataHolder> catArrList;

	/**
	 * Factory that stores the starting type in the arguments bundle, so the value is still there
	 * when the fragment is recreated.
	 */
	static ChooseCatDialog newInstance(int isIncome) {
		ChooseCatDialog f = new ChooseCatDialog();		
		Bundle b = new Bundle();
		b.putInt("IS_INCOME", isIncome);
		f.setArguments(b);
		return f;
	}

	/**
	 * The host activity must implement this, because a tapped row casts getActivity() to it and
	 * throws ClassCastException otherwise.
	 */
	public interface GET_CAT_DATA {
		void getCatData(int catId, String name,  String catColor, int iconId, int isIncome);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getString(R.string.choose_cat));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.acc_list, container, false);

		// Refreshes the shared preferences handle because GlobalConfig methods such as
		// getCurrencySymbol read this static field.
		GlobalConfig.settings = getActivity().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE);


		//open db
		mDbHelper = new LedgerDB(getActivity());
		// The database stays open for the whole life of the fragment and is closed in onDestroy.
		mDbHelper.open();

		// Falls back to payment categories when no arguments were given.
		if(getArguments() != null)	isIncome = getArguments().getInt("IS_INCOME", 0);

		//ArrayList
		catArrList = new ArrayList<CategoryDataHolder>();

		//all UI views
		catRowLay = (LinearLayout) rootView.findViewById(R.id.rowLay);
		
		LinearLayout catTypeLay = (LinearLayout) rootView.findViewById(R.id.catTypeLay);
		catTypeLay.setVisibility(View.VISIBLE);

		final TextView paymentTV = (TextView) rootView.findViewById(R.id.paymentTV);
		final TextView depositTV = (TextView) rootView.findViewById(R.id.depositTV);
		if(isIncome == 0) {
			paymentTV.setBackgroundResource(R.drawable.payment_bg);
			depositTV.setBackgroundResource(R.drawable.deposit_bg_gray);
		} else {
			paymentTV.setBackgroundResource(R.drawable.payment_bg_gray);
			depositTV.setBackgroundResource(R.drawable.deposit_bg);				
		}


		// Reloads only when the type actually changes, so tapping the tab that is already selected
		// does nothing.
		paymentTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isIncome != 0) {
					isIncome = 0;
					paymentTV.setBackgroundResource(R.drawable.payment_bg);
					depositTV.setBackgroundResource(R.drawable.deposit_bg_gray);

					//Async to get the categories
					new showListAsync().execute(isIncome);
				}
			}
		});

		depositTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isIncome != 1) {
					isIncome = 1;
					paymentTV.setBackgroundResource(R.drawable.payment_bg_gray);
					depositTV.setBackgroundResource(R.drawable.deposit_bg);

					//Async to get the categories
					new showListAsync().execute(isIncome);
				}			
			}
		});

		
		
		
		
		//Async to get the categories
		new showListAsync().execute(isIncome);		

		return rootView;
	}




	//Async for showing the list of categories
	class showListAsync extends AsyncTask<Integer, String, String> {
		// Each load fills its own list, so a later load never changes the rows being drawn.
		ArrayList<CategoryDataHolder> list = new ArrayList<CategoryDataHolder>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Fills this task's list off the UI thread. Any exception is only printed, so a failed load
		 * shows a short or empty list.
		 */
		protected String doInBackground(Integer... aurl)
		{
			try{
				
				//get categories of the selected type
				getAllCaegoriesFromDB(list, aurl[0]);

			} catch(Exception e) {
				e.printStackTrace(); 
			}
			return null;
		}

		protected void onProgressUpdate(String... progress)
		{

		}

		/**
		 * Runs on the UI thread and rebuilds the rows from whatever this task's list holds. A
		 * dialog that was dismissed meanwhile has no rows to build.
		 */
		protected void onPostExecute(String unused)
		{
			if(!isAdded()) return;
			//UI elements
			catArrList = list;
			getCatListRow();	

		}
	}	




	//get all categories
	private void getAllCaegoriesFromDB(ArrayList<CategoryDataHolder> catArrList, int isIncomeVal) {
		// Cleared first, so the list holds only the categories of this load.
		catArrList.clear();
		
		//fetching db for categories
		Cursor cursor = mDbHelper.fetchAllCategories(isIncomeVal);
		if(cursor != null && cursor.getCount() > 0){
			while (cursor.moveToNext()) {
				CategoryDataHolder data = new CategoryDataHolder();

				data.setCatId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
				data.setCatName(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
				data.setCatColor(cursor.getString(cursor.getColumnIndexOrThrow("category_color")));
				data.setCatTypeIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("category_is_income")));
				data.setCatIconId(cursor.getInt(cursor.getColumnIndexOrThrow("category_icon_id")));
				// Icons are looked up by name, so icon id 3 maps to the drawable "caticon3". An
				// unknown id gives resource id 0.
				data.setCatImageResourceId(getActivity().getResources().getIdentifier("caticon"+data.getCatIconId(), "drawable", getActivity().getPackageName()));

				catArrList.add(data);
			}
		}

		if(cursor != null) cursor.close();
	}




	/**
	 * Rebuilds the whole list as one TextView per category, each followed by a 1px gray divider.
	 */
	private void getCatListRow() {
		//remove all views
		catRowLay.removeAllViews();	

		//screen width
		DisplayMetrics metrics= GlobalConfig.getScreenWidthHeightInPixel(getActivity());
		int screenWidthPixel;
		int orientation = getResources().getConfiguration().orientation;
		// Value 2 is landscape. The height is used there so that icon sizes match portrait.
		if (orientation == 2) {//Landscape
			screenWidthPixel = metrics.heightPixels;
		} else {
			screenWidthPixel = metrics.widthPixels;
		}

		//call the textview for the categories
		for(int i = 0; i<catArrList.size(); i++) {

			final TextView catName = new TextView(getActivity());
			catName.setText(catArrList.get(i).getCatName());

			// Icon side is 9% of the width, so a 1080px width gives 97px.
			int iconWh = screenWidthPixel*9/100;
			Drawable img = ResourcesCompat.getDrawable(getResources(), catArrList.get(i).getCatImageResourceId(), null).mutate();
			img.setBounds(0, 0, iconWh, iconWh);
			// The stored colour string must be something Color.parseColor accepts, for example
			// "#FF0000", or the row build throws.
			img.setColorFilter(new PorterDuffColorFilter(Color.parseColor(catArrList.get(i).getCatColor()), PorterDuff.Mode.MULTIPLY));
			catName.setCompoundDrawables(img, null, null, null);
			catName.setCompoundDrawablePadding(10);

			catName.setPadding(0, 20, 0, 20);
			catName.setGravity(Gravity.CENTER_VERTICAL);
			// The row carries its own category as the tag, so the click handler does not depend on
			// the loop index.
			catName.setTag(catArrList.get(i));

			catRowLay.addView(catName);

			//row line
			View hRow = new View(getActivity());
			//margin
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1);
			hRow.setLayoutParams(params);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);			
			catRowLay.addView(hRow);

			
			catName.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					CategoryDataHolder data = (CategoryDataHolder) catName.getTag();
					
					//call interface to fetch the data on the main acitvity
			    	GET_CAT_DATA activity = (GET_CAT_DATA) getActivity();
			    	activity.getCatData(data.getCatId(), data.getCatName(), data.getCatColor(), data.getCatIconId(), data.getCatTypeIsIncome());

			    	// Dismissed only after the activity has received the category.
			    	getDialog().dismiss();
				}
			});
		}
	}


	

	/**
	 * Closes the database opened in onCreateView. The field is nulled so a second call does
	 * nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

}
