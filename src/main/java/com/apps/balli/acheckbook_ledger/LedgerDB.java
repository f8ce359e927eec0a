/*
 * Keeps one SQLite database of accounts, transactions, scheduled transactions, transfers between
 * accounts and categories, with a method for each insert, update, delete or query. A caller builds
 * it with a Context, calls open() to create or open the file through the nested helper and keep
 * one writable handle in mDb, then uses the other methods, then calls close(). Query methods
 * return a Cursor, and the balance and total methods return SUM rows. The two batch methods run in
 * one SQLite transaction. They write a transaction for each occurrence of a schedule from its base
 * date through today, then one schedule row holding the next occurrence after today.
 */
package com.apps.balli.acheckbook_ledger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class LedgerDB {
	//Database
	public static final String DATABASE_NAME = "LedgerDB.db";
	
	//Tables
	private static final String TRANSACTION_TABLE = "tbl_trans";
	private static final String R_TRANSACTION_TABLE = "tbl_r_trans";
	private static final String CATEGORY_TABLE = "tbl_cat";
	private static final String TRANSFER_TABLE = "tbl_transfer";
	private static final String ACCOUNT_TABLE = "tbl_account";
	
	//Database Version
	private static final int DATABASE_VERSION = 1;
	/**
	 * Transaction rows. Each method here that writes exp_date also writes exp_month as the first
	 * six characters of that date. Deleting an account removes its rows through the cascade, once
	 * foreign keys are switched on in onOpen.
	 */
	private static final String DATABASE_EXPENSE_TABLE = "create table "
			+ TRANSACTION_TABLE + "(exp_id integer primary key autoincrement,"
			+ "exp_check_no text," + "exp_amount float,"
			+ "exp_acc_id integer REFERENCES " + ACCOUNT_TABLE + "(acc_id) ON DELETE CASCADE,"
			+ "exp_payee_name text," + "exp_date text," + "exp_month text,"
			+ "exp_is_credit integer default 0," + "exp_is_status integer default 0,"
			+ "exp_note text," + "exp_cat_id text)";
	
	/**
	 * Schedule rows, where r_exp_date holds the next occurrence worked out by the batch methods.
	 * r_exp_remind_val defaults to -1, which the reminder query treats as no reminder.
	 * r_exp_week_month holds the raw string passed to the batch methods and is NULL when that
	 * string is null.
	 */
	private static final String DATABASE_R_EXPENSE_TABLE = "create table "
			+ R_TRANSACTION_TABLE + "(r_exp_id integer primary key autoincrement,"
			+ "r_exp_amount float," + "r_exp_acc_id integer REFERENCES " + ACCOUNT_TABLE + "(acc_id) ON DELETE CASCADE,"
			+ "r_exp_payee_name text," + "r_exp_date text,"
			+ "r_exp_notify_date text,"
			+ "r_exp_is_credit integer default 0,"
			+ "r_exp_remind_val integer default -1,"
			+ "r_exp_week_month text default null,"
			+ "r_exp_freq integer," + "r_exp_cycle integer,"
			+ "r_exp_cat_id integer)";
	
	/**
	 * Transactions refer to category_id without a foreign key, so the LEFT JOIN queries return
	 * NULL category columns for a transaction whose category row is gone.
	 */
	private static final String DATABASE_CATEGORY_TABLE = "create table "
			+ CATEGORY_TABLE + "(category_id integer primary key autoincrement,"
			+ "category_name text," + "category_color text," 
			+ "category_is_income integer,"  + "category_icon_id integer)";
	
	/**
	 * acc_order sets the sort in fetchAccounts; acc_is_closed and acc_is_credit are integers that
	 * default to 0.
	 */
	private static final String DATABASE_ACCOUNT_TABLE = "create table "
			+ ACCOUNT_TABLE + "(acc_id integer primary key autoincrement,"
			+ "acc_name text," + "acc_initial float," + "acc_order integer,"
			+ "acc_is_closed integer default 0," + "acc_is_credit integer default 0,"
			+ "acc_min_limit float)";
	
	/**
	 * Both ends of a transfer reference an account with ON DELETE CASCADE, so deleting either
	 * account removes the transfer once foreign keys are enforced.
	 */
	private static final String DATABASE_ACCOUNT_TRANSFER_TABLE = "create table "
			+ TRANSFER_TABLE + "(trans_id integer primary key autoincrement,"
			+ "trans_from_id integer REFERENCES "+ ACCOUNT_TABLE +"(acc_id) ON DELETE CASCADE,"
			+ "trans_to_id integer REFERENCES "+ ACCOUNT_TABLE +"(acc_id) ON DELETE CASCADE,"
			+ "trans_amount float," + "trans_date text,"
			+ "trans_month text," + "trans_is_status integer default 0," 
			+ "trans_note text)";
	
	//Final Values
	//Expense Columns
	public static final String EXPENSE_ID = "exp_id";
	public static final String EXPENSE_CHECK_NO = "exp_check_no";
	public static final String EXPENSE_AMOUNT = "exp_amount";
	public static final String EXPENSE_ACCOUNT_ID = "exp_acc_id";
	public static final String EXPENSE_PAYEE_NAME = "exp_payee_name";
	public static final String EXPENSE_DATE = "exp_date";
	public static final String EXPENSE_MONTH = "exp_month";
	public static final String EXPENSE_IS_STATUS = "exp_is_status";
	/**
	 * The constant is named for income but maps to the exp_is_credit column; the balance and daily
	 * total queries group on it.
	 */
	public static final String EXPENSE_IS_INCOME = "exp_is_credit";
	public static final String EXPENSE_NOTE = "exp_note";
	public static final String EXPENSE_CAT_ID = "exp_cat_id";
	//Recurring Expense Columns
	public static final String R_EXPENSE_ID = "r_exp_id";

	public static final String R_EXPENSE_AMOUNT = "r_exp_amount";
	public static final String R_EXPENSE_ACCOUNT_ID = "r_exp_acc_id";
	public static final String R_EXPENSE_PAYEE_NAME = "r_exp_payee_name";
	public static final String R_EXPENSE_DATE = "r_exp_date";
	public static final String R_EXPENSE_NOTIFY_DATE = "r_exp_notify_date";
	public static final String R_EXPENSE_IS_INCOME = "r_exp_is_credit";
	public static final String R_EXPENSE_REMIND_VAL = "r_exp_remind_val";
	public static final String R_EXPENSE_CYCLE = "r_exp_cycle";
	public static final String R_EXPENSE_WEEK_MONTH = "r_exp_week_month";
	public static final String R_EXPENSE_FREQ = "r_exp_freq";
	public static final String R_EXPENSE_CAT_ID = "r_exp_cat_id";

	//Category Columns
	public static final String CATEGORY_ID = "category_id";
	public static final String CATEGORY_NAME = "category_name";
	public static final String CATEGORY_COLOR = "category_color";
	public static final String CATEGORY_ICON_ID = "category_icon_id";
	public static final String CATEGORY_IS_INCOME = "category_is_income";
	
	//Transfer Columns
	public static final String TRANSFER_ID = "trans_id";
	public static final String TRANSFER_FROM_ID = "trans_from_id";
	public static final String TRANSFER_TO_ID = "trans_to_id";
	public static final String TRANSFER_AMOUNT = "trans_amount";
	public static final String TRANSFER_DATE = "trans_date";
	public static final String TRANSFER_MONTH = "trans_month";
	public static final String TRANSFER_IS_STATUS = "trans_is_status";
	public static final String TRANSFER_NOTE = "trans_note";
	
	//Account Columns
	public static final String ACCOUNT_ID = "acc_id";
	public static final String ACCOUNT_NAME = "acc_name";
	public static final String ACCOUNT_INITIAL = "acc_initial";
	public static final String ACCOUNT_ORDER = "acc_order";
	public static final String ACCOUNT_IS_CLOSED = "acc_is_closed";
	public static final String ACCOUNT_IS_CREDIT = "acc_is_credit";
	public static final String ACCOUNT_MIN_LIMIT = "acc_min_limit";
	
	/**
	 * open() sets both fields, and every data method uses mDb, so open() must run first or the
	 * call fails with a NullPointerException.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Creates the schema on first open and turns on foreign-key enforcement each time a writable
	 * handle opens; the version is fixed at 1.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs the five CREATE statements once, when the database file does not yet exist.
			db.execSQL(DATABASE_ACCOUNT_TABLE);
			db.execSQL(DATABASE_EXPENSE_TABLE);
			db.execSQL(DATABASE_R_EXPENSE_TABLE);
			db.execSQL(DATABASE_ACCOUNT_TRANSFER_TABLE);
			db.execSQL(DATABASE_CATEGORY_TABLE);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
	        super.onOpen(db);		 
	        if (!db.isReadOnly()) {
	            db.execSQL("PRAGMA foreign_keys=ON;"); // Enable foreign key constraints 
	        }
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	public LedgerDB(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Builds a new helper and opens a writable handle, creating the tables on first run, and
	 * returns this so a call can be chained as new LedgerDB(ctx).open().
	 */
	public LedgerDB open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the helper and its handle; calling open() again builds a fresh helper.
	 */
	public void close() {
		mDbHelper.close();
	}
	
	//TBL_ACCOUNT Manipulation Methods
	public long addNewAccount(String accName, float accInitialAmount,int accOrderNo,int isCreditAcc,float minAccBal) {
		// Returns the new acc_id, or -1 when SQLite rejects the insert; acc_is_closed takes its
		// default of 0.
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_NAME, accName);
		initialValues.put(ACCOUNT_INITIAL, accInitialAmount);
		initialValues.put(ACCOUNT_ORDER, accOrderNo);
		initialValues.put(ACCOUNT_IS_CREDIT, isCreditAcc);
		initialValues.put(ACCOUNT_MIN_LIMIT, minAccBal);
		return mDb.insert(ACCOUNT_TABLE, null, initialValues);
	}
	
	/**
	 * Returns true when at least one row changed. The id is quoted as text but still matches,
	 * because SQLite applies the integer affinity of the column to the literal.
	 */
	public boolean updateAccountOrder(int accId, int accOrder) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_ORDER, accOrder);
		return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId
				+ "'", null) > 0;
	}

	/**
	 * Writes only the closed flag; the account's transactions and transfers stay in place.
	 */
	public boolean setAccountClosedOrNot(int accId, int isClosed) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_IS_CLOSED, isClosed);
		return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId
				+ "'", null) > 0;
	}

	/**
	 * Leaves acc_order and acc_is_closed unchanged.
	 */
	public boolean updateAccount(int accId, String accName,
			float accInitialAmount,int isCreditAcc, float minAccBal) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ACCOUNT_NAME, accName);
		initialValues.put(ACCOUNT_INITIAL, accInitialAmount);
		initialValues.put(ACCOUNT_IS_CREDIT, isCreditAcc);
		initialValues.put(ACCOUNT_MIN_LIMIT, minAccBal);
		return mDb.update(ACCOUNT_TABLE, initialValues, ACCOUNT_ID + "='" + accId
				+ "'", null) > 0;
	}

	/**
	 * With foreign keys on, this delete also removes the account's transactions, its schedule rows
	 * and its transfers in either direction.
	 */
	public boolean deleteAccount(int id) {
		int length = mDb.delete(ACCOUNT_TABLE, ACCOUNT_ID + "=" + id, null);
		return length > 0;
	}

	/**
	 * Returns every account, closed ones included, in ascending acc_order.
	 */
	public Cursor fetchAccounts() {
		String query = "SELECT * FROM " + ACCOUNT_TABLE + " ORDER BY "
				+ ACCOUNT_ORDER + " ASC";
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * Sums transactions dated strictly before a cutoff and returns one row per exp_is_credit
	 * value, with the SUM in column 0 and the flag in column 1. A null month_or_date sums all
	 * dates. isMonth compares exp_month, and otherwise exp_date, both as text, so the order is
	 * right when the stored values are digit strings of equal length. Example: rows of 30 and 20
	 * with flag 1 and 15 with flag 0 give the rows (50, 1) and (15, 0).
	 */
	public Cursor fetchLedgerBalance(int accId,String month_or_date,boolean isMonth) {
		String query = "SELECT SUM("+EXPENSE_AMOUNT+"),"+EXPENSE_IS_INCOME+"" +
				" FROM " + TRANSACTION_TABLE + " WHERE " + EXPENSE_ACCOUNT_ID
				+ "=" + accId;
		if (month_or_date != null) {
			if(isMonth){
				query += " AND " + EXPENSE_MONTH + "<'"+ month_or_date +"'";
			}else{
				query += " AND " + EXPENSE_DATE + "<'"+ month_or_date +"'";
			}
		}
		// Rows with status 2 are left out of the balance.
		query += " AND " + EXPENSE_IS_STATUS + "!='2'";
		// Because of GROUP BY, an account with no matching rows yields an empty cursor rather than
		// a NULL sum.
		query += " GROUP BY "+ EXPENSE_IS_INCOME +"";
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * trans_month takes the first six characters of date, so date needs at least six characters or
	 * substring throws. Returns the new trans_id, or -1 when the insert fails.
	 */
	public long insertTransfer(float amount, int accFromId,
			int accToId,String date,int statusVal) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(TRANSFER_AMOUNT, amount);
		initialValues.put(TRANSFER_FROM_ID, accFromId);
		initialValues.put(TRANSFER_TO_ID, accToId);
		initialValues.put(TRANSFER_DATE, date);
		initialValues.put(TRANSFER_MONTH, date.substring(0, 6));
		initialValues.put(TRANSFER_IS_STATUS, statusVal);
		return mDb.insert(TRANSFER_TABLE, null, initialValues);
	}
	
	/**
	 * Rewrites the amount, both ends and the date, and leaves trans_is_status and trans_note as
	 * they were.
	 */
	public boolean updateTransfer(String id,float amount, int accFromId, int accToId,
			String date) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(TRANSFER_AMOUNT, amount);
		initialValues.put(TRANSFER_FROM_ID, accFromId);
		initialValues.put(TRANSFER_TO_ID, accToId);
		initialValues.put(TRANSFER_DATE, date);
		initialValues.put(TRANSFER_MONTH, date.substring(0, 6));
		return mDb.update(TRANSFER_TABLE, initialValues, TRANSFER_ID + "='" + id + "'", null) > 0;
	}
	
	/**
	 * Returns true only when a row with that id existed.
	 */
	public boolean deleteTransfer(String id) {
		int length = mDb.delete(TRANSFER_TABLE, TRANSFER_ID + "='" + id + "'", null);
		return length > 0;
	}
	
	public boolean updateTransferNote(String id, String noteStr) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(TRANSFER_NOTE, noteStr);
		return mDb.update(TRANSFER_TABLE, initialValues, TRANSFER_ID + "='"
				+ id + "'", null) > 0;
	}
	
	public boolean updateTransferStatus(String id, int val) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(TRANSFER_IS_STATUS, val);
		return mDb.update(TRANSFER_TABLE, initialValues, TRANSFER_ID + "='"
				+ id + "'", null) > 0;
	}
	
	/**
	 * Returns every column of the matching account row, not only the name; an unknown id gives an
	 * empty cursor.
	 */
	public Cursor getAccountNameById(String id) {
		return mDb.query(ACCOUNT_TABLE, null, ACCOUNT_ID
				+ "='" + id + "'", null, null, null, null);
	}
	
	/**
	 * Returns transfers in the inclusive date range where the account is either sender or
	 * receiver, so the caller reads trans_from_id to tell the direction.
	 */
	public Cursor fetchTransferRecordByDate(String startDate, String endDate,
			int accId) {
		return mDb.query(TRANSFER_TABLE, null, "("+ TRANSFER_DATE + ">='" + startDate + "' AND " 
				+ TRANSFER_DATE + "<='" + endDate + "') AND (" + TRANSFER_FROM_ID + "=" + accId + " OR "
				+ TRANSFER_TO_ID + "=" + accId + ")", null, null, null, null);
	}
	
	/**
	 * Returns one row with the SUM of amounts sent by the account (isFrom) or received by it.
	 * onDate limits the sum to a single day and endD to dates up to that bound. Rows with status 2
	 * are left out. With no GROUP BY, SQLite returns one row with a NULL sum when nothing matches.
	 * Example: two outgoing transfers of 10 and 25 give 35 when isFrom is true.
	 */
	public Cursor fetchSumFromToTransfer(int accId,boolean isFrom,String endD,String onDate,boolean fromExport){
		String query = "SELECT SUM(" + TRANSFER_AMOUNT + ")" + " FROM " + TRANSFER_TABLE
				+ " WHERE ";
		if (isFrom) {
			query += TRANSFER_FROM_ID + "=" + accId;
		} else {
			query += TRANSFER_TO_ID + "=" + accId;
		}
		if (onDate != null) {
			query += " AND " + TRANSFER_DATE + "='" + onDate + "'";
		}
		if (endD != null) {
			// When fromExport is set the bound is strict, so a transfer dated exactly endD is not
			// counted.
			if (fromExport) {
				query += " AND " + TRANSFER_DATE + "<'" + endD + "'";
			} else {
				query += " AND " + TRANSFER_DATE + "<='" + endD + "'";
			}
		}
		query += " AND " + TRANSFER_IS_STATUS + "!='2'";
		return mDb.rawQuery(query, null);
	}
	
	//TBL_EXPENSE Manipulation Methods
	public long addNewTransaction(String checkNoStr, float amount,
			int accId, String payeeName, String date, int isIncome,int statusVal,int catId) {
		// Derives exp_month from date, as insertTransfer does, and leaves exp_note null. Returns
		// the new exp_id, or -1 when the insert fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put(EXPENSE_CHECK_NO, checkNoStr);
		initialValues.put(EXPENSE_AMOUNT, amount);
		initialValues.put(EXPENSE_ACCOUNT_ID, accId);
		initialValues.put(EXPENSE_PAYEE_NAME, payeeName);
		initialValues.put(EXPENSE_DATE, date);
		initialValues.put(EXPENSE_MONTH, date.substring(0, 6));
		initialValues.put(EXPENSE_IS_INCOME,isIncome);
		initialValues.put(EXPENSE_IS_STATUS, statusVal);
		initialValues.put(EXPENSE_CAT_ID, catId);
		return mDb.insert(TRANSACTION_TABLE, null, initialValues);
	}
	
	/**
	 * Changes only the note; the amount, date and month stay as they were.
	 */
	public boolean updateExpesneNote(String id, String noteStr) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(EXPENSE_NOTE, noteStr);
		return mDb.update(TRANSACTION_TABLE, initialValues, EXPENSE_ID + "='"
				+ id + "'", null) > 0;
	}
	
	public boolean updateExpesneStatus(String id,int val) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(EXPENSE_IS_STATUS, val);
		return mDb.update(TRANSACTION_TABLE, initialValues, EXPENSE_ID + "='"
				+ id + "'", null) > 0;
	}
	
	/**
	 * Leaves exp_is_status and exp_note unchanged and recomputes exp_month from the new date.
	 */
	public boolean updateTransaction(String id, String checkNoStr,
			float amount,int accId, String payeeName, String date,int isIncome,int catId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(EXPENSE_CHECK_NO, checkNoStr);
		initialValues.put(EXPENSE_AMOUNT, amount);
		initialValues.put(EXPENSE_ACCOUNT_ID, accId);
		initialValues.put(EXPENSE_PAYEE_NAME, payeeName);
		initialValues.put(EXPENSE_DATE, date);
		initialValues.put(EXPENSE_MONTH, date.substring(0, 6));
		initialValues.put(EXPENSE_IS_INCOME, isIncome);
		initialValues.put(EXPENSE_CAT_ID, catId);
		return mDb.update(TRANSACTION_TABLE, initialValues, EXPENSE_ID + "='" + id + "'", null) > 0;
	}

	public boolean deleteTransaction(String id) {
		int length = mDb.delete(TRANSACTION_TABLE, EXPENSE_ID + "='" + id + "'",
				null);
		return length > 0;
	}

	/**
	 * Returns the account's transactions in the inclusive date range with category columns added
	 * by a LEFT JOIN, so rows with no category still appear with NULL category fields. Rows are
	 * sorted by date in ascending order.
	 */
	public Cursor fetchMonthlyRecordsByAcc(int accId,
			String startDate, String endDate) {
		String query = "SELECT * FROM " + TRANSACTION_TABLE + " AS " + "exp" + " LEFT JOIN " 
				      + CATEGORY_TABLE + " AS " + "cat" + " ON " 
					  + "exp" + "." + EXPENSE_CAT_ID + " = " + "cat" + "." 
				      + CATEGORY_ID
				      + " WHERE " + EXPENSE_ACCOUNT_ID + "=" + accId;
		query += " AND " + EXPENSE_DATE + ">='"
				+ startDate + "'" + " AND " + EXPENSE_DATE
				+ "<='" + endDate + "'";
		query += " ORDER BY " + EXPENSE_DATE + " ASC";
		return mDb.rawQuery(query, null);
	}

	/**
	 * Returns each distinct payee name across all accounts, with NULL as one of them when some row
	 * has no payee.
	 */
	public Cursor fetchPayees() {
		return mDb.rawQuery("SELECT DISTINCT " + EXPENSE_PAYEE_NAME
				+ " FROM " + TRANSACTION_TABLE, null);
	}
	
	/**
	 * Builds a weekly schedule from r_week_month_val, a comma-separated list in which an entry of
	 * 1 at index i selects weekday i for getDateFromWeekday. For each selected weekday it inserts
	 * a transaction on every date from that weekday's first date through today, stepping with
	 * getNextBillDate, and notes the first date after today. The earliest of those notes becomes
	 * the schedule row's date. Example: with "0,1,0,1,0,0,0", index 1 and then index 3 run,
	 * nextStr holds two dates, and the smaller one is stored.
	 */
	public void weeklyBatchInsertion(float amount,int accId,String payeeStr,String date,int isIncome,int cycle,int freq,String r_week_month_val,int remindVal,int catId) {
		// All inserts share one transaction. Any exception is logged, then endTransaction rolls
		// back every occurrence and the schedule row, and the caller gets no signal of the
		// failure.
		mDb.beginTransaction();
		try {
			String batchInsertSql = "INSERT INTO " + TRANSACTION_TABLE
					+ "(" + EXPENSE_AMOUNT + "," + EXPENSE_ACCOUNT_ID + ","
					+ EXPENSE_PAYEE_NAME + "," + EXPENSE_DATE + ","
					+ EXPENSE_MONTH +  "," + EXPENSE_IS_INCOME 
					+ "," + EXPENSE_CAT_ID +")" + " VALUES(?,?,?,?,?,?,?)";
			SQLiteStatement insert = mDb.compileStatement(batchInsertSql);
			// Dates are handled as integers so they can be compared and stepped; a date that is
			// not numeric throws NumberFormatException, which the catch logs.
			int nextDate = Integer.parseInt(date);
			int start = nextDate;
			// end is today, and occurrences dated after it are not inserted.
			int end = Integer.parseInt(GlobalConfig.getCurrentDate());
			boolean isFirst = true;
			String nextStr = "";
			// cycle 1: weekly schedule on the selected weekdays
			if (cycle == 1 && r_week_month_val != null) {
				String weeks[] = r_week_month_val.split(",");
				for (int i = 0; i < weeks.length; i++) {
					if (Integer.parseInt(weeks[i]) == 1) {
						// isFirstPass moves each weekday onto its own first date rather than the
						// base date before anything is inserted.
						boolean isFirstPass = true;
						while (start <= end) {
							if (isFirstPass) {
								start = GlobalConfig.getDateFromWeekday(i, date);
								isFirstPass = false;
							}
							if (start <= end) {
								insert.bindDouble(1, amount);
								insert.bindLong(2, accId);
								insert.bindString(3, payeeStr);
								insert.bindString(4, "" + start);
								// The month column gets the first six digits of the occurrence,
								// matching addNewTransaction.
								insert.bindString(5, ("" + start).substring(0, 6));
								insert.bindLong(6, isIncome);
								insert.bindLong(7, catId);
								insert.execute();
								insert.clearBindings();
								start = Integer.parseInt(GlobalConfig.getNextBillDate("" + start, cycle, freq));
							}
							if (start > end) {
								// nextDate takes this weekday's first date after today, also
								// when its very first date is after today, as its next due date.
								// start is then reset to the base date so the next selected
								// weekday begins its own run, instead of continuing past today.
								nextDate = start;
								start = Integer.parseInt(date);
								break;
							}
						}
						// nextStr gathers one next date per selected weekday, in index order, as a
						// comma-separated string.
						if (isFirst) {
							nextStr = "" + nextDate;
							isFirst = false;
						} else {
							nextStr += "," + nextDate;
						}
					}
				}
			}
			String upcomingDate = "" + nextDate;
			// If nextDate is unchanged, no occurrence was inserted because the base date is after
			// today. The earliest of the selected weekdays' first dates is then the upcoming date.
			if (nextDate == Integer.parseInt(date)) {
				String weeks[] = r_week_month_val.split(",");
				int earliest = Integer.MAX_VALUE;
				for (int i = 0; i < weeks.length; i++) {
					if (Integer.parseInt(weeks[i]) == 1) {
						earliest = Math.min(earliest, GlobalConfig.getDateFromWeekday(i, date));
					}
				}
				if (earliest != Integer.MAX_VALUE) {
					upcomingDate = "" + earliest;
				}
			} else {
				// Picks the numerically smallest of the gathered next dates.
				String weeks[] = nextStr.split(",");
				upcomingDate = weeks[0];
				for (int i = 0; i < weeks.length; i++) {
					if (Integer.parseInt(upcomingDate) > Integer.parseInt(weeks[i])) {
						upcomingDate = weeks[i];
					}
				}
			}
			// One schedule row records the shared settings, with the upcoming date as r_exp_date.
			String recInsertSql = "INSERT INTO " + R_TRANSACTION_TABLE + "("
					+ R_EXPENSE_AMOUNT + "," + R_EXPENSE_ACCOUNT_ID + ","
					+ R_EXPENSE_PAYEE_NAME + "," + R_EXPENSE_DATE + ","
					+ R_EXPENSE_IS_INCOME + "," + R_EXPENSE_NOTIFY_DATE + ","
					+ R_EXPENSE_REMIND_VAL + "," + R_EXPENSE_CYCLE + ","
					+ R_EXPENSE_WEEK_MONTH + "," + R_EXPENSE_FREQ
					+ "," + R_EXPENSE_CAT_ID +")" + " VALUES(?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement rInsert = mDb.compileStatement(recInsertSql);
			rInsert.bindDouble(1, amount);
			rInsert.bindLong(2, accId);
			rInsert.bindString(3, payeeStr);
			rInsert.bindString(4, upcomingDate);
			rInsert.bindLong(5, isIncome);
			// With remindVal -1 the notify date is stored as an empty string; otherwise
			// getNotifyDate derives it from the upcoming date.
			String notifyDate="";
			if (remindVal != -1) {
				notifyDate = GlobalConfig.getNotifyDate(remindVal,""+upcomingDate);
			}
			rInsert.bindString(6, notifyDate);
			rInsert.bindLong(7, remindVal);
			rInsert.bindLong(8, cycle);
			// A null value leaves parameter 9 unbound, which SQLite stores as NULL.
			if (r_week_month_val != null) {
				rInsert.bindString(9, r_week_month_val);
			}
			rInsert.bindLong(10, freq);
			rInsert.bindLong(11, catId);
			rInsert.execute();
			rInsert.clearBindings();
			insert.close();
			rInsert.close();
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.w("Batch Insertion:", e);
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Builds a schedule that does not use the weekday list. It inserts a transaction for each
	 * occurrence from date through today and stores the first occurrence after today as the
	 * schedule row's r_exp_date. For cycle 2 with week_month_val set, occurrences come from
	 * getNDayOfMonth, or from getLastWeekdayOfMonth when monthNum is 4, using monthWeekDay. Every
	 * other case steps with getNextBillDate(start, cycle, freq).
	 */
	public void batchInsertion(float amount, int accId, String payeeStr,
			String date, int isIncome, int cycle, int freq,	String week_month_val, 
			int monthNum, int monthWeekDay,int remindVal, int catId) {
		mDb.beginTransaction();
		try {
			String batchInsertSql = "INSERT INTO " + TRANSACTION_TABLE
					+ "(" + EXPENSE_AMOUNT + "," + EXPENSE_ACCOUNT_ID + ","
					+ EXPENSE_PAYEE_NAME + "," + EXPENSE_DATE + ","
					+ EXPENSE_MONTH +  "," + EXPENSE_IS_INCOME 
					+ "," + EXPENSE_CAT_ID +")" + " VALUES(?,?,?,?,?,?,?)";
			SQLiteStatement insert = mDb.compileStatement(batchInsertSql);
			int start = Integer.parseInt(date);
			int end = Integer.parseInt(GlobalConfig.getCurrentDate());
			// monValueCounter is 0 only for the first monthly lookup and 1 after it. monthBool
			// marks that the month helpers move start forward, not getNextBillDate.
			int monValueCounter = 0;
			boolean monthBool = false;
			while (start <= end) {
				// cycle 2: monthly schedule on the n-th (or last) weekday of the month
				if (cycle == 2 && week_month_val != null) {
					if (monthNum != 4) {
						// In this branch the month helper both finds the first occurrence and, on
						// later passes, the next one, so no separate step is taken.
						start = GlobalConfig.getNDayOfMonth(monthWeekDay,monthNum, "" + start, monValueCounter);
					} else {
						start = GlobalConfig.getLastWeekdayOfMonth(monthWeekDay, "" + start, monValueCounter);
					}
					monValueCounter = 1;
					monthBool = true;
				}
				// The monthly date just computed can already be after today, so it is checked
				// again before the insert; the loop then ends.
				if (start <= end) {
					insert.bindDouble(1, amount);
					insert.bindLong(2, accId);
					insert.bindString(3, payeeStr);
					insert.bindString(4, "" + start);
					insert.bindString(5, ("" + start).substring(0, 6));
					insert.bindLong(6, isIncome);
					insert.bindLong(7, catId);
					insert.execute();
					insert.clearBindings();
				}
				// Only schedules outside the monthly branch step here, and only while start is
				// still in range, so start ends on the first date after today.
				if (!monthBool && start <= end) {
					start = Integer.parseInt(GlobalConfig.getNextBillDate("" + start, cycle, freq));
				}
			}
			// This block can only run when the loop body never ran, because any pass through the
			// monthly branch sets monthBool. In that case the base date is already after today,
			// and the first monthly occurrence, looked up with counter 0, becomes the stored date.
			if (start > end && !monthBool && cycle == 2 && week_month_val != null) {
				if (monthNum != 4) {
					start = GlobalConfig.getNDayOfMonth(monthWeekDay,monthNum, "" + start, monValueCounter);
				} else {
					start = GlobalConfig.getLastWeekdayOfMonth(monthWeekDay, "" + start, monValueCounter);
				}
			}
			String recInsertSql = "INSERT INTO " + R_TRANSACTION_TABLE + "("
					+ R_EXPENSE_AMOUNT + "," + R_EXPENSE_ACCOUNT_ID + ","
					+ R_EXPENSE_PAYEE_NAME + "," + R_EXPENSE_DATE + ","
					+ R_EXPENSE_IS_INCOME + "," + R_EXPENSE_NOTIFY_DATE + ","
					+ R_EXPENSE_REMIND_VAL + "," + R_EXPENSE_CYCLE + ","
					+ R_EXPENSE_WEEK_MONTH + "," + R_EXPENSE_FREQ
					+ "," + R_EXPENSE_CAT_ID +")" + " VALUES(?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement rInsert = mDb.compileStatement(recInsertSql);
			rInsert.bindDouble(1, amount);
			rInsert.bindLong(2, accId);
			rInsert.bindString(3, payeeStr);
			// start now holds the first occurrence after today, or, for a schedule outside the
			// monthly branch whose base date is in the future, that base date itself.
			rInsert.bindString(4, "" + start);
			rInsert.bindLong(5, isIncome);
			String notifyDate="";
			if (remindVal != -1) {
				notifyDate = GlobalConfig.getNotifyDate(remindVal,"" + start);
			}
			rInsert.bindString(6, notifyDate);
			rInsert.bindLong(7, remindVal);
			rInsert.bindLong(8, cycle);
			if (week_month_val != null) {
				rInsert.bindString(9, week_month_val);
			}
			rInsert.bindLong(10, freq);
			rInsert.bindLong(11, catId);
			rInsert.execute();
			rInsert.clearBindings();
			insert.close();
			rInsert.close();
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.w("Batch Insertion:", e);
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Overwrites every schedule field, storing the date and notify date exactly as given, and
	 * inserts no transactions.
	 */
	public boolean updateScheduleTrans(String rExpId, float amount, int accId,
			String payeeName,String date, String notifyDate, int isIncome, int remindMeVal, String r_week_mon_val,  
			int cycle, int freq,int catId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(R_EXPENSE_AMOUNT, amount);
		initialValues.put(R_EXPENSE_ACCOUNT_ID, accId);
		initialValues.put(R_EXPENSE_PAYEE_NAME, payeeName);
		initialValues.put(R_EXPENSE_DATE, date);
		initialValues.put(R_EXPENSE_IS_INCOME, isIncome);
		initialValues.put(R_EXPENSE_NOTIFY_DATE, notifyDate);
		initialValues.put(R_EXPENSE_REMIND_VAL, remindMeVal);
		initialValues.put(R_EXPENSE_CYCLE, cycle);
		initialValues.put(R_EXPENSE_WEEK_MONTH, r_week_mon_val);
		initialValues.put(R_EXPENSE_FREQ, freq);
		initialValues.put(R_EXPENSE_CAT_ID, catId);
		return mDb.update(R_TRANSACTION_TABLE, initialValues, R_EXPENSE_ID
				+ "='" + rExpId + "'", null) > 0;
	}

	/**
	 * Removes only the schedule row; transactions already inserted from it stay.
	 */
	public boolean deleteScheduleTrans(String rExpId) {
		int length = mDb.delete(R_TRANSACTION_TABLE, R_EXPENSE_ID + "='" + rExpId + "'",
				null);
		return length > 0;
	}

	/**
	 * Returns the account's schedule rows with category columns, ordered by next date ascending.
	 */
	public Cursor fetchScheduleTrans(int accId) {
		String query = "SELECT * FROM " + R_TRANSACTION_TABLE + " AS " + "exp" + " LEFT JOIN " 
			      + CATEGORY_TABLE + " AS " + "cat" + " ON " 
				  + "exp" + "." + R_EXPENSE_CAT_ID + " = " + "cat" + "." 
			      + CATEGORY_ID
			      + " WHERE " + R_EXPENSE_ACCOUNT_ID + "='" + accId +"'"
			      + " ORDER BY "+ R_EXPENSE_DATE + " ASC";
		return mDb.rawQuery(query, null);
	}

	/**
	 * Sums one day's transactions per exp_is_credit value, as fetchLedgerBalance does, but the
	 * added bound of today or earlier makes a future date return an empty cursor.
	 */
	public Cursor fetchExpIncDailyTotal(String date,int accId) {
		
		String query = "SELECT SUM("+EXPENSE_AMOUNT+"),"+EXPENSE_IS_INCOME+"" +
				" FROM " + TRANSACTION_TABLE;
		query += " WHERE " + EXPENSE_DATE + "='"+ date  +"'"
		      + " AND " + EXPENSE_ACCOUNT_ID + "=" + accId
		      + " AND " + EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() +"'"
		      + " AND " + EXPENSE_IS_STATUS + "!='2'";
		query += " GROUP BY "+ EXPENSE_IS_INCOME +"";
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * Returns the transfers dated exactly tapDate in either direction for the account.
	 */
	public Cursor fetchTransferRecordOnTapDate(String tapDate,int accId) {
		return mDb.query(TRANSFER_TABLE, null, TRANSFER_DATE + "='" + tapDate + "'" + " AND (" 
				+ TRANSFER_FROM_ID + "=" + accId + " OR " + TRANSFER_TO_ID + "=" + accId + ")"
				, null, null, null, null);
	}
	
	/**
	 * Returns the account's transactions on tapDate with category columns. Unlike the sum queries,
	 * rows with status 2 are included here, and no order is set.
	 */
	public Cursor fetchCalRecordsByDate(String tapDate, int accId) {
		String query = "SELECT * FROM " + TRANSACTION_TABLE + " AS " + "exp" + " LEFT JOIN " 
			      + CATEGORY_TABLE + " AS " + "cat" + " ON " 
				  + "exp" + "." + EXPENSE_CAT_ID + " = " + "cat" + "." 
			      + CATEGORY_ID
			      + " WHERE " + EXPENSE_DATE + "='"+tapDate 
			      + "'" + " AND " + EXPENSE_ACCOUNT_ID +"="+accId;
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * Returns payee, amount and next date for schedule rows whose notify date equals date, leaving
	 * out rows whose remind value is -1.
	 */
	public Cursor fetchUpcomingTransactionReminderRecords(String date) {
		String query = "SELECT " + R_EXPENSE_PAYEE_NAME + "," + 
					R_EXPENSE_AMOUNT + "," + R_EXPENSE_DATE + " FROM " + R_TRANSACTION_TABLE
					+ " WHERE " + R_EXPENSE_NOTIFY_DATE + "='" + date + "'" + " AND "
					+ R_EXPENSE_REMIND_VAL + "!='-1'";
		return mDb.rawQuery(query, null);
	}
	
	/**
	 * Returns every schedule row whose next date is today or earlier, across all accounts.
	 */
	public Cursor fetchRecurrringRecord() {
		return mDb.query(R_TRANSACTION_TABLE, null,
				R_EXPENSE_DATE + "<='" + GlobalConfig.getCurrentDate() + "'", null, null, null, null);
	}
	
	//CATEGORY MANIPULATION METHODS
	
	public long insertCategory(String catName,String catColor,int iconId,int isIncome) {
		// Returns the new category_id, or -1 when the insert fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put(CATEGORY_NAME, catName);
		initialValues.put(CATEGORY_COLOR, catColor);
		initialValues.put(CATEGORY_IS_INCOME, isIncome);
		initialValues.put(CATEGORY_ICON_ID, iconId);
		return mDb.insert(CATEGORY_TABLE, null, initialValues);
	}
	
	/**
	 * Returns the categories whose income flag equals isIncome, sorted by name.
	 */
	public Cursor fetchAllCategories(int isIncome) {
		return mDb.query(CATEGORY_TABLE, null, CATEGORY_IS_INCOME + "=" + isIncome, null, null, null
				, CATEGORY_NAME + " ASC");
	}
	
	public boolean updateCategory(int id,String catName,String catColor,int iconId,int isIncome) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CATEGORY_NAME, catName);
		initialValues.put(CATEGORY_COLOR, catColor);
		initialValues.put(CATEGORY_ICON_ID, iconId);
		initialValues.put(CATEGORY_IS_INCOME, isIncome);
		return mDb.update(CATEGORY_TABLE, initialValues, CATEGORY_ID + "=" + id, null) > 0;
	}
	
	/**
	 * Transactions keep their category id after this delete, and the joined queries then show NULL
	 * category fields for them.
	 */
	public boolean deleteCategory(int cat_id) {
		int length = mDb.delete(CATEGORY_TABLE, CATEGORY_ID + "=" + cat_id, null);
		return length > 0;
	}
	
	/**
	 * Totals amounts per category over the inclusive date range for rows whose exp_is_credit
	 * equals isPayable. An accId of -1 covers all accounts; any other value limits the report to
	 * one account. Rows whose category id matches no category are grouped under a NULL name and
	 * colour, and rows with status 2 are counted. Example: totals of 40 and 100 come back as 100
	 * first, then 40.
	 */
	public Cursor fetchCategoryReport(int isPayable,String startDate,String endDate,int accId) {
		String query = "SELECT cat.category_name,cat.category_color,SUM(exp.exp_amount)" +
				       " FROM " + TRANSACTION_TABLE + " AS " + "exp" + " LEFT JOIN " 
				      + CATEGORY_TABLE + " AS " + "cat" + " ON " 
					  + "exp" + "." + EXPENSE_CAT_ID + " = " + "cat" + "." 
				      + CATEGORY_ID;
		
		query += " WHERE " + "exp" + "." + EXPENSE_DATE + ">='"+ startDate + 
				"'" + " and " + "exp" + "." + EXPENSE_DATE + "<='"+ endDate 
				+ "'";
		
		query += " and " + EXPENSE_IS_INCOME +"='"+ isPayable +"'";
		if(accId != -1){
			query += " AND " + EXPENSE_ACCOUNT_ID + " IN (" + accId + ")";
		}
		query += " GROUP BY " + "exp" + "." + EXPENSE_CAT_ID;
		query += " ORDER BY " + "SUM" + "(" + "exp" +"."+ EXPENSE_AMOUNT + ")" +" DESC";
		return mDb.rawQuery(query, null);
	}
}
