/*
 * Shows the user's ledger accounts as rows, reading them from LedgerDB and rebuilding the list on
 * each resume. onCreateView opens the database and starts a background task: on the first run it
 * inserts default categories, and on later runs it regenerates recurring schedule records. Each
 * onResume runs showAccountListAsync. That task clears arrList, fetches every account into its own
 * list off the UI thread with its balance computed, and then builds the rows on the UI thread through
 * showAccountRow and runAccountArrayList. Those methods also add up the shared totals, which are
 * stored in preferences and sent to the host activity. Row actions change the database and then
 * reload or redraw the list.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AccountFragment extends Fragment {
	
	/**
	 * Created in onCreateView or onResume when null and opened there; onDestroy closes it and sets
	 * it back to null.
	 */
	LedgerDB 				mDbHelper;
	
	/**
	 * Every account from the last fetch, in cursor order. fetchAccounts fills the task's own list on
	 * a background thread, and showAccountListAsync.onPostExecute puts it here.
	 */
	private ArrayList<AccountDataHolder>		arrList;
	/**
	 * Rebuilt on every draw by showAccountRow, so closed accounts are drawn after all open ones.
	 * getActiveAccountsForSwapPos also reads it to size the swap arrays.
	 */
	private ArrayList<AccountDataHolder>		closedAccList;
	
	/**
	 * Sum of the current balances of open accounts only. It is reset before each redraw and
	 * accumulated row by row in runAccountArrayList.
	 */
	float 								allAccTotal;
	/**
	 * Sum of transfer balance plus initial balance over open accounts. showAccountsList saves it
	 * in preferences under TRANS_INITIAL_BAL.
	 */
	float 								allTransferAndInitialTotal;
	
	/**
	 * Set by the row click listener and started by gotoLedgerActivity.
	 */
	Intent intent;
	
	/**
	 * Container that holds one inflated row plus one divider view per displayed account.
	 */
	LinearLayout		rowLay;
	
	/**
	 * Parallel arrays: the same index j describes the same candidate account in all three.
	 * getActiveAccountsForSwapPos fills them, and the swap dialog's OK handler reads them.
	 */
	int[] movePosAccId;
	String[] movePosAccArr;
	int[] movePosAccOrder;
	
	/**
	 * Height in pixels given to each credit seek bar.
	 */
	int seekBarHeight;
	
	AccountDataHolder	accountDataHolder;
	
	/***************** Pass data to the parent activity **************/
	OnDataPass dataPasser;

	int flag = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
		// called.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.acc_list, container, false);
		
		// Must be assigned before either background task or showAccountsList reads
		// GlobalConfig.settings.
		GlobalConfig.settings = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
		
		DisplayMetrics metrics = GlobalConfig.getScreenWidthHeightInPixel(getActivity());
		// Integer arithmetic truncates; for example, a 1920 px tall screen gives 1920/100 = 19 px.
		seekBarHeight = metrics.heightPixels*1/100;
		
		if(mDbHelper==null){
			mDbHelper		= new LedgerDB(getActivity());
		}
		mDbHelper.open();
		
		arrList			= new ArrayList<AccountDataHolder>();
		closedAccList	= new ArrayList<AccountDataHolder>();
		
		rowLay = (LinearLayout) rootView.findViewById(R.id.rowLay);
		
		// Runs only when the view is created. The account list itself is loaded from onResume, not
		// from here.
		new OnlyOneTimeAsync().execute("");
		
		return rootView;
	}
	private void showAccountsList(){
		
		// Clears the old rows so a redraw does not append duplicates.
		if(rowLay!=null){
			rowLay.removeAllViews();
		}
		
		// An empty list gets a single centred placeholder message instead of rows.
		if(arrList!=null && arrList.size()!=0){
			showAccountRow();
		}else{
			TextView text = new TextView(getActivity());
			text.setText(getString(R.string.no_account_info));
			text.setPadding(10, 40, 10, 10);
			text.setGravity(Gravity.CENTER);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
			rowLay.addView(text);
		}
		
		// Saved after the rows are drawn, because runAccountArrayList computes the total while
		// drawing. commit writes synchronously.
		SharedPreferences.Editor edit = GlobalConfig.settings.edit();
		edit.putFloat(GlobalConfig.TRANS_INITIAL_BAL, allTransferAndInitialTotal);
		edit.commit();
		
		// Sends the formatted sum of open balances to the host activity. This relies on onAttach
		// having set dataPasser.
		passData(GlobalConfig.getThousandComma(allAccTotal));
	}
	
	/**
	 * Runs on the background thread and touches only the database and the given list. Each account's
	 * balance is initial + ledger (income minus expense) + transfer. Here transfer is the
	 * isFrom=false sum minus the isFrom=true sum. Example: initial 100, income 50, expense 30, and
	 * sums of 40 and 10 give 100 + 20 + 30 = 150.
	 */
	private void fetchAccounts(ArrayList<AccountDataHolder> arrList){
		/*****All Account Detail for displaying in list view*********/
		Cursor cur = mDbHelper.fetchAccounts();
		// A null or empty cursor leaves arrList empty, and showAccountsList then shows the
		// placeholder.
		if(cur != null && cur.getCount() > 0){
			while (cur.moveToNext()) {
				AccountDataHolder data = new AccountDataHolder();
				data.setAccountId(cur.getInt(cur.getColumnIndexOrThrow("acc_id")));
				data.setAccountName(cur.getString(cur.getColumnIndexOrThrow("acc_name")));
				data.setAccountInitialBalance(cur.getFloat(cur.getColumnIndexOrThrow("acc_initial")));
				data.setAccountOrder(cur.getInt(cur.getColumnIndexOrThrow("acc_order")));
				data.setAccountIsClosed(cur.getInt(cur.getColumnIndexOrThrow("acc_is_closed")));
				data.setAccIsCredit(cur.getInt(cur.getColumnIndexOrThrow("acc_is_credit")));
				data.setAccMinBal(cur.getFloat(cur.getColumnIndexOrThrow("acc_min_limit")));
				
				/**Fetch FROM/TO balances for selected account**/
				data.setTransferBalance(fetchFromToTransferBalance(data.getAccountId(), false) - fetchFromToTransferBalance(data.getAccountId(), true));
				data.setAccountBalance(data.getAccountInitialBalance() + fetchLedgerBalance(data.getAccountId()) + data.getTransferBalance());
				arrList.add(data);
			}
			
		}
		if (cur != null) {
			cur.close();
		}
	}
	
	/**
	 * Expects rows where column 0 is an amount and column 1 is a type flag: 0 adds to expense, 1
	 * to income, and other values are ignored. When a type appears more than once, the last row
	 * wins. With no rows the result is 0.
	 */
	private float fetchLedgerBalance(int accId){
		/**Fetch Ledger balances for selected account**/
		float expenseSum 	= 0;
		float incomeSum 	= 0;
		
		Cursor cur = mDbHelper.fetchLedgerBalance(accId, null, true);
		if(cur != null && cur.getCount() > 0){
			while (cur.moveToNext()) {
				if(cur.getInt(1)==0){
					expenseSum	= cur.getFloat(0);
				}else if(cur.getInt(1)==1){
					incomeSum= cur.getFloat(0);
				}
			}
		}
		if (cur != null) {
			cur.close();
		}
		return (incomeSum-expenseSum);
	}
	
	/**
	 * Returns column 0 of the last row, or 0 when the cursor is null or empty.
	 */
	private float fetchFromToTransferBalance(int accId, boolean isFrom){
		/**Fetch FROM/TO balances for selected account**/
		float fromTotal 	= 0;
		Cursor transferFromCur = mDbHelper.fetchSumFromToTransfer(accId, isFrom, null,null,false);
		if(transferFromCur != null && transferFromCur.getCount() > 0){
			while (transferFromCur.moveToNext()) {
				fromTotal 	= transferFromCur.getFloat(0);
			}
		}
		if (transferFromCur != null) {
			transferFromCur.close();
		}
		return fromTotal;
	}

	/**
	 * Builds the row for element i of the given list. The parameter shadows the field, so the same
	 * method draws both open accounts and closedAccList. It also adds open accounts into the
	 * running totals.
	 */
	private void runAccountArrayList(LayoutInflater inflater, final ArrayList<AccountDataHolder> arrList, int i){

		final View listrowView;
		listrowView = inflater.inflate(R.layout.account_row, rowLay, false);
		
		
		final TextView accName = (TextView) listrowView.findViewById(R.id.accName);
		final TextView accountBal = (TextView) listrowView.findViewById(R.id.amount);
		final CheckBox checkBtn = (CheckBox) listrowView.findViewById(R.id.checkBtn);
		final ImageButton accOptionBtn = (ImageButton) listrowView.findViewById(R.id.accountOptionBtn);
		
		/**set credit data if it is credit type**/
		if(arrList.get(i).getAccIsCredit()==1 && arrList.get(i).getAccMinBal()>0){
			
			RelativeLayout creditSeekLay	=  (RelativeLayout) listrowView.findViewById(R.id.creditLimitLay);
			TextView spentTV				= (TextView) listrowView.findViewById(R.id.spentTV);
			TextView limitTV				= (TextView) listrowView.findViewById(R.id.limitTV);
			SeekBar seekbar					= (SeekBar) listrowView.findViewById(R.id.seek);
			
			creditSeekLay.setVisibility(RelativeLayout.VISIBLE);
			float val = arrList.get(i).getAccMinBal() + arrList.get(i).getAccountBalance();
			if(val > arrList.get(i).getAccMinBal()){
				val = arrList.get(i).getAccMinBal(); 
			}
			spentTV.setText(GlobalConfig.getThousandComma(val));
			limitTV.setText(GlobalConfig.getThousandComma(arrList.get(i).getAccMinBal()));
			
			float progress = 0;
			try{
				// Percentage of the limit in use. Balance -300 on limit 1000 gives 30, which picks
				// the <=40 colour. Balance -1200 gives 120, which picks the over-limit colour.
				progress = (Math.abs(arrList.get(i).getAccountBalance()) / arrList.get(i).getAccMinBal())*100;
			}catch(Exception e){}
			
			// A zero-size thumb hides the drag knob, so the bar reads as a plain gauge.
			ShapeDrawable thumb = new ShapeDrawable(
					new RectShape());
			thumb.setIntrinsicHeight(0);
			thumb.setIntrinsicWidth(0);
			seekbar.setThumb(thumb);
			
			setProgressBarColor(seekbar, Color.parseColor(getColorValue(Math.round(progress))));
			
			
			// Consuming every touch event keeps the user from dragging the bar.
			seekbar.setOnTouchListener(new View.OnTouchListener() {
			    @Override public boolean onTouch(View v, MotionEvent event) {
			        return true;
			    }
			});

			
			seekbar.getLayoutParams().height = seekBarHeight;
			
			// Progress is set only for negative balances; a zero or positive balance leaves the
			// bar at the layout's default.
			if(arrList.get(i).getAccountBalance() < 0){
				seekbar.setProgress(Math.round(progress));
			}
		}
		
		
		// setChecked runs before the change listener is attached below, so setting the initial
		// state does not write to the database. Only open accounts add to the totals.
		if(arrList.get(i).getAccountIsClosed()==1){
			checkBtn.setChecked(false);
			accName.setPaintFlags(accName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			accountBal.setPaintFlags(accountBal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			listrowView.setBackgroundColor(Color.parseColor("#E5E5E5"));
			accOptionBtn.setOnClickListener(null);
			listrowView.setOnClickListener(null);
		}else{
			checkBtn.setChecked(true);
			accName.setPaintFlags(accName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			accountBal.setPaintFlags(accountBal.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			clickAccOptionBtn(accOptionBtn);
			clickListRow(listrowView);
			
			allAccTotal += arrList.get(i).getAccountBalance();
			allTransferAndInitialTotal += arrList.get(i).getTransferBalance() + arrList.get(i).getAccountInitialBalance();
		}
		
		/********Check Box Check Change*********************/
		checkBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            	// Reopening or closing updates the shared holder in memory and in the database,
            	// then redraws from arrList without refetching. That moves the row between the
            	// open and closed groups and recomputes the totals. The holder comes from the
            	// checkbox tag set further down, before any tap can happen.
            	if(isChecked){
            		accName.setPaintFlags(accName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        			accountBal.setPaintFlags(accountBal.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        			listrowView.setBackgroundColor(Color.WHITE);
        			clickAccOptionBtn(accOptionBtn);
        			clickListRow(listrowView);
        			
        			AccountDataHolder data = (AccountDataHolder) checkBtn.getTag();
        			data.setAccountIsClosed(0);
        			mDbHelper.setAccountClosedOrNot(data.getAccountId(), 0);
        			showAccountsList();
            	}else{

    				// A closed row loses its option-button and row click handlers, so only the
    				// checkbox still responds.
    				accName.setPaintFlags(accName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    				accountBal.setPaintFlags(accountBal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    				listrowView.setBackgroundColor(Color.parseColor("#E5E5E5"));
    				accOptionBtn.setOnClickListener(null);
    				listrowView.setOnClickListener(null);
    				
    				AccountDataHolder data = (AccountDataHolder) checkBtn.getTag();
    				data.setAccountIsClosed(1);
    				mDbHelper.setAccountClosedOrNot(data.getAccountId(), 1);
    				showAccountsList();
    				
            	}
            }

        });
		
		
		accName.setText(arrList.get(i).getAccountName());
		float bal = arrList.get(i).getAccountBalance();
		accountBal.setText(GlobalConfig.getThousandComma(bal));
		
		// Zero counts as non-negative and uses the same colour as positive balances; only negative
		// balances are red.
		if(bal >= 0){
			accountBal.setTextColor(Color.parseColor("#007F00"));
		}else{
			accountBal.setTextColor(Color.RED);
		}
		
		// All three views share the same holder object, and the listeners read it back through
		// these tags at click time.
		listrowView.setTag(arrList.get(i));
		accOptionBtn.setTag(arrList.get(i));
		checkBtn.setTag(arrList.get(i));
		rowLay.addView(listrowView);
		
		//Horizontal Row
		View hRow = new View(getActivity());
		// Divider 2 px high with a 10 px bottom margin, added after every row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        2);
		params.setMargins(0, 0, 0, 10);
		hRow.setLayoutParams(params);
		hRow.setBackgroundColor(Color.parseColor("#BDC6D4"));
		rowLay.addView(hRow);
		
		
		// The action buttons get listeners only on open rows. A closed row that is reopened gets
		// them when the list is redrawn.
		if(checkBtn.isChecked()){
			ImageButton calBtn 			= (ImageButton) listrowView.findViewById(R.id.calBtn);
			ImageButton scheduleBtn 	= (ImageButton) listrowView.findViewById(R.id.scheduleBtn);
			ImageButton transferBtn 	= (ImageButton) listrowView.findViewById(R.id.transferBtn);
			ImageButton exportBtn 		= (ImageButton) listrowView.findViewById(R.id.exportBtn);
			
			//Call Calendar activity to show calendar view 
			calBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AccountDataHolder data = (AccountDataHolder) listrowView.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("ACC_ID", data.getAccountId());
                    intent.putExtra("ACC_NAME", data.getAccountName());
                    intent.putExtra("ACC_BAL", data.getAccountInitialBalance());
                    // For credit accounts the limit is passed negated, so the receiver gets it as
                    // a negative minimum balance.
                    if (data.getAccIsCredit() == 1) {
                        intent.putExtra("ACC_MIN_BAL", -data.getAccMinBal());
                    } else {
                        intent.putExtra("ACC_MIN_BAL", data.getAccMinBal());
                    }
                    intent.setClass(getActivity(), CalendarActivity.class);
                    startActivity(intent);
                }
            });
			
			//Call Schedule Transaction To show scheduled transaction of account
			scheduleBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AccountDataHolder data = (AccountDataHolder) listrowView.getTag();
                    Intent scheIntent = new Intent(getActivity(), ScheduleTransList.class);
                    scheIntent.putExtra("ACC_ID", data.getAccountId());
                    scheIntent.putExtra("ACC_NAME", data.getAccountName());
                    startActivity(scheIntent);
                }
            });
			
			//Account to account transfer click listener
			transferBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AccountDataHolder data = (AccountDataHolder) listrowView.getTag();
                    Intent transferTo = new Intent(getActivity(), AccountTransfer.class);
                    transferTo.putExtra("TRANS_FROM_ACC_ID", data.getAccountId());
                    transferTo.putExtra("TRANS_FROM_ACC_NAME", data.getAccountName());
                    startActivity(transferTo);
                }
            });
			
			//Export Data Click Listener
			exportBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AccountDataHolder data = (AccountDataHolder) listrowView.getTag();
                    Intent exportIntent = new Intent(getActivity(), ExportPopup.class);
                    exportIntent.putExtra("ACC_ID", data.getAccountId());
                    exportIntent.putExtra("ACC_NAME", data.getAccountName());
                    exportIntent.putExtra("ACC_BAL", data.getAccountInitialBalance());
                    startActivity(exportIntent);
                }
            });
			
			
		}
	}
	private void showAccountRow(){
		 // Totals are reset here because a checkbox redraw skips
		 // showAccountListAsync.onPreExecute.
		 allAccTotal 				= 0;
		 allTransferAndInitialTotal	= 0;
		
		LayoutInflater inflater		= LayoutInflater.from(getActivity());
		
		// Closed accounts are set aside in the first pass and drawn in a second pass, after all
		// open ones.
		if(closedAccList != null){
			closedAccList.clear();
		}
		
		if(arrList != null && arrList.size()>0){
			for (int i = 0; i < arrList.size(); i++) {
				if(arrList.get(i).getAccountIsClosed()==1){
					closedAccList.add(arrList.get(i));
				}else{
					runAccountArrayList(inflater, arrList, i);
				}
			}
		}
		
		// Hiding closed accounts does not change the totals, because only open rows contribute to
		// them.
		if(GlobalConfig.settings.getBoolean("HIDE_CLOSED_ACCOUNT", false)==false 
				&& closedAccList!=null && closedAccList.size()>0){
			
			for (int i = 0; i < closedAccList.size(); i++) {
				runAccountArrayList(inflater, closedAccList, i);
			}
		}
	}
	
	/**
	 * The holder is read from the button's tag when the click happens, not when the listener is
	 * attached.
	 */
	private void clickAccOptionBtn(final ImageButton accOptionBtn){
		accOptionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountDataHolder data = (AccountDataHolder) accOptionBtn.getTag();
                showDialogForAccountOption(data);
            }
        });
	}
	/**
	 * ACC_BAL carries the initial balance, not the computed current balance. The intent is kept in
	 * the shared field and started through gotoLedgerActivity.
	 */
	private void clickListRow(final View view){
		view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountDataHolder data = (AccountDataHolder) view.getTag();
                intent = new Intent();
                intent.putExtra("ACC_ID", data.getAccountId());
                intent.putExtra("ACC_NAME", data.getAccountName());
                intent.putExtra("ACC_BAL", data.getAccountInitialBalance());
                intent.putExtra("ACC_IS_CREDIT_CARD", data.getAccIsCredit());
                if (data.getAccIsCredit() == 1) {
                    intent.putExtra("ACC_MIN_BAL", -data.getAccMinBal());
                } else {
                    intent.putExtra("ACC_MIN_BAL", data.getAccMinBal());
                }
                intent.setClass(getActivity(), LedgerViewActivity.class);
                gotoLedgerActivity();
            }
        });
	}
	
	private void gotoLedgerActivity(){
		if(intent!=null){
			startActivity(intent);
		}
	}

	/**
	 * The database helper is recreated here only if onDestroy had released it. The list reloads on
	 * every resume, so changes made in the launched activities show on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(mDbHelper==null){
			mDbHelper = new LedgerDB(getActivity());
			mDbHelper.open();
		}
		new showAccountListAsync().execute("");
	}
	
	

	
	private void showDialogForAccountOption(final AccountDataHolder data){
		// The dialog's which index follows this array's order: 0 edit, 1 move, 2 delete.
		final String[] optionArr = {getString(R.string.edit_acc), getString(R.string.move_pos), getString(R.string.delete_acc)}; 
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setTitle(data.getAccountName());
		builder1.setCancelable(true)
		.setItems(optionArr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0://edit account
					Intent editIntent 		= new Intent(getActivity(), AddAccountPopup.class);
					editIntent.putExtra("ACC_ID", data.getAccountId());
					editIntent.putExtra("ACC_NAME", data.getAccountName());
					editIntent.putExtra("ACC_BAL", data.getAccountInitialBalance());
					editIntent.putExtra("ACC_CURRENT_BAL", data.getAccountBalance());
					editIntent.putExtra("ACC_MIN_BAL", data.getAccMinBal());
					editIntent.putExtra("ACC_IS_CREDIT", data.getAccIsCredit());
					editIntent.putExtra("ACC_UPDATE", true);
					startActivity(editIntent);
					break;
					
				case 1://move account position
					// Fills the swap arrays with the other open accounts. A null or empty result
					// means there is nothing to swap with, and a toast is shown instead.
					getActiveAccountsForSwapPos(data.getAccountId());
					if(movePosAccArr!=null && movePosAccArr.length>0){
						AlertDialog.Builder accAlertBuilder = new AlertDialog.Builder(getActivity()); 
						accAlertBuilder.setTitle(getString(R.string.swap_with));
						accAlertBuilder
						.setSingleChoiceItems(movePosAccArr, -1, null)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The checked position indexes the parallel arrays. The two
								// accounts exchange acc_order values: for example, A at order 1
								// and B at order 3 become 3 and 1. data.getAccountOrder() comes
								// from the snapshot taken at the last fetch.
								int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
								if(pos!=-1){
									mDbHelper.updateAccountOrder(data.getAccountId(), movePosAccOrder[pos]);
									mDbHelper.updateAccountOrder(movePosAccId[pos], data.getAccountOrder());
									
									new showAccountListAsync().execute("");
								}
							}})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
						accAlertBuilder.show();
					}else{
						Toast.makeText(getActivity(), getString(R.string.atleast_2_active_acc), Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 2://delete account
					showDialogForAccDel(data.getAccountId(), data.getAccountName());
					break;

				default:
					break;
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		builder1.show();
	}
	/**
	 * Deletes only after the user confirms, then refetches so balances and totals reflect the
	 * removal.
	 */
	private void showDialogForAccDel(final int accId, String accName){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.delete_confirmation) + " " + accName);
		builder.setMessage(getString(R.string.account_trans_deleted));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int whichButton) {  
				dialog.dismiss(); 
				
				mDbHelper.deleteAccount(accId);
				
				new showAccountListAsync().execute("");
				
			}  
		});  

		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override  
			public void onClick(DialogInterface dialog, int whichButton) {  
				dialog.dismiss(); 
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Slot count is all accounts minus closed ones minus the chosen account. For example, 5
	 * accounts with 1 closed give 3 slots. The loop uses j to pack only the open accounts other
	 * than accId, in arrList order.
	 */
	private void getActiveAccountsForSwapPos(int accId){
		int j =0;
		if(arrList!=null && arrList.size()>0){
			int size;
			if(closedAccList!=null && closedAccList.size()>0){
				size	= arrList.size() - closedAccList.size()-1;
			}else{
				size	= arrList.size() -1;
			}
			if(size>0){
				movePosAccArr	= new String[size];
				movePosAccId	= new int[size];
				movePosAccOrder	= new int[size];
			}else{
				// no other active account to swap with
				movePosAccArr	= null;
			}
			
			for (int i = 0; i < arrList.size(); i++) {
				if(arrList.get(i).getAccountId()!=accId && arrList.get(i).getAccountIsClosed()==0){
					movePosAccArr[j]	= arrList.get(i).getAccountName();
					movePosAccId[j]		= arrList.get(i).getAccountId();
					movePosAccOrder[j]	= arrList.get(i).getAccountOrder();
					j++;
				}
			}
		}
	}
	
	/**
	 * Releasing the helper here lets onCreateView or onResume open a fresh one later.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper!=null){
			mDbHelper.close();
			mDbHelper= null;
		}
	}

	/******************Seke Bar Functions Start***********************/
	//change progress bar color
	private void setProgressBarColor(SeekBar seakBar, int newColor){
		// Expects the seek bar's progress drawable to be a LayerDrawable whose progress layer is a
		// ClipDrawable. SRC_IN recolours that layer to newColor.
		ClipDrawable d1 = (ClipDrawable) ((LayerDrawable) seakBar.getProgressDrawable())
				.findDrawableByLayerId(android.R.id.progress);
			d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}
	
	
	/**
	 * Picks a colour from percentage buckets: up to 20, 40, 60, 80 and 100 inclusive. Anything
	 * above 100 means the balance has gone past the limit.
	 */
	private String getColorValue(int progress){
		String color;
		if(progress<=20){// yellow
			color		= "#FFF6B2";
		}else if(progress<=40){// light brownish
			color		= "#FFF391";
		}else if(progress<=60){// dark yellow
			color		= "#FFC266";
		}else if(progress<=80){// dark brownish
			color		= "#FF9900";
		}else if(progress<=100){// Orange
			color		= "#FF6600";
		}else{//if exceeds using credit limit
			color		= "#F03030";
		}
		
		return color;
	}
	
	/******************Seke Bar Functions End***********************/
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the save/cancel menu with new icons: saveBtn opens settings and cancelBtn opens
		// the add-account screen.
		inflater.inflate(R.menu.save_cancel_menu, menu);
		menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_new);
		menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_settings_light);
		menu.findItem(R.id.cancelBtn).setTitle(R.string.add_account);
		menu.findItem(R.id.saveBtn).setTitle(R.string.settings);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items only launch activities. The result always comes from the superclass call.
		switch (item.getItemId()) {
		case R.id.saveBtn:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case R.id.cancelBtn:
			startActivity(new Intent(getActivity(), AddAccountPopup.class));
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * onPreExecute runs on the UI thread and clears the list and totals; doInBackground fetches into
	 * the task's own list; onPostExecute hands it to arrList and redraws. An exception during the
	 * fetch is printed, and the list is still drawn with whatever rows were added.
	 */
	class showAccountListAsync extends AsyncTask<String, String, String>{
		// A later reload fills its own list, so it never changes the rows being drawn.
		ArrayList<AccountDataHolder> list = new ArrayList<AccountDataHolder>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allAccTotal = 0;
			allTransferAndInitialTotal = 0;
			if(arrList!=null){
				arrList.clear();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				fetchAccounts(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			// A fragment that has left its activity has no rows to draw.
			if (!isAdded()) {
				return;
			}
			arrList = list;
			showAccountsList();
		}
	}
	
	
	/*********************Add next schedule transaction record********************/
	private void addNextRepeatData(){
		// Deletes each recurring record by id before regenerating it. A cycle of 1 goes to
		// weeklyBatchInsertion; any other cycle goes to batchInsertion with the two
		// comma-separated integers from r_exp_week_month, for example "3,15" gives 3 and 15, or 0
		// and 0 when the value is null or empty. A parse error propagates to OnlyOneTimeAsync,
		// which prints it.
		String r_exp_id;
		float r_exp_amount;
		int r_exp_acc_id;
		int r_exp_cat_id;
		String r_exp_payee_name;
		String r_exp_date;
		int r_exp_is_credit;
		String r_week_mon_val;
		
		int r_exp_freq;
		int r_exp_cycle;
		int r_exp_remind_val;

		Cursor cursor	= mDbHelper.fetchRecurrringRecord();
		if(cursor!=null && cursor.getCount()>0){
			while (cursor.moveToNext()){
				r_exp_id		= cursor.getString(cursor.getColumnIndexOrThrow("r_exp_id"));
				r_exp_amount	= cursor.getFloat(cursor.getColumnIndexOrThrow("r_exp_amount"));
				r_exp_acc_id	= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_acc_id"));
				r_exp_payee_name= cursor.getString(cursor.getColumnIndexOrThrow("r_exp_payee_name"));
				r_exp_date		= cursor.getString(cursor.getColumnIndexOrThrow("r_exp_date"));
				r_exp_is_credit	= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_is_credit"));
				r_exp_freq		= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_freq"));
				r_exp_cycle		= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_cycle"));
				r_exp_remind_val= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_remind_val"));
				r_exp_cat_id	= cursor.getInt(cursor.getColumnIndexOrThrow("r_exp_cat_id"));
				r_week_mon_val	= cursor.getString(cursor.getColumnIndexOrThrow("r_exp_week_month"));
				
				//delete record
				mDbHelper.deleteScheduleTrans(r_exp_id);
				
				//add or update new records as per frequency
				if(r_exp_cycle==1){//if week is selected as Cycle
					mDbHelper.weeklyBatchInsertion(r_exp_amount, r_exp_acc_id, r_exp_payee_name, r_exp_date, r_exp_is_credit, r_exp_cycle, r_exp_freq,r_week_mon_val,r_exp_remind_val,r_exp_cat_id);
					
				}else{//if month is selected as Cycle
					String[] val	= { "0", "0" };
					if(r_week_mon_val!=null && !r_week_mon_val.equals("")){
						val				= r_week_mon_val.split(",");
					}
					mDbHelper.batchInsertion(r_exp_amount, r_exp_acc_id, r_exp_payee_name, r_exp_date, r_exp_is_credit, r_exp_cycle, r_exp_freq,r_week_mon_val, Integer.parseInt(val[0]),Integer.parseInt(val[1]), r_exp_remind_val,r_exp_cat_id);
				}
			}
		}
		if(cursor != null){
			cursor.close();
		}
	}
	
	/*********************Default expense/income category insertion********************/
	private void addDefaultCategories(){
		// The name, colour and icon arrays are read by the same index, so each pair of arrays must
		// be at least as long as its name array. The last argument marks the category type: 0
		// expense, 1 income.
		Resources res						= getResources();
		String[] expenseCategoryArr			= res.getStringArray(R.array.expenseCategoryNameArr);
		String[] expenseCategoryColorArr	= res.getStringArray(R.array.expenseCategoryColorArr);
		
		String[] incomeCategoryArr			= res.getStringArray(R.array.incomeCategoryNameArr);
		String[] incomeCategoryColorArr		= res.getStringArray(R.array.incomeCategoryColorArr);
		
		int[] expenseCategoryIconArr		= res.getIntArray(R.array.expenseCategoryIconIdArr);
		int[] incomeCategoryIconArr			= res.getIntArray(R.array.incomeCategoryIconIdArr);
		
		//insert expense category
		for (int i = 0; i < expenseCategoryArr.length; i++) {
			mDbHelper.insertCategory(expenseCategoryArr[i], expenseCategoryColorArr[i], expenseCategoryIconArr[i], 0);
		}
		//insert income category
		for (int i = 0; i < incomeCategoryArr.length; i++) {
			mDbHelper.insertCategory(incomeCategoryArr[i], incomeCategoryColorArr[i], incomeCategoryIconArr[i], 1);
		}
	}
	
	/****************Holder Class**********************/
	private class AccountDataHolder{
		/**
		 * Plain per-account record. The closed and credit flags are stored as ints, with 1 meaning
		 * set. Balance and transfer balance are computed in fetchAccounts rather than read from a
		 * column.
		 */
		int 	accountId;
		String 	accountName;
		float 	accountBalance;
		float 	accountInitialBalance;
		int 	accountOrder;
		int 	accountIsClosed;
		int 	accIsCredit;
		float 	accMinBal;
		float 	transferBalance;
		
		public float getAccMinBal() {
			return accMinBal;
		}
		public void setAccMinBal(float accMinBal) {
			this.accMinBal = accMinBal;
		}
		public int getAccIsCredit() {
			return accIsCredit;
		}
		public void setAccIsCredit(int accIsCredit) {
			this.accIsCredit = accIsCredit;
		}
		public float getTransferBalance() {
			return transferBalance;
		}
		public void setTransferBalance(float transferBalance) {
			this.transferBalance = transferBalance;
		}
		public int getAccountIsClosed() {
			return accountIsClosed;
		}
		public void setAccountIsClosed(int accountIsClosed) {
			this.accountIsClosed = accountIsClosed;
		}
		public int getAccountOrder() {
			return accountOrder;
		}
		public void setAccountOrder(int accountOrder) {
			this.accountOrder = accountOrder;
		}
		public float getAccountBalance() {
			return accountBalance;
		}
		public void setAccountBalance(float accountBalance) {
			this.accountBalance = accountBalance;
		}

		public int getAccountId() {
			return accountId;
		}
		public void setAccountId(int accountId) {
			this.accountId = accountId;
		}
		public String getAccountName() {
			return accountName;
		}
		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}
		public float getAccountInitialBalance() {
			return accountInitialBalance;
		}
		public void setAccountInitialBalance(float accountInitialBalance) {
			this.accountInitialBalance = accountInitialBalance;
		}

	}
	
	/***************** Pass data to the parent activity **************/
	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		// The host activity must implement OnDataPass; otherwise this cast throws
		// ClassCastException.
		if (ctx instanceof Activity) {
			Activity activity = (Activity) ctx;
			dataPasser = (OnDataPass) activity;
		}
	}

	public void passData(String data){
		// Forwards the formatted total to the host activity set in onAttach.
		dataPasser.OnDataPass(data);
	}
	
	/***************************Only One Time********************************/
	class OnlyOneTimeAsync extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			try{
				// On the first run the flag is committed before the categories are inserted, so
				// insertion is never attempted again on a later run, even if it fails. The
				// recurring-record step runs only on later runs.
				if(GlobalConfig.settings.getBoolean("isFirstTime", true)){
					
					SharedPreferences.Editor edit = GlobalConfig.settings.edit();
					edit.putBoolean("isFirstTime", false);
					edit.commit();
					addDefaultCategories();
				
				}else{
					addNextRepeatData();
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... progress) { }
		@Override
		protected void onPostExecute(String unused) { }
	}
}
