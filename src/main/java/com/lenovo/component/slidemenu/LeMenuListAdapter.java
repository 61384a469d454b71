/*
 * Turns an array of LeMenuItem entries into list rows, each shown as a section title, a divider
 * line, or a content entry with an optional icon, text and remark. getView inflates one row
 * layout, caches its subviews in a ViewHolder stored as the view's tag, and setMenuItem picks the
 * title or content branch. Two pieces of state shared by all rows decide text colour: a single
 * focused position and a list of disabled positions. Each public mutator calls
 * notifyDataSetChanged so visible rows are rebound. Because rows are recycled, the binding paths
 * set again the visibility, padding, background and text size that another kind of row may have
 * changed.
 */
package com.lenovo.component.slidemenu;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ex.chips.R;

import java.util.ArrayList;
import java.util.Iterator;

public class LeMenuListAdapter extends BaseAdapter {
	
	/**
	 * Indexed directly by list position. getCount reads its length, so it must be non-null
	 * whenever the list asks for a count.
	 */
	private LeMenuItem[] mDataset;
	
	/**
	 * Only one row can be focused at a time; -1 matches no position, so no row gets the focused
	 * colour.
	 */
	private int mFocusedItem = NO_ITEM_FOCUSED;
	private static final int NO_ITEM_FOCUSED = -1;
	
	/**
	 * Created lazily on the first disable, so null means nothing is disabled. Holds Integer
	 * positions that are compared by value while scanning.
	 */
	private ArrayList<Integer> mDisabledItems;
	
	public LeMenuListAdapter(LeMenuItem[] myDataset) {
		mDataset = myDataset;
	}
	
	public void setListMenuItemFocused(int position) {
		mFocusedItem = position;
		notifyDataSetChanged();
	}
	
	public void setListMenuItemUnfocused() {
		mFocusedItem = NO_ITEM_FOCUSED;
		notifyDataSetChanged();
	}
	
