/*
 * Shows the categories of one type, payment (0) or deposit (1), which the user switches with two
 * tabs. Each load runs showListAsync: getAllCaegoriesFromDB fills catArrList from a LedgerDB
 * cursor on a worker thread, and getCatListRow then builds the rows on the UI thread. The list
 * reloads on every resume and every tab switch, so changes made in AddCategory show up on return.
 * Tapping a row opens AddCategory in edit mode with that row's values, and the add menu item opens
 * it in add mode for the current type. The host Activity must implement OnDataPass, since onAttach
 * casts it and onCreateView calls it.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment {

    LedgerDB mDbHelper;

    LinearLayout catRowLay;
    ArrayList<CategoryDataHolder> catArrList;
    OnDataPass dataPasser;
    /**
     * 0 selects payment categories and 1 deposit categories; it is used both for the query and for
     * new categories.
     */
    int isIncome = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View  rootView = inflater.inflate(R.layout.acc_list,container,false);

        // Sends null to the host through dataPasser, which onAttach has already set.
        passData(null);

        GlobalConfig.settings = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);

        mDbHelper = new LedgerDB(getActivity());
        mDbHelper.open();

        catArrList = new ArrayList<>();

        catRowLay = (LinearLayout)rootView.findViewById(R.id.rowLay);

        LinearLayout catTypeLay = (LinearLayout)rootView.findViewById(R.id.catTypeLay);
        catTypeLay.setVisibility(View.VISIBLE);

        final TextView paymentTV = (TextView)rootView.findViewById(R.id.paymentTV);
        final TextView depositTV = (TextView)rootView.findViewById(R.id.depositTV);

        paymentTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the reload when the payment tab is already selected.
                if(isIncome!=0){
                    isIncome = 0;
                    paymentTV.setBackgroundResource(R.drawable.payment_bg);
                    depositTV.setBackgroundResource(R.drawable.deposit_bg_gray);

                    // A new task is created each time because an AsyncTask instance can only be
                    // executed once.
                    new showListAsync().execute(isIncome);
                }
            }
        });

        depositTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isIncome!=1){
                    isIncome = 1;
                    paymentTV.setBackgroundResource(R.drawable.payment_bg_gray);
                    depositTV.setBackgroundResource(R.drawable.deposit_bg);

                    new showListAsync().execute(isIncome);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mDbHelper==null){
            mDbHelper = new LedgerDB(getActivity());
            mDbHelper.open();
        }

        // Reloads on every resume so that rows added, edited or deleted in AddCategory are shown
        // on return.
        new showListAsync().execute(isIncome);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mDbHelper!=null){
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /*
    This method is getting all the categories from Sq-Lite and storing
    them in the given list, which the task hands to catArrList on the UI thread
     */
    private void getAllCaegoriesFromDB(ArrayList<CategoryDataHolder> catArrList, int isIncome) {

        // Cleared first so the list holds only the rows of this load.
        catArrList.clear();

        Cursor cursor = mDbHelper.fetchAllCategories(isIncome);
        // An empty result leaves catArrList empty, so getCatListRow draws no rows.
        if(cursor!=null && cursor.getCount()>0) {
            while(cursor.moveToNext()){
                CategoryDataHolder data = new CategoryDataHolder();
                data.setCatId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
                data.setCatName(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
                data.setCatColor(cursor.getString(cursor.getColumnIndexOrThrow("category_color")));
                data.setCatTypeIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("category_is_income")));
                data.setCatIconId(cursor.getInt(cursor.getColumnIndexOrThrow("category_icon_id")));
                // Maps the stored icon index to a drawable with the same "caticon" naming
                // AddCategory uses; 0 if no such drawable exists.
                data.setCatImageResourceId(getActivity().getResources().getIdentifier("caticon" + data.getCatIconId(), "drawable", getActivity().getPackageName()));

                catArrList.add(data);
            }
        }
        // Closed even when it had no rows.
        if(cursor!=null) {
            cursor.close();//closing the cursor after reading the data
        }
    }

    /*
    this method displays categories from catArrList in the form of a clickable list.
     */
    private void getCatListRow(){

        catRowLay.removeAllViews();

        DisplayMetrics metrics = GlobalConfig.getScreenWidthHeightInPixel(getActivity());
        // Icon size is 9% of screen width, e.g. 1080 * 9 / 100 gives 97 px.
        final int btnWidth =  (metrics.widthPixels *9/100);

        for(int i=0; i<catArrList.size(); i++){

            final TextView catName = new TextView(getActivity());
            catName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            catName.setText(catArrList.get(i).getCatName());

            Drawable img = ResourcesCompat.getDrawable(getResources(),catArrList.get(i).getCatImageResourceId(), null).mutate();
            img.setBounds(0, 0, btnWidth, btnWidth);

            img.setColorFilter(new PorterDuffColorFilter(Color.parseColor(catArrList.get(i).getCatColor()), PorterDuff.Mode.MULTIPLY));

            catName.setCompoundDrawables( img, null, null, null);

            catName.setCompoundDrawablePadding(10);
            catName.setPadding(0, 20, 0, 20);
            catName.setGravity(Gravity.CENTER_VERTICAL);

            // The row's data object is kept on the view so the click handler can read back this
            // row's values.
            catName.setTag(catArrList.get(i));

            catRowLay.addView(catName);

            View hRow = new View(getActivity());
            // A full-width view one pixel tall serves as a divider between rows.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            hRow.setLayoutParams(params);
            hRow.setPadding(15, 5, 15, 5);
            hRow.setBackgroundColor(Color.LTGRAY);

            catRowLay.addView(hRow);

            catName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CategoryDataHolder data = (CategoryDataHolder) catName.getTag();

                    Intent intent = new Intent();
                    // These extra keys match the ones AddCategory reads in edit mode.
                    intent.putExtra("CAT_ID", data.getCatId());
                    intent.putExtra("CAT_NAME", data.getCatName());
                    intent.putExtra("CAT_IS_INCOME", data.getCatTypeIsIncome());
                    intent.putExtra("CAT_COLOR", data.getCatColor());
                    intent.putExtra("CAT_ICON_ID", data.getCatIconId());

                    intent.setClass(getActivity(), AddCategory.class);
                    intent.putExtra("IS_UPDATE", true);

                    startActivity(intent);
                }
            });
        }
    }

    public void onCreateOptionsMenu(Menu m,android.view.MenuInflater inflater){
        inflater.inflate(R.menu.save_cancel_menu, m);
        MenuItem canceItem = m.findItem(R.id.cancelBtn);
        // This screen has no cancel action, and the save item is reused as "add category".
        canceItem.setVisible(false);

        MenuItem saveItem = m.findItem(R.id.saveBtn);
        saveItem.setTitle(getString(R.string.add_cat));
        saveItem.setIcon(R.drawable.ic_action_new);
        super.onCreateOptionsMenu(m, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;
        switch(item.getItemId()){
            case R.id.saveBtn:
                Intent intent = new Intent(getActivity(), AddCategory.class);
                // A new category gets the type of the tab currently selected.
                intent.putExtra("CAT_IS_INCOME",isIncome);
                startActivity(intent);
                processed = true;
                break;
        }

        //If we have handled the selection, return true, else the superclass implementation
        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        Activity contextActivity;
        // dataPasser is set only when the context is an Activity, and the cast throws
        // ClassCastException if that Activity does not implement OnDataPass.
        if (c instanceof Activity) {
            contextActivity = (Activity) c;
            dataPasser = (OnDataPass) contextActivity;
        }
    }

    public void passData(String data){
        dataPasser.OnDataPass(data);
    }

    class showListAsync extends AsyncTask<Integer, String, String> {
        // Each load fills its own list, so a later load never changes the rows being drawn.
        ArrayList<CategoryDataHolder> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Runs off the UI thread; any exception is printed and swallowed, and
                // onPostExecute still draws whatever this task's list holds.
                getAllCaegoriesFromDB(list, params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // A fragment that has left its activity has no rows to build.
            if (!isAdded()) {
                return;
            }
            // Runs on the UI thread, which building and adding views requires.
            catArrList = list;
            getCatListRow();

        }
    }
}
