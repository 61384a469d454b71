/*
 * Abstract base of every list entry, holding a title, a summary and a level, with a click handler
 * that does nothing unless overridden. bindView inflates or recycles a row, fills in its title and
 * summary, and colors both by getLevel(). Subclasses that compute their level therefore get
 * matching colors and only need to choose the layout.
 */
package com.lenovo.lenovoabout.info.model;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.lenovoabout.R;

/**
 * 信息单元 描述了一动作，依赖关系，信息等。
 */
public abstract class InfoItem implements View.OnClickListener {
    public static final int TITLE_COLOR = Color.parseColor("#191919");
    public static final int SUMMARY_COLOR = Color.parseColor("#808080");
    public static final int WARN_TITLE_COLOR = Color.parseColor("#ff9900");
    public static final int WARN_SUMMARY_COLOR = Color.parseColor("#ff9933");
    public static final int ERROR_TITLE_COLOR = Color.parseColor("#ff0033");
    public static final int ERROR_SUMMARY_COLOR = Color.parseColor("#ff0000");

    /**
     * Only these three values are handled by the color switch in bindView.
     */
    public static enum Level {
        NORMAL,
        ERROR,
        WARN,
        ;
    }

    protected String summary;
    protected String title;
    protected Level level = Level.NORMAL;

    public InfoItem() {
    }

    /**
     * Takes summary before title, the reverse of InfoLeaf's constructor.
     */
    public InfoItem(String summary, String title, Level level) {
        this.summary = summary;
        this.title = title;
        this.level = level;
    }

    public abstract View inflateView(View convertView, LayoutInflater inflater);

    @Override
    public void onClick(View v) {

    }

    public String getTitle() {
        return this.title;
    }

    public String getSummary() {
        return this.summary;
    }

    public Level getLevel() {
        return this.level;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView summaryView;
    }

    /**
     * A recycled convertView must carry the ViewHolder set here as its tag, because the tag is
     * cast without checks. In that case resId is ignored and the view is reused whatever its
     * layout. A newly inflated layout must contain the title and summary ids.
     */
    protected View bindView(View convertView, LayoutInflater inflater, int resId) {
        View result;
        ViewHolder holder;
        if (convertView != null) {
            result = convertView;
            holder = (ViewHolder) convertView.getTag();
        } else {
            result = inflater.inflate(resId, null);
            holder = new ViewHolder();
            result.setTag(holder);
            holder.titleView = (TextView) result.findViewById(R.id.title);
            holder.summaryView = (TextView) result.findViewById(R.id.summary);
        }

        holder.titleView.setText(this.title);
        holder.summaryView.setText(this.summary);

        switch (getLevel()) {
            case NORMAL:
                holder.titleView.setTextColor(TITLE_COLOR);
                holder.summaryView.setTextColor(SUMMARY_COLOR);
                break;
            case WARN:
                holder.titleView.setTextColor(WARN_TITLE_COLOR);
                holder.summaryView.setTextColor(WARN_SUMMARY_COLOR);
                break;
            case ERROR:
                holder.titleView.setTextColor(ERROR_TITLE_COLOR);
                holder.summaryView.setTextColor(ERROR_SUMMARY_COLOR);
                break;
        }

        return result;
    }
}
