/*
 * Declares setTypeface for TextView and Button, but the constructor and both methods have empty
 * bodies, so views keep their typeface.
 */
package com.norbelor.second.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class TypefaceFormatter {

	Typeface typeface;
	public TypefaceFormatter(Context c)
	{
	}
	
	public void setTypeface(TextView tv)
	{
	}
	public void setTypeface(Button btn)
	{
	}
	
	
}
