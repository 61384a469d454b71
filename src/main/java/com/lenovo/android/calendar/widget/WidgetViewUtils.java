/*
 * Static helpers that apply padding, colors, alpha and images to RemoteViews. They resolve theme
 * attributes and dimension resources against a given context. Colors come from the context's theme
 * and fall back to gray, and paddings are dimension resources multiplied by the textSizeScale
 * preference.
 */
package com.lenovo.android.calendar.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class WidgetViewUtils
{
	@TargetApi(16)
	public static void setPadding(Context context, RemoteViews rv, int viewId,
			int left, int top, int right, int bottom)
	{
		// setViewPadding exists only from API 16, so on older releases the padding is left
		// unchanged.
		if (Build.VERSION.SDK_INT >= 16)
		{
			int mLeft = Math.round(getScaledDimension(context,
					left));
			int mTop = Math.round(getScaledDimension(context,
					top));
			int mRight = Math.round(getScaledDimension(context,right));
			int mBottom = Math.round(getScaledDimension(context,	bottom));
			rv.setViewPadding(viewId, mLeft, mTop, mRight, mBottom);
		}
	}

	public static void setAlpha(RemoteViews rv, int viewId, int alpha)
	{
		// setInt calls the named view method when the views are applied, so the target view must
		// support a method of that name taking an int.
		rv.setInt(viewId, "setAlpha", alpha);
	}

	public static void setColorFilter(RemoteViews rv, int viewId, int color)
	{
		rv.setInt(viewId, "setColorFilter", color);
	}

	public static void setTextColorFromAttr(Context context,RemoteViews rv, int viewId, int colorAttrId)
	{
		Log.i("----", "---jdoe---colorAttrId = "+ Integer.toHexString(colorAttrId));
		rv.setTextColor(viewId, resolveColor(context, colorAttrId));
	}

	public static void setBackgroundColorFromAttr(Context context,RemoteViews rv, int viewId, int colorAttrId)
	{
		setBackgroundColor(rv, viewId, resolveColor(context, colorAttrId));
	}

	public static void setBackgroundColor(RemoteViews rv, int viewId, int color)
	{
		rv.setInt(viewId, "setBackgroundColor", color);
	}

	private static float getScaledDimension(Context context, int id)
	{
		float resValue = getDimension2(context, id);
		// The scale is stored as a string; e.g. an 8px dimension with "1.5" gives 12, which
		// setPadding rounds. A non-numeric value throws NumberFormatException.
		float prefTextScale = Float.parseFloat(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"textSizeScale", "1.0"));
		return resValue * prefTextScale;
	}

	private static int resolveColor(Context context, int attrId)
	{
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(attrId, outValue, true);
		int mcolor = Color.GRAY;
		try {
			// If the attribute does not resolve to a color resource, the lookup throws and gray is
			// returned.
			mcolor = context.getResources().getColor(outValue.resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mcolor;
	}
	
	  private static float getDimension2(Context context, int id) { 
		  float dimension = 0;
		  try {
			  // A missing id, such as 0, leaves the dimension at 0.
			  dimension = context.getResources().getDimension(id);
		  } catch (Resources.NotFoundException e) { 
		  }
		  return dimension; 
	  }

	public static void setImageFromAttr(Context context,
			RemoteViews rv, int viewId, int attrResId)
	{
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(attrResId, outValue, true);
		setImageResource(rv, viewId, outValue.resourceId);
	}

	public static void setImageResource(RemoteViews rv, int viewId, int resId)
	{
		rv.setImageViewResource(viewId, resId);
	}
}
