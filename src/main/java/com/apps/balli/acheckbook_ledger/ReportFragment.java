/*
 * Shows a donut pie chart of category totals for payments or deposits over a chosen date range and
 * account. On resume, a worker task loads the account list into the spinner. That task then starts
 * the report task, which reads category rows into parallel arrays and copies them so the chart can
 * be drawn on the UI thread. Tapping Done, switching between payments and deposits, or picking
 * another account reruns the work; picking a date only changes the range until Done is tapped. The
 * host activity must implement OnDataPass, which is called each time the view is created.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.balli.acheckbook_ledger.report.ChartGraphicalView;

import java.util.Calendar;

import org.achartengine.GraphicalView;

public class ReportFragment extends Fragment {
    LedgerDB mDbHelper;
    RelativeLayout pie_chart;
    GraphicalView mChartView;
    Spinner accountSpinner;
    /**
     * 0 reports payments and 1 reports deposits, matching the two toggle views; it is passed
     * straight to fetchCategoryReport.
     */
    int isIncome = 0;
    
    /**
     * Parallel arrays, one entry per category row, written by fetchCatReport on the worker and
     * copied into each report task before drawing.
     */
    String[] catName = null;
    int[] catColor = null;
    double[] catAmountSum = null;
    /**
     * Running sum of catAmountSum; fetchCatReport only adds to it, so it has to be zeroed before
     * each fetch.
     */
    float totalAmount;
    
    /**
     * Parallel to accNameList; index 0 is the All entry with id -1, and a spinner position indexes
     * both lists.
     */
    int[] accIdList;
    String[] accNameList;
    
    /**
     * -1 means all accounts and is the filter passed to the category query; it starts equal to the
     * All entry, so the first spinner selection changes nothing.
     */
    int selectedAccId = -1;
    
    String startDate, endDate;
    /**
     * Tells the shared date callback which end of the range to set: 0 for the start, 1 for the
     * end.
     */
    private int DATE_DIALOG_ID;
    TextView fromDate, toDate;
    String selectedAccName;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report, container, false);
        
        // Relies on onAttach having already stored the host as dataPasser; the value sent is null.
        passData(null);
        
        // A view made again from the back stack keeps the helper that is already open.
        if (mDbHelper == null) {
            mDbHelper = new LedgerDB(getActivity());
            mDbHelper.open();
        }
        
        // Appending 01 to the current month gives the first day of that month, so the default
        // range runs from there to today.
        startDate = GlobalConfig.getCurrentMonth() + "01";
        endDate = GlobalConfig.getCurrentDate();
        
        
        pie_chart = (RelativeLayout) rootView.findViewById(R.id.pieChartLay);
        
        accountSpinner = (Spinner) rootView.findViewById(R.id.accSpinner);
        LinearLayout catTypeLay = (LinearLayout)rootView.findViewById(R.id.catTypeLay);
        catTypeLay.setVisibility(View.VISIBLE);
        
        RelativeLayout fromDatelay = (RelativeLayout)rootView.findViewById(R.id.fromlay);
        RelativeLayout toDatelay = (RelativeLayout)rootView.findViewById(R.id.tolay);
        
        fromDate = (TextView)rootView.findViewById(R.id.fromDate);
        toDate = (TextView)rootView.findViewById(R.id.toDate);
        TextView doneTV = (TextView)rootView.findViewById(R.id.doneTV);
        
        fromDate.setText(GlobalConfig.getSelectedDateFormat(getActivity(),startDate));
        toDate.setText(GlobalConfig.getSelectedDateFormat(getActivity(),endDate));
        
        fromDatelay.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Set before the picker opens because one listener serves both dates and reads
                // this value when a date is chosen.
                DATE_DIALOG_ID = 0;
                showDatePicker();
            }
        });
        
        
        toDatelay.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DATE_DIALOG_ID = 1;
                showDatePicker();
            }
        });
        
        doneTV.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Reruns the report with the dates picked so far; choosing a date alone does not
                // refresh the chart.
                new getReportAsync().execute("");
            }
        });
        
        final TextView paymentTV = (TextView)rootView.findViewById(R.id.paymentTV);
        final TextView depositTV = (TextView)rootView.findViewById(R.id.depositTV);
        
        paymentTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips a rerun when payments are already shown; the deposit handler below guards
                // the same way.
                if(isIncome != 0){
                    isIncome = 0;
                    paymentTV.setBackgroundResource(R.drawable.payment_bg);
                    depositTV.setBackgroundResource(R.drawable.deposit_bg_gray);
                    new getReportAsync().execute("");
                }        
            }
        });
        
        depositTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isIncome != 1){
                    isIncome = 1;
                    paymentTV.setBackgroundResource(R.drawable.payment_bg_gray);
                    depositTV.setBackgroundResource(R.drawable.deposit_bg);
                    new getReportAsync().execute("");
                }
            }
        });
        
        return rootView;
    }
    
    /**
     * Reads columns by position: 0 is the category name, 1 the color string, 2 the amount. A null
     * name shows as uncategorized and a null color as light gray. Color.parseColor throws on a
     * malformed string, and the report task catches that.
     */
    private void fetchCatReport() {
        Cursor cursor = mDbHelper.fetchCategoryReport(isIncome, startDate,endDate, selectedAccId);
        
        if ((cursor != null) && (cursor.getCount() > 0)) {
            catName = new String[cursor.getCount()];
            catColor = new int[cursor.getCount()];
            catAmountSum = new double[cursor.getCount()];
            
            int i = 0;
            while (cursor.moveToNext()) {
                catName[i] = cursor.getString(0);
                if(catName[i] == null) catName[i] = getString(R.string.uncategorized);
                
                if(cursor.getString(1) == null) catColor[i] = Color.LTGRAY;
                else catColor[i] = Color.parseColor(cursor.getString(1));
                
                // Read as a float and widened to double, then added to totalAmount; rows of 30 and
                // 60 leave the total at 90.
                catAmountSum[i] = cursor.getFloat(2);
                
                totalAmount += catAmountSum[i];
                i++;
            }
        }else{
             // With no rows, one unnamed gray slice of 100 fills the ring; its empty name keeps
             // the label step from adding a percentage, and totalAmount stays 0.
             catName = new String[] { "" };
             catColor = new int[] { Color.LTGRAY };
             catAmountSum = new double[] { 100 };
            
        }
        if(cursor != null){
            cursor.close();
        }
    }
    
    /**
     * Builds the spinner lists with an extra leading All entry; with no accounts, only All
     * remains. It runs on the worker and reads the acc_id and acc_name columns by name, throwing
     * if either is absent.
     */
    private void fetchAccountsName() {  
        Cursor cur = mDbHelper.fetchAccounts();
        if (cur != null && cur.getCount() > 0) {
            accIdList = new int[cur.getCount() + 1];
            accNameList = new String[cur.getCount() + 1];
            int i = 0;
            accIdList[i] = -1; // for All
            accNameList[i] = getString(R.string.all);
            i++;
            while (cur.moveToNext()) {
                accIdList[i] =  cur.getInt(cur.getColumnIndexOrThrow("acc_id"));
                accNameList[i] = cur.getString(cur.getColumnIndexOrThrow("acc_name"));
                i++;
            } 
        }else{
            accIdList = new int[]{-1};
            accNameList = new String[] { getString(R.string.all) };  
        }    
        if(cur != null){
            cur.close();
        }
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // The helper is reopened here after onDestroy has cleared it; every resume reloads the
        // accounts, and that load in turn redraws the chart.
        if (mDbHelper == null) {
            mDbHelper = new LedgerDB(getActivity());
            mDbHelper.open();
        }
        new runAccountAsync().execute("");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mDbHelper != null){
            mDbHelper.close();
            // Nulled after closing so that onResume or onCreateView opens a new helper.
            mDbHelper = null;
        }
    }
    
    /**
     * The picker always starts at today's date, not at the current start or end; the chosen date
     * comes back through ondate.
     */
    private void showDatePicker() { 
        DatePickerFragment date = new DatePickerFragment();
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setCallBack(ondate);
        date.show(getFragmentManager(), "Date Picker");
    }
    
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    switch (DATE_DIALOG_ID) {
                        case 0:
                            // monthOfYear is zero-based, hence the + 1; the parts are joined in
                            // year, month, day order, matching the default range strings.
                            startDate = year + GlobalConfig.getDoubleDigitValue(monthOfYear + 1)
                            + GlobalConfig.getDoubleDigitValue(dayOfMonth);
                            fromDate.setText(GlobalConfig.getSelectedDateFormat(getActivity(),startDate));
                            break;
                        case 1:
                            endDate = year + GlobalConfig.getDoubleDigitValue(monthOfYear + 1)
                            + GlobalConfig.getDoubleDigitValue(dayOfMonth);
                            toDate.setText(GlobalConfig.getSelectedDateFormat(getActivity(),endDate));
                            break;
                        default:
                            break;
                    }
                }
            };
            
 // perform in a workerthread (Backgroundthred)       
    class getReportAsync extends AsyncTask<String, String, String> {
        // This task's own report, taken on the worker thread, so a later task cannot change or
        // clear it while it is drawn.
        String[] names;
        int[] colors;
        double[] sums;
        float total;
      
        // On start
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // do in background
        @Override
        protected String doInBackground(String... aurl) {
            try {
               // Cleared on the worker, because fetchCatReport adds to totalAmount and does not
               // reset it itself; tasks run one at a time, so only the worker uses these fields.
               catName = null;
               catColor = null;
               catAmountSum = null;
               totalAmount = 0;
               fetchCatReport();
               
            } catch (Exception e) {
                e.printStackTrace();
                // A failed fetch may leave the arrays half filled; it draws no chart.
                catName = null;
            }
            // Copied even after a failure, so onPostExecute sees null names and skips drawing.
            names = catName;
            colors = catColor;
            sums = catAmountSum;
            total = totalAmount;
            return null;
        }
        
        // get real time info
        @Override
        protected void onProgressUpdate(String... progress) {
           
            
        }
        
        // on conpletion
        @Override
        protected void onPostExecute(String unused) {
            // A fragment that has left its activity has no chart to draw.
            if (getActivity() == null) {
                return;
            }

            // The old chart is removed before the null check, so a failed fetch leaves the area
            // blank rather than showing the previous report.
            if (mChartView != null) {
                pie_chart.removeView(mChartView);
            }
            if (names == null) {
                return;
            }
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals("")) {
                    // Each named slice gets its amount and a rounded-up share: 30 of 90 is 33.3,
                    // shown as 34%. A zero total, as with the placeholder, adds nothing.
                    if(total != 0){
                        int per = (int) Math.ceil((sums[i]*100)/total);
                        names[i] += " " + GlobalConfig.getThousandComma((float)sums[i]) + " (" + per + "%)";
                    }
                }
            }
            // The labels carry the amounts, while sums gives the slice sizes.
            mChartView = new ChartGraphicalView().showDonutPieChart(getActivity(), names, colors, sums);
            pie_chart.addView(mChartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
    
    /**
     * Loads accounts on the worker, then on the UI thread rebuilds the spinner and starts a report
     * task, so each account load ends with a new chart.
     */
    class runAccountAsync extends AsyncTask<String, String, String> {

        // On start
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        // do in background
        @Override
        protected String doInBackground(String... aurl) {
            try {
                fetchAccountsName(); 
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        // get real time info
        @Override
        protected void onProgressUpdate(String... progress) {

        }
        
        // on conpletion
        @Override
        protected void onPostExecute(String unused) {
            if (getActivity() == null) {
                return;
            }
            // Skipped if no account list was ever built; the report below still runs with the
            // current filter.
            if (accNameList != null) {
                ArrayAdapter<String> invTypeAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, accNameList);
                invTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accountSpinner.setAdapter(invTypeAdapter);
                
                // Each account load installs a new listener in place of the old one.
                accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                int pos, long id) {
                        // The id check prevents a loop. The setSelection below, and the first
                        // automatic selection of All at -1, fire this with an unchanged id and
                        // start nothing. A real change reloads the accounts, and that task then
                        // redraws the report.
                        if(accIdList[pos] != selectedAccId){
                            selectedAccId = accIdList[pos];
                            selectedAccName = accNameList[pos];
                            new runAccountAsync().execute("");
                        }
                    }
    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
    
                    }
                });
                
                // Restores the chosen account by name after the adapter has been replaced.
                accountSpinner.setSelection(invTypeAdapter.getPosition(selectedAccName));
            } 
            new getReportAsync().execute("");
        }

    }
    
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Only an Activity host is stored, and it is cast without a check, so the host must
        // implement OnDataPass.
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            dataPasser = (OnDataPass) activity;
        }
    }
    
    OnDataPass dataPasser;
    public void passData(String data) {
        dataPasser.OnDataPass(data);
    }
    
    
}
