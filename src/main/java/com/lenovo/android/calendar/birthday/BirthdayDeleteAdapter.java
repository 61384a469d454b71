/*
 * Binds BirthdayInfo2 entries to checkable rows showing photo, name, age and birthday date, for a
 * ListView whose own checked state records which rows are selected. getView reuses rows through a
 * ViewHolder kept in the view tag and copies the ListView's checked flag into each row's check
 * box. It formats the date as lunar text under a Chinese-language locale, or otherwise as a
 * system-formatted solar date. Entries marked disabled report as not enabled, so the list ignores
 * clicks on them.
 */
package com.lenovo.android.calendar.birthday;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.widget.CircularImage;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;

import java.util.List;
import java.util.Locale;

public class BirthdayDeleteAdapter extends ArrayAdapter<BirthdayInfo2> {

    /**
     * Read at bind time for checked state and row count; the adapter keeps no selection of its
     * own.
     */
    private ListView listView;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Passes 0 as the layout resource because getView inflates its own layout and never relies on
     * the ArrayAdapter default.
     */
    public BirthdayDeleteAdapter(Context context, List<BirthdayInfo2> objects, ListView lv) {
        super(context, 0, objects);
        listView = lv;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        BirthdayInfo2 item = getItem(position);
        // A disabled entry is never enabled; otherwise the ArrayAdapter default decides.
        return item.isDisabled ? false : super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view;
        if (convertView == null) {
            // normal view - inflate it
            view = inflater.inflate(R.layout.birthday_delete_list_item, parent, false);
        } else {
            // recycled view
            view = convertView;
        }
        // The tag is checked by type, so a recycled view without a ViewHolder gets one built below
        // instead of failing a cast.
        if (view.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) view.getTag();
        }
        final BirthdayInfo2 item = getItem(position);
        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(holder);
            holder.name = (TextView) view.findViewById(R.id.TVName);
            holder.age = (TextView) view.findViewById(R.id.TVAge);
            holder.checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
            holder.birthday = (TextView) view.findViewById(R.id.TVBirthday);
            holder.photo = (CircularImage)view.findViewById(R.id.default_image);
            holder.divider = (View)view.findViewById(R.id.my_divider);
        }

        // The check box is reset from ListView.isItemChecked on every bind, so a recycled row
        // never keeps a previous row's tick.
        if (holder.checkBox !=null)
        	holder.checkBox.setChecked(listView.isItemChecked(position));

        holder.name.setText(item.name);
        BirthdayUtils birthdayUtils = BirthdayUtils.getInstance(context);
        birthdayUtils.setBirthdayPhoto(context, holder.photo,
                item.photoUri,
                item.sex,
                item.isSystemHeadicon);

        // Year 3333 is the same marker the loader gives daysLeft 400; for it neither age nor date
        // is shown.
        if (item.year == 3333) {
            holder.age.setVisibility(TextView.GONE);
        } else {
            holder.age.setVisibility(TextView.VISIBLE);
            // Age is shown only when ignoreYear is 0; any other value hides it.
            if (item.ignoreYear == 0) {
                int age = BirthdayUtils.getNextBirthdayAge(context,item.year, item.month, item.day, item.isLunar);
                // A computed age of 0 is shown as 1.
                holder.age.setText(String.format(context.getResources().getString(R.string.age), (age == 0 ? 1 : age)));
            } else {
                holder.age.setVisibility(TextView.GONE);
            }
        }

        // Every row but the last one the ListView counts gets a divider; with 5 rows, positions 0
        // to 3 show it and 4 hides it.
        if(position < (listView.getCount() - 1) && position >= 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        if (item.year == 3333) {
            holder.birthday.setVisibility(TextView.GONE);
        } else {
            holder.birthday.setVisibility(TextView.VISIBLE);
            int year = item.year;
            int month = item.month;
            int day = item.day;
            BirthdayLog.log("birthday dele adapter " + year + " day " + day + " month " + month);
            StringBuffer buffer = new StringBuffer();
            // Lunar dates are written only under a Chinese-language locale; elsewhere the buffer
            // stays empty and the date line shows blank text.
            if (item.isLunar == 1) {
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    LunarCalendarUtil dateUtil = LunarCalendarUtil.getInstance(context);
                    LunarDate lunarDate = new LunarDate(year, month, day, item.isLeapMonth);
                    String lunarStr;
                    // With ignoreYear 0 the full lunar date is formatted; any other value joins
                    // only the month and day names.
                    if (item.ignoreYear == 0) {
                        lunarStr = dateUtil.formatLunarDate(lunarDate);
                    } else {
                        String monthStr = dateUtil.getLunarMonthName(lunarDate);
                        String dayStr = dateUtil.getLunarDayName(day);
                        BirthdayLog.log("lunarMonth " + monthStr + " lunarDay" + dayStr);
                        lunarStr = monthStr + dayStr;
                    }
                    buffer.append(lunarStr);
                }
            } else {
                String downStr;
                // Only ignoreYear 1 drops the year and abbreviates the month; every other value
                // gets the default DateUtils date format.
                if (item.ignoreYear == 1) {
                    downStr = String.format("%s", DateUtils.formatDateTime(
                            context, item.birthdayMillis,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                                    | DateUtils.FORMAT_ABBREV_MONTH));

                } else {
                    downStr = String.format("%s", DateUtils.formatDateTime(
                            context, item.birthdayMillis, DateUtils.FORMAT_SHOW_DATE));
                }
                buffer.append(downStr);
            }
            holder.birthday.setText(buffer);
        }
        return view;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById; only checkBox is
     * null-checked before use.
     */
    public final class ViewHolder {
        TextView name;
        TextView age;
        TextView birthday;
        CheckBox checkBox;
        CircularImage photo;
        View divider;
    }
}
