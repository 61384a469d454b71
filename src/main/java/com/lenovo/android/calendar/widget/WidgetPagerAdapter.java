/*
 * Supplies the four preview pages of a widget configuration pager. Each page inflates the same
 * layout, shows a preview image chosen by the widget type and the locale, and sets text and a
 * background chosen by the page position. Pages are built fresh on every instantiateItem. Each
 * page's view is also the key object the pager tracks, and isViewFromObject matches it by
 * identity. Reporting POSITION_NONE makes the pager discard and rebuild pages on a data change,
 * which rereads the saved custom background for the last page.
 */
package com.lenovo.android.calendar.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;

import java.util.Locale;

public class WidgetPagerAdapter extends PagerAdapter {
    private Context context;
    
    /**
     * Chooses the preview image in createPageView. Values 0 to 4 are recognised; any other value
     * leaves the layout's own image.
     */
    private int widgetType;
    /**
     * Every createPageView call overwrites these, so they refer to the most recently built page,
     * not the visible one.
     */
    private ImageView widgetImage;
    private TextView discText;
    
    public WidgetPagerAdapter(Context context, int widgetType){
        this.context = context;
        
        this.widgetType = widgetType;
    }

    @Override
    public int getCount() {
        // Fixed page count. Positions 0 to 3 each map to one background choice in createPageView.
        return 4;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) { 
        Log.i("WidgetViewPagerAdapter", "instantiateItem position:" + position);
        
        View view = createPageView(position);
        
        ((ViewPager) container).addView(view);
        
        return view; 
    }
    
    private View createPageView(int position){
        View view = View.inflate(context, R.layout.widget_pagerview, null);
        widgetImage = (ImageView)view.findViewById(R.id.widget_config_image);
        discText = (TextView)view.findViewById(R.id.tv_disc);
       
        // True only for the zh_CN default locale when isRowVersion() is false. It selects the
        // first drawable of each pair below.
        boolean isZh = !CmccCountdown.isRowVersion()&&Locale.getDefault().toString().equals("zh_CN")?true:false;
        
        switch (widgetType) {
        case 0:
            widgetImage.setImageResource(isZh?R.drawable.month_widget:R.drawable.month_widget_row);
            break;
        case 1:
            widgetImage.setImageResource(isZh?R.drawable.todo_widget:R.drawable.todo_widget_row);
            break;
        case 2:
            widgetImage.setImageResource(isZh?R.drawable.timeweather_widget:R.drawable.timeweather_widget_row);
            break;
        case 3:
            widgetImage.setImageResource(isZh?R.drawable.monthweather_widget:R.drawable.monthweather_widget_row);
            break;
        case 4:
            widgetImage.setImageResource(isZh?R.drawable.todoweather_widget:R.drawable.todoweather_widget_row);
            break;
        default:
            break;
        }
        
        switch (position) {
        case 0:
            discText.setText(R.string.widget_config_tag1_disc);
            widgetImage.setBackgroundColor(context.getResources().getColor(R.color.background_color_light));
            break;
        case 1:
            discText.setText(R.string.widget_config_tag2_disc);
            widgetImage.setBackgroundColor(context.getResources().getColor(R.color.background_color_dark));
            break;
        case 2:
            discText.setText(R.string.widget_config_tag3_disc);
            widgetImage.setBackgroundColor(context.getResources().getColor(R.color.background_color_trans));
            break;
        case 3:
            discText.setText(R.string.widget_config_tag4_disc);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the user's saved color on every build and falls back to this default when none
            // is stored.
            int color = settings.getInt("backgroundColor", 0x80000000);
            widgetImage.setBackgroundColor(color);
            break;
        default:
            break;
        }
        
        return view;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // Makes every existing page count as removed when notifyDataSetChanged is called, so all
        // pages are rebuilt.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i("WidgetViewPagerAdapter", "destroyItem position:" + position);
        
        ((View)object).setTag(null);
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }
}
