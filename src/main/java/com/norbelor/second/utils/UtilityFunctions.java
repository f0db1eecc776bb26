package com.norbelor.second.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilityFunctions {

	public static void showLog(String msg){
			System.out.println("modisoft>>>>>>"+msg);
	}

	public static String getDecimalFormatedValue(double d)
	{
		
		// DOWN truncates toward zero: 2.999 gives "2.99", -1.239 gives "-1.23" and 1234.5 gives
		// "1,234.50". The separators follow the default locale.
		DecimalFormat df= new DecimalFormat("#,##0.00");
		df.setRoundingMode(RoundingMode.DOWN);
		String formatted=df.format(d);
		return formatted;
	}
	
	
	public static String getFormatedPrice(double price)
	{
		
		DecimalFormat df= new DecimalFormat("#,##0.00");
		df.setRoundingMode(RoundingMode.DOWN);
		String formatted=df.format(price);

		// The sign comes after the symbol: -5 gives "$-5.00".
		formatted="$"+formatted;
		return formatted;
	}

	public static String getFormatedPrecentage(double price) {

		DecimalFormat df= new DecimalFormat("#,##0.00");
		df.setRoundingMode(RoundingMode.DOWN);
		String formatted=df.format(price);

		// The input is already a percentage: 12.349 gives "12.34%".
		formatted=formatted+"%";
		return formatted;
	}


	public static int getScreenHeight(Context context) 
	{
        int measuredHeight = 0;
        Point size = new Point();
        // context must be an Activity, or this cast throws ClassCastException.
        WindowManager w = ((Activity)context).getWindowManager();
        // getSize exists from API 13; older releases use the deprecated getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            w.getDefaultDisplay().getSize(size);
            measuredHeight = size.y;
        }
        else
        {
            Display d = w.getDefaultDisplay();
            measuredHeight= d.getHeight();
        }
        return measuredHeight;
    }
	
	public static int getScreenWidth(Context context) 
	{
        int measuredWidth = 0;
        Point size = new Point();
        WindowManager w = ((Activity)context).getWindowManager();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            w.getDefaultDisplay().getSize(size);
            measuredWidth = size.x;
        }
        else
        {
            Display d = w.getDefaultDisplay();
            measuredWidth= d.getWidth();
        }
        return measuredWidth;
    }
	
	/**
	 * Expects the form "/Date(<millis>-<offset>)/" and edits the builder passed in. For example,
	 * "/Date(1000-200)/" leaves "1000" in the builder and gives 1000 - 200 = 800 ms, formatted as
	 * HH:mm in the default time zone. Text without "-", "(" or ")" throws.
	 */
	public static String getFormatedDate(StringBuilder createdAt)
	{
		createdAt.replace(createdAt.indexOf("/"), createdAt.indexOf("(")+1, "");
		String getUTCTimeInMillisec = createdAt.subSequence(createdAt.indexOf("-") + 1,
				createdAt.indexOf(")")).toString();
		createdAt.delete(createdAt.indexOf("-"),createdAt.length());
		// the offset after "-" is subtracted from the millisecond value
		long getTimeInMillisec = Long.parseLong(createdAt.toString());
		long actualTime = getTimeInMillisec-(Long.parseLong(getUTCTimeInMillisec));
		Date date = new Date(actualTime);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String properDate = format.format(date);
		return properDate;
	}
	
	public static void hideSoftKeyboard(Context context){
	    // Does nothing when no view has focus.
	    if(((Activity)context).getCurrentFocus()!=null){
	        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
	    }
	}
	
	public static void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = activity.getCurrentFocus();
	    //If no view currently has focus, create a new one, just so we can grab a window token from it
	    if (view == null) {
	        view = new View(activity);
	    }
	    if(imm != null)
	    	 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	 
	/**
	 * Formats a double with 2 points of precision.
	 * @param value (double) point precision
	 * @return string formatted with 2 points of precision
	 */
	public static String doubleToString(Double value) {
		// Rounds instead of truncating, unlike the DecimalFormat helpers: 2.999 gives "3.00". The
		// decimal separator follows the default locale.
		return String.format("%.2f", value);
	}
	
	/**
	 * Parses a string as a double and formats it with 2 points of precision.
	 * @param value (string) point precision
	 * @return string formatted with 2 points of precision
	 */
	public static String stringToString(String value) {
		// Text that is not a number throws NumberFormatException.
		return doubleToString(Double.valueOf(value));
	}
	
}
