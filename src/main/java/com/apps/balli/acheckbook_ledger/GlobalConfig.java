package com.apps.balli.acheckbook_ledger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

import com.apps.balli.acheckbook_ledger.reminder.ReminderService;

/**
 * Shared constants and helpers. Most of the methods read the static settings field, which must be
 * assigned before they are called.
 */
public class GlobalConfig {

	public final static String PREF = "myPref";

	//directories
	public static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	public final static String DIRECTORY = "CheckbookLedger";
	public final static String EXPORT = "Export";
	public final static String BACKUP = "Backups";

	//for display
	public static int displayHeight;
	public static int displayWidth;	

	//for sharedpref
	public static SharedPreferences settings;

	/**
	 * The hour is on a 24-hour clock, so 9 means 09:00.
	 */
	public final static int DEFAULT_NOTIFY_HOUR = 9; //24 hours
	public final static int DEFAULT_NOTIFY_MIN = 0;
	private final static int ALARM_CODE = 0;

	
	
	/**
	 * Sets the daily alarm that runs ReminderService at the stored NotifyHour:NotifyMinute, from
	 * the next such time on. The same request code replaces an alarm set before.
	 */
	public static void setReminderAlarm(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, prefs.getInt("NotifyHour", DEFAULT_NOTIFY_HOUR));
		c.set(Calendar.MINUTE, prefs.getInt("NotifyMinute", DEFAULT_NOTIFY_MIN));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DATE, 1);
		}
		PendingIntent pi = PendingIntent.getService(ctx, ALARM_CODE, new Intent(ctx, ReminderService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	public static DisplayMetrics getScreenWidthHeightInPixel(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics;
	}


	//check is file ready
	public static boolean isExternalStorageReady() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) return true;

		return false;
	}




	//transaction no to initial balance
	public static String TRANS_INITIAL_BAL = "acc_bal"; 

	public static String costVal = "0";


	//main methods
	//get the currency symbol
	public static String getCurrencySymbol() {    

		String currencySymbol;
		// An index of -1 means no custom currency was chosen, so the symbol comes from the default
		// locale, as getThousandComma formats it; a locale without a country has the unknown one.
		if(settings.getInt("CurrencyIndex", -1) == -1) {
			Currency curr = NumberFormat.getCurrencyInstance().getCurrency();
			currencySymbol = curr.getSymbol();

		} else {
			currencySymbol = settings.getString("CustomCurrencySymbol", "");
		}
		return currencySymbol;
	}

	
	
	
	//get current year in yyyy format
	public static String getCurrentYear() {
		String currentYear = ""+Calendar.getInstance().get(Calendar.YEAR);
		return currentYear;
	}
	
	//current month in yyyyMM format
	public static String getCurrentMonth() {
		// The month from Calendar is 0-based, so 1 is added. March gives "2015" + "03" = "201503".
		String currentMonth = getCurrentYear() + getDoubleDigitValue(Calendar.getInstance().get(Calendar.MONTH)+1);
		return currentMonth;
	}

	//current date in yyyyMMdd format
	public static String getCurrentDate() {
		String currentDate = getCurrentMonth() + getDoubleDigitValue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		return currentDate;
	}
	
	
	//get formatted month from given date in string
	public static String getFormattedMonth(Context context, String val, boolean yearValFlag) {
		// val must start with yyyyMM. Its month part indexes monthStr, which needs 12 entries.
		String year, month;
		year = val.substring(0, 4);
		month = val.substring(4, 6);
		
		String[] monthStr = context.getResources().getStringArray(R.array.monthStr);
		String formattedMonthStr;
		if(yearValFlag) {
			formattedMonthStr = monthStr[Integer.parseInt(month)-1] + ", " + year;
		} else {
			formattedMonthStr = monthStr[Integer.parseInt(month)-1];
		}
		
		return formattedMonthStr;
		
	}
	
	
	//get selected date from dateselction (example April 02-2015)
	public static String getSelectedDateFormat(Context ctx, String val) {
		String mYear, mMon, mDay;
		mYear = val.substring(0, 4);
		mMon = val.substring(4, 6);
		// Everything after position 6 is the day, so "20150402" gives "April 02-2015" with an
		// English month array.
		mDay = val.substring(6);
		
		String[] monthStr = ctx.getResources().getStringArray(R.array.monthStr);
		String currentDateAndMonth = monthStr[Integer.parseInt(mMon)-1] + " " + mDay + "-" + mYear;
		
		return currentDateAndMonth;
	}
	
	
	
	//get double digit value
	public static String getDoubleDigitValue(int val) {
		String doubleVal;
		// Pads with a single zero, so 7 gives "07". Negative values are not handled.
		if(val < 10) {
			doubleVal = "0"+val;
		} else {
			doubleVal = ""+val;
		}
		return doubleVal;
	}

	
	//float to currency string
	public static String getThousandComma(float val) {
		//check if a custom currency is set
		String currAmt;
		if(settings.getInt("CurrencyIndex", -1) == -1) {
			//default system locale currency value
			currAmt = NumberFormat.getCurrencyInstance().format(val);
		} else {
			// A custom symbol always gives two decimals with no grouping, so 1234.5 becomes the
			// symbol followed by "1234.50".
			currAmt = settings.getString("CustomCurrencySymbol", "") +String.format("%.2f", val);
		}
			
		return currAmt;
	}


	
	
	//currency format to float
	public static float stringToFloat(String s) {
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

		float b = 0.0f;
		try {
			// Parsing uses the default locale. A ParseException is only printed and the method
			// returns 0.
			b = nf.parse(s).floatValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}
		return b;
	}


	//float to string with initial balance - exclude group seperator
	public static String floatToStringInitBal(Float f) {
		String txt = NumberFormat.getInstance().format(f);
		return removeGroupSeperator(txt);
	}


	//float to string (no currency symbol) - exclude group seperator
	public static String floatToString(Float f) {
		// The sign is dropped here, unlike floatToStringInitBal, which keeps it.
		String txt = NumberFormat.getInstance().format(Math.abs(f));
		return removeGroupSeperator(txt);
	}
	
	
	//remove group seperator from the number
	private static String removeGroupSeperator(String txt) {
		// The grouping character comes from the default locale, so "1,234.5" becomes "1234.5".
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		char c = symbols.getGroupingSeparator();
		if(txt != null && txt.contains(c+"")) {
			txt= txt.replace(c+"", "");
		}
		return txt;
	}

	
	
	//get all the existing backup files
	public static String[] getAllBackupFiles(){
		
		File backupFolder = new File(ROOT+"/"+GlobalConfig.DIRECTORY+"/"+GlobalConfig.BACKUP);
		File[] list = backupFolder.listFiles();
		// listFiles returns null when the folder is missing, so the folder must exist before this
		// is called.
		String[] backupFileArr = new String[list.length];
		for(int i = 0; i<list.length; i++)  {
			backupFileArr[i] = list[i].getName();
		}
		
		//reverse sort for order withthe latest date first
		Arrays.sort(backupFileArr, Collections.reverseOrder());
		
		return backupFileArr;
	}
	
	
	
	//backup function - copy db file from source to destination folder
	public static void copyDBFile(File src, File dst) throws IOException {
		
		// Copies the whole file through channels. An existing destination is overwritten.
		FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        // Opened inside the try, so the input channel is closed when the destination fails.
	        outChannel = new FileOutputStream(dst).getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	
	
	//keep only allowed number of backup files
	public static void keepNoOfBackupFiles() {
		File backupFolder = new File(ROOT+"/"+GlobalConfig.DIRECTORY+"/"+GlobalConfig.BACKUP);	
		
		//sort file array by latest
		File[] files = backupFolder.listFiles(); 
		// Newest first, so the oldest files are the ones deleted.
		Arrays.sort(files, new Comparator<Object>()
		{
		    public int compare(Object o1, Object o2) {

		        if (((File)o1).lastModified() > ((File)o2).lastModified()) {
		            return -1;
		        } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
		            return +1;
		        } else {
		            return 0;
		        }
		    }
		});
		
		
		int val = getNumberOfBackupVal();
		if(val != -1) {
			// Keeps the first val files. For example, a setting of 2 keeps 5 files.
			for(int fileNo = val; fileNo<files.length; fileNo++) {
				files[fileNo].delete();	
			}
		}
	}

	
	//get int val for number of backups to keep
	public static int getNumberOfBackupVal() {
		// Maps a stored choice index to a file count. Index 5 means unlimited, and an unknown
		// index gives 5.
		int val = settings.getInt("NumberOfBackupToKeep", 2);
		switch(val) {
			case 0:
				val = 1;
				break;
			case 1:
				val = 3;
				break;
			case 2:
				val = 5;
				break;
			case 3:
				val = 10;
				break;
			case 4:
				val = 20;
				break;
			case 5:
				val = -1; //unlimited
				break;
			default:
				val = 5;
				break;
		}
		return val;
	}
	
	
	
	//get font size for the text in txn list
	public static int getFontSize() {
		// Maps a stored choice index to a text size. An unknown index gives 12.
		int sizeVal = settings.getInt("FONT_SIZE", 0);
		switch(sizeVal) {
		case 0:
			sizeVal = 12;
			break;	
		case 1:
			sizeVal = 14;
			break;			
		case 2:
			sizeVal = 16;
			break;	
		case 3:
			sizeVal = 18;
			break;	
		case 4:
			sizeVal = 20;
			break;	
		case 5:
			sizeVal = 24;
			break;
		case 6:
			sizeVal = 28;
			break;			
		case 7:
			sizeVal = 32;
			break;			
		default:
			sizeVal = 12;
			break;
		}
		return sizeVal;
	}
	
	
	//get next bill date for repeat recurring transactions
	public static String getNextBillDate(String startDateStr, int cycleVal, int freqVal) {
		Calendar c = Calendar.getInstance();
		int year = Integer.parseInt(startDateStr.substring(0, 4));
		int month = Integer.parseInt(startDateStr.substring(4, 6));
		int day = Integer.parseInt(startDateStr.substring(6));
		// Calendar months are 0-based. Overflow rolls over, so 20150131 plus one month gives
		// 20150228.
		c.set(year, month-1, day); //start date
		
		// Cycle 0 is days, 1 is weeks, 2 is months and 3 is years. Any other cycle returns the
		// start date unchanged.
		switch(cycleVal) {
		case 0:
			c.add(Calendar.DATE, freqVal);
			break;
		case 1:
			c.add(Calendar.DATE, 7*freqVal);
			break;
		case 2:
			c.add(Calendar.MONTH, freqVal);
			break;
		case 3:
			c.add(Calendar.YEAR, freqVal);
			break;		
		}
		
		return ""+
			c.get(Calendar.YEAR)+
			getDoubleDigitValue(c.get(Calendar.MONTH)+1)+
			getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH));
	}
	
	
	//second step for nth day of month
	public static int getNDayOfMonth(int dayweek, int nthweek, String startDateStr, int monValueCounter) {
		Calendar c = Calendar.getInstance();
		int year = Integer.parseInt(startDateStr.substring(0, 4));
		int month = Integer.parseInt(startDateStr.substring(4, 6))-1;
		c.set(year, month, 1);
		c.add(Calendar.MONTH, monValueCounter);
		// Moves to the first matching weekday of the target month. dayweek is 0-based, while
		// DAY_OF_WEEK starts at Sunday = 1.
		do {
			if(c.get(Calendar.DAY_OF_WEEK) == (dayweek+1)) {
				break;
			}
			c.add(Calendar.DATE, 1);
		}while(true);
		
		
		//get week
		switch(nthweek) {
		case 1:
			c.add(Calendar.DATE, 7);
			break;
		case 2:
			c.add(Calendar.DATE, 14);
			break;
		case 3:
			c.add(Calendar.DATE, 21);
			break;
		default:
			break;
		}
		
		int nextDate = Integer.parseInt(""+
				c.get(Calendar.YEAR)+
				getDoubleDigitValue(c.get(Calendar.MONTH)+1)+
				getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH)));
		
		return nextDate;
	}
	
	
	
	//get last weekday for a particular month
	public static int getLastWeekdayOfMonth(int dayweek, String startDateStr, int monValueCounter) {
		Calendar c = Calendar.getInstance();
		int year = Integer.parseInt(startDateStr.substring(0, 4));
		int month = Integer.parseInt(startDateStr.substring(4, 6))-1;
		c.set(year, month, 1);
		// Starts from the first day of the following month.
		c.add(Calendar.MONTH, monValueCounter+1); //add 1 month

		do {
			if(c.get(Calendar.DAY_OF_WEEK) == (dayweek+1)) {
				break;
			}
			c.add(Calendar.DATE, 1);
		}while(true);
		
		// One week before the first such weekday of the next month is the last one in the target
		// month.
		c.add(Calendar.DATE, -7); //1 week b4 is what you looking for
		
		return Integer.parseInt(""+ 	
		c.get(Calendar.YEAR)+
		getDoubleDigitValue(c.get(Calendar.MONTH)+1)+
		getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH)));
	}
	
	
	//get date for weekday
	public static int getDateFromWeekday(int selectedWeekdayVal, String startDateStr) {
		Calendar c = Calendar.getInstance();
		int year = Integer.parseInt(startDateStr.substring(0, 4));
		int month = Integer.parseInt(startDateStr.substring(4, 6))-1;
		int date = Integer.parseInt(startDateStr.substring(6));
		c.set(year, month, date);
		
		int dayToday = c.get(Calendar.DAY_OF_WEEK);
		// Days forward to the chosen weekday, from 0 to 6. The same weekday gives 0, so the start
		// date is returned.
		int noOfDaysTill = ((7-dayToday) + (selectedWeekdayVal+1))%7;
		
		c.add(Calendar.DATE, noOfDaysTill);
		
		return Integer.parseInt(""+
				c.get(Calendar.YEAR)+
				getDoubleDigitValue(c.get(Calendar.MONTH)+1)+
				getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH)));		
	}
	
	
	/**
	 * Returns the date notifyVal days before mDate, in yyyyMMdd form.
	 */
	public static String getNotifyDate(int notifyVal, String mDate) {
		
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(mDate.substring(0, 4)), Integer.parseInt(mDate.substring(4, 6))-1, Integer.parseInt(mDate.substring(6)));
		c.add(Calendar.DATE, -notifyVal);
		
		String notifyDate = c.get(Calendar.YEAR) + getDoubleDigitValue(c.get(Calendar.MONTH)+1) + getDoubleDigitValue(c.get(Calendar.DATE));
		return notifyDate;
	}
	
	
	/**
	 * Returns the yyyyMMdd date 60 days after smon, which must be a full yyyyMMdd date.
	 */
	public static String getEndDateForNext60Days(String smon) {
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(smon.substring(0, 4)), Integer.parseInt(smon.substring(4, 6))-1, Integer.parseInt(smon.substring(6)));
		c.add(Calendar.DATE, 60);
		
		String endDate = c.get(Calendar.YEAR) + getDoubleDigitValue(c.get(Calendar.MONTH)+1) + getDoubleDigitValue(c.get(Calendar.DATE));
		return endDate;

	}
	
	
	
	//check if directories are created or not on the sd card
	public static boolean createFoldersInSD() {
		// Stays true when no storage is mounted. Only the last mkdir result is kept.
		boolean ret = true;
		//check SD card
		if(GlobalConfig.isExternalStorageReady()) {//SD Card read/write mode
			try{
				File root = new File(GlobalConfig.ROOT, GlobalConfig.DIRECTORY);
				if (!root.exists()) {
					ret = root.mkdirs(); 
				} 

				//export folder
				File folder = new File(root, GlobalConfig.EXPORT);
				if(!folder.exists()) {
					ret = folder.mkdir();
				}

				//backup folder
				File backupFolder = new File(root, GlobalConfig.BACKUP);
				if(!backupFolder.exists()) {
					ret = backupFolder.mkdir();
				}
			} catch(Exception e) {
				ret = false;	
			}
		}
		return ret;
	}
}