	/**
	 * Any existing entry for position is removed first, so disabling 3 twice leaves [3] rather
	 * than [3, 3].
	 */
	public void setListMenuItemDisabled(int position) {
		if (mDisabledItems == null) {
			mDisabledItems = new ArrayList<Integer>();
		}
		removeListMenuItemDisabledState(position);
		mDisabledItems.add(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Old entries for these positions are cleared before adding. A position repeated inside
	 * positions is added twice, which the scans below tolerate because they check every entry.
	 */
	public void setListMenuItemDisabled(int[] positions) {
		if (mDisabledItems == null) {
			mDisabledItems = new ArrayList<Integer>();
		}
		removeListMenuItemDisabledState(positions);
		
		for (int position : positions) {
			mDisabledItems.add(position);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes every entry equal to position through the iterator, so the list can shrink during
	 * the scan without a ConcurrentModificationException. Does nothing, and sends no notification,
	 * while the list is still null.
	 */
	public void setListMenuItemEnabled(int position) {
		if (mDisabledItems != null) {
			Iterator<Integer> it = mDisabledItems.iterator();
			while(it.hasNext()) {
				// The Integer from next() is unboxed, so values are compared rather than object
				// identity.
				if(position == it.next()) {
					it.remove();
				}
			}
			notifyDataSetChanged();
		}
	}
	
	public void setListMenuItemEnabled(int[] positions) {
		if (mDisabledItems != null) {
			for (int position : positions) {
				Iterator<Integer> it = mDisabledItems.iterator();
				while(it.hasNext()) {
					if(position == it.next()) {
						it.remove();
					}
				}
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Linear scan over the disabled list; true if any entry matches, false when the list is null.
	 */
	private boolean isItemDisabled(int position) {
		boolean isItemDisabled = false;
		if (mDisabledItems != null) {
			Iterator<Integer> it = mDisabledItems.iterator();
			while(it.hasNext()) {
				if(position == it.next()) {
					isItemDisabled = true;
				}
			}
		}
		return isItemDisabled;
	}
	
	/**
	 * Delegates to the enable method, which also notifies; the caller then notifies again after
	 * adding.
	 */
	private void removeListMenuItemDisabledState(int position) {
		setListMenuItemEnabled(position);
	}
	
	private void removeListMenuItemDisabledState(int[] positions) {
		setListMenuItemEnabled(positions);
	}

	@Override
	public int getCount() {
		return mDataset.length;
	}

	@Override
	public LeMenuItem getItem(int position) {
		return mDataset != null ?
				mDataset[position] : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply its position, so ids move when the array is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Only a fresh row is inflated and given a holder; ViewHolder is built from a LinearLayout
		// cast, so the row layout's root must be a LinearLayout.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.lemenu_drawer_list_item, null);
			holder = new ViewHolder((LinearLayout)convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder in the tag, which avoids repeated
			// findViewById calls.
			holder = (ViewHolder)convertView.getTag();
		}
		
		setMenuItem(holder, getItem(position), position);
		return convertView;
	}
	
	private void setMenuItem(ViewHolder holder, LeMenuItem item, int position) {
		if (item != null) {
			//Set id.
			Integer id = item.getId();
			// The id is applied only when the item has one, so a recycled row otherwise keeps the
			// id it was last given.
			if (id != null) {
				holder.listItemLayout.setId(id);
			}
			
			if (item.isTitle()) {
				setTitleItem(holder, item);
			} else {
				setContentItem(holder, item, position);
			}
		}
	}
	
	private void setContentItem(ViewHolder holder, 
			LeMenuItem item, 
			int position) {
		holder.titleLayout.setVisibility(View.GONE);
		holder.contentLayout.setVisibility(View.VISIBLE);
		holder.titleLayout.setOnClickListener(null);
		// A disabled row's content layout is made clickable and takes the touch itself. An enabled
		// one is left non-clickable so the touch reaches the list's own item handling.
		holder.contentLayout.setClickable(isItemDisabled(position));
		setContentItemIcon(holder, item);
		setContnetItemText(holder, item);
		setContentItemTextColor(holder, position);
	}

	private void setContentItemTextColor(ViewHolder holder, int position) {
		//Set Text color.
		if (isItemDisabled(position)) {
			int color = holder.content.getContext().getResources()
					.getColor(R.color.menu_item_disable);
			holder.content.setTextColor(color);
			holder.remark.setTextColor(color);
		} else {
			int color;
			if(position == mFocusedItem) {
				color = holder.content.getContext().getResources()
						.getColor(R.color.lemenu_focused_item_text_color);
			} else {
				color = holder.content.getContext().getResources()
						.getColor(R.color.menu_item);
			}
			holder.content.setTextColor(color);
			holder.remark.setTextColor(color);
		}
	}

	private void setContnetItemText(ViewHolder holder, LeMenuItem item) {
		// A literal string is preferred. The resource id is used only when the string is null and
		// the id is not -1. For example, an item built from R.string ids has null content and so
		// takes the resource branch, while content null with id -1 sets null text.
		if (item.getContent() != null || item.getContentId() == -1) {
			holder.content.setText(item.getContent());
		} else {
			holder.content.setText(item.getContentId());
		}
		
		if (item.getRemark() != null || item.getRemarkId() == -1) {
			holder.remark.setText(item.getRemark());
		} else {
			holder.remark.setText(item.getRemarkId());
		}
	}

	private void setContentItemIcon(ViewHolder holder, LeMenuItem item) {
		//Set icon.
		if (item.getIcon() != null) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(item.getIcon());
		} else if (LeMenuItem.NO_ICON != item.getIconId()) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(item.getIconId());
		} else {
			holder.icon.setVisibility(View.GONE);
		}
	}

	private void setTitleItem(ViewHolder holder, LeMenuItem item) {
		holder.titleLayout.setVisibility(View.VISIBLE);
		holder.contentLayout.setVisibility(View.GONE);
		// The same TextView is both titleLayout and title, so a listener cleared here also cleared
		// for the title text.
		holder.titleLayout.setOnClickListener(null);
		
		// Only an item built with titleId LIST_DEVIDER becomes a divider; a title built from a
		// String keeps titleId -1 and is drawn as text.
		if (LeMenuItem.LIST_DEVIDER == item.getTitleId()) {
			setTitleItemAsDivider(holder);
		} else {
			setTitleItemAsTitle(holder, item);
		}
	}

	private void setTitleItemAsTitle(ViewHolder holder, LeMenuItem item) {
		int margin = holder.titleLayout.getContext().getResources()
				.getDimensionPixelSize(R.dimen.menu_padding);
		// Padding, background and text size are reset here because a recycled row may last have
		// been drawn as a divider.
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleTextSize);
		holder.title.setPadding(margin, 0, margin, 0);
		holder.title.setBackground(null);
		if (item.getTitle() != null) {
			holder.title.setText(item.getTitle());
		} else {
			// Reached when the item was built from a title resource id.
			holder.title.setText(item.getTitleId());
		}
	}

	private void setTitleItemAsDivider(ViewHolder holder) {
		int margin = holder.titleLayout.getContext().getResources()
				.getDimensionPixelSize(R.dimen.menu_list_padding_top);
		holder.title.setText(null);
		// Text size 0 and vertical padding with a background drawable make the row a thin line
		// instead of text.
		holder.title.setTextSize(0);
		holder.title.setPadding(0, margin, 0, margin);
		holder.title.setBackgroundResource(R.drawable.lemenu_list_divider);
	}
	
	public void updateDataset(LeMenuItem[] myDataset) {
		mDataset = myDataset;
		notifyDataSetChanged();
	}
	
	/**
	 * positions[i] gives the slot for myDataset[i]. For example, {a, b} with {4, 1} sets slot 4 to
	 * a and slot 1 to b. positions must be at least as long as myDataset and each entry must be
	 * inside the current array, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void updateDataset(LeMenuItem[] myDataset, int[] positions) {
		int length = myDataset.length;
		for (int i = 0; i < length; i++) {
			mDataset[positions[i]] = myDataset[i];
		}
		notifyDataSetChanged();
	}
	
	public void updateDataset(LeMenuItem item, int position) {
		// A position at or beyond the array length is ignored, with no notification.
		if (mDataset != null && position < mDataset.length) {
			mDataset[position] = item;
			notifyDataSetChanged();
		}
	}

	/**
	 * A row's kind (title or content) is fixed by which constructor is used. Int ids default to -1
	 * and strings or drawables to null to mean unset, and each constructor fills only its own
	 * fields.
	 */
	public static final class LeMenuItem {
		/**
		 * Equal to mIconId's default, so items built with a Drawable report NO_ICON from
		 * getIconId.
		 */
		public static final int NO_ICON = -1;
		public static final int LIST_DEVIDER = -2;
		
		/**
		 * Boxed so that null can mean no id was assigned; setMenuItem applies it only when it is
		 * non-null.
		 */
		private Integer mId;
		private final boolean isTitle;
		
		private int mTitleId = -1;
		private String mTitle = null;
		
		private int mIconId = -1;
		private Drawable mIcon = null;
		
		private int mContentId = -1;
		private String mContent = null;
		
		private int mRemarkId = -1;
		private String mRemark = null;
		
		public LeMenuItem(int contentId, int iconId, int remarkId) {
			isTitle = false;
			mContentId = contentId;
			mIconId = iconId;
			mRemarkId = remarkId;
		}
		
		public LeMenuItem(String content, int iconId, String remark) {
			isTitle = false;
			mContent = content;
			mIconId = iconId;
			mRemark = remark;
		}
		
		public LeMenuItem(int contentId, Drawable icon, int remarkId) {
			isTitle = false;
			mContentId = contentId;
			mIcon = icon;
			mRemarkId = remarkId;
		}
		
		public LeMenuItem(String content, Drawable icon, String remark) {
			isTitle = false;
			mContent = content;
			mIcon = icon;
			mRemark = remark;
		}
		
		public LeMenuItem(int titleId) {
			isTitle = true;
			mTitleId = titleId;
		}
		
		public LeMenuItem(String title) {
			isTitle = true;
			mTitle = title;
		}
		
		public boolean isTitle() {
			return isTitle;
		}
		
		public int getTitleId() {
			return mTitleId;
		}

		public int getIconId() {
			return mIconId;
		}

		public int getContentId() {
			return mContentId;
		}

		public int getRemarkId() {
			return mRemarkId;
		}

		public String getTitle() {
			return mTitle;
		}

		public Drawable getIcon() {
			return mIcon;
		}

		public String getContent() {
			return mContent;
		}

		public String getRemark() {
			return mRemark;
		}

		public Integer getId() {
			return mId;
		}

		public void setId(int id) {
			this.mId = id;
		}
	}
	
	/**
	 * Built once per inflated row. titleTextSize records the inflated title size in pixels so
	 * setTitleItemAsTitle can restore it after the row has been drawn as a divider.
	 */
	public static class ViewHolder {
		public final ViewGroup listItemLayout;
		public final TextView titleLayout;
		public final RelativeLayout contentLayout;
		
		public final TextView title;
		public final ImageView icon;
		public final TextView content;
		public final TextView remark;
		
		private final float titleTextSize;
		
		public ViewHolder(ViewGroup listItemLayout) {
			this.listItemLayout = listItemLayout;
			this.titleLayout = (TextView)listItemLayout
					.findViewById(R.id.menu_group_title);
			this.contentLayout = (RelativeLayout)listItemLayout
					.findViewById(R.id.menu_group_content);
			this.title = titleLayout;
			this.titleTextSize = title.getTextSize();
			this.icon = (ImageView)listItemLayout
					.findViewById(R.id.menu_item_icon);
			this.content = (TextView)listItemLayout
					.findViewById(R.id.menu_item_content);
			this.remark = (TextView)listItemLayout
					.findViewById(R.id.menu_item_remark);
		}
	}
}
