package com.lenovo.component.slidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.ex.chips.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Menu grid view adapter to fill data, just like data set manager of Menu grid
 */
public class LeMenuGridAdapter extends BaseAdapter {

	public static final class LeMenuItem {
		private final int mIconId;
		private final int mContentId;
		private final String mContent;

		/**
		 * 构造方法 </br>
		 * 对于图标和文字均为 xml 文件中的定义
		 * 
		 * @param iconId
		 *            图标 ID
		 * @param contentId
		 *            文字内容 ID
		 */
		public LeMenuItem(int iconId, int contentId) {
			this.mIconId = iconId;
			this.mContentId = contentId;
			this.mContent = null;
		}

		/**
		 * 构造方法</br>
		 * 图标为 xml 文件中的定义
		 * 
		 * @param iconId
		 *            图标 ID
		 * @param content
		 *            文字内容
		 */
		public LeMenuItem(int iconId, String content) {
			this.mIconId = iconId;
			this.mContent = content;
			this.mContentId = -1;
		}

		public int getIconId() {
			return mIconId;
		}

		/**
		 * field content id if defined, otherwise return {@code -1}
		 * 
		 * @return content id if defined, else {@code -1}
		 */
		public int getContentId() {
			return mContentId;
		}

		/**
		 * field content if defined, otherwise return {@code null}
		 * 
		 * @return content if defined, else {@code null}
		 */
		public String getContent() {
			return mContent;
		}
	}

	/**
	 * content view holder to provide explicit content view and implicit implementation detail
	 *
	 */
	public static class ViewHolder {
		public final TextView content;

		public ViewHolder(View v) {
			content = (TextView) v.findViewById(R.id.grid_menu_item);
		}
	}

	/**
	 * Upper bound on items checked by the constructor.
	 */
	private static final int MAX_ITEM_COUNT = 6;
	private LeMenuItem[] mDataset;
	// disable list menu item 
	private ArrayList<Integer> mDisabledItems;

	/**
	 * 设置菜单项为 disabled 状态 </br>
	 * 需要更新相应内容
	 * 
	 * @param disableItem
	 *            disabled item index
	 */
	public void setListMenuItemDisabled(final int disableItem) {
		if (mDisabledItems == null) {
			mDisabledItems = new ArrayList<Integer>();
		}

		// 先移除已有的设置
		removeListMenuItemDisabledState(disableItem);
		mDisabledItems.add(disableItem);

		notifyDataSetChanged();
	}

	/**
	 * 设置一组菜单项为 disabled 状态
	 * 
	 * @param disableItems
	 *            disabled items index
	 */
	public void setListMenuItemDisabled(final int[] disableItems) {
		if (mDisabledItems == null) {
			mDisabledItems = new ArrayList<Integer>();
		}

		// 先移除已有的设置
		removeListMenuItemDisabledState(disableItems);

		for (int index = 0, count = disableItems.length; index < count; index++) {
			int item = disableItems[index];
			mDisabledItems.add(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * 移除对应菜单项的 disabled 状态
	 * 
	 * @param enableItem
	 *            enabled item index
	 */
	public void setListMenuItemEnabled(final int enableItem) {
		if (mDisabledItems != null) {
			Iterator<Integer> iterator = mDisabledItems.iterator();
			while (iterator.hasNext()) {
				// The Integer is unboxed here, so values are compared, and every matching entry is
				// removed.
				if (enableItem == iterator.next()) {
					iterator.remove();
				}
			}

			// The refresh happens only if something was ever disabled.
			notifyDataSetChanged();
		}
	}

	/**
	 * 移除对应的一组菜单项的 disabled 状态
	 * 
	 * @param enableItems
	 *            enabled items index
	 */
	public void setListMenuItemEnabled(final int[] enableItems) {
		if (mDisabledItems != null) {
			for (int index = 0, count = enableItems.length; index < count; index++) {
				int item = enableItems[index];

				Iterator<Integer> iterator = mDisabledItems.iterator();
				while (iterator.hasNext()) {
					if (item == iterator.next()) {
						iterator.remove();
					}
				}
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * 根据菜单项索引查看此菜单项当前是否为 disabled 状态
	 * 
	 * @param position
	 *            item index
	 * @return true means item disabled, otherwise return false
	 */
	private boolean isItemDisabled(int position) {
		boolean disabled = false;
		if (mDisabledItems != null) {
			Iterator<Integer> iterator = mDisabledItems.iterator();
			while (iterator.hasNext()) {
				// Disabled state is kept by position, not by item, so it stays in place when items
				// are replaced through updateDataset.
				if (position == iterator.next()) {
					disabled = true;
				}
			}
		}
		return disabled;
	}

	/**
	 * 移除对应菜单项的 disabled 设置
	 * 
	 * @param disableItem
	 */
	private void removeListMenuItemDisabledState(int disableItem) {
		setListMenuItemEnabled(disableItem);
	}

	/**
	 * 移除对应一组菜单项的 disabled 设置
	 * 
	 * @param disableItems
	 */
	private void removeListMenuItemDisabledState(int[] disableItems) {
		setListMenuItemEnabled(disableItems);
	}

	@Override
	public int getCount() {
		return mDataset != null ? mDataset.length : 0;
	}

	@Override
	public LeMenuItem getItem(int position) {
		return mDataset != null ? mDataset[position] : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New views are inflated only when there is no recycled one; recycled views get their
		// holder back from the tag set here.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lemenu_drawer_grid_item, null);
			// Inflating with a null parent gives no layout params from the XML root, so the fixed
			// item size is set in code.
			convertView.setLayoutParams(getItemLayoutParams(parent.getContext()));
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setMenuItem(holder, getItem(position), position);
		return convertView;
	}

	/**
	 * get grid menu item layout param
	 * 
	 * @param context
	 *            Context object
	 * @return LayoutParams for grid menu item view
	 */
	private ViewGroup.LayoutParams getItemLayoutParams(Context context) {
		int width = context.getResources().getDimensionPixelSize(R.dimen.menu_grid_item_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.menu_grid_item_height);
		return new ViewGroup.LayoutParams(width, height);
	}

	/**
	 * constructor of grid adapter
	 * 
	 * @param dataset
	 *            grid item data
	 */
	public LeMenuGridAdapter(LeMenuItem[] dataset) {
		// A null dataset is accepted and shows an empty grid; more than MAX_ITEM_COUNT items
		// throws, so at most six items are ever set through the constructor.
		if (dataset == null || dataset.length <= MAX_ITEM_COUNT) {
			mDataset = dataset;
		} else if (dataset != null) {
			throw new IllegalArgumentException("data set volumn must be equal to or less than " + MAX_ITEM_COUNT
			        + ", current volumn = " + dataset.length);
		}
	}

	private void setMenuItem(ViewHolder holder, LeMenuItem itemData, int position) {
		if (itemData != null) {
			// Literal text takes precedence; the resource id is used only when no string was
			// given.
			if (itemData.getContent() != null || itemData.getContentId() == -1) {
				holder.content.setText(itemData.getContent());
			} else {
				holder.content.setText(itemData.getContentId());
			}

			// 设置菜单项图标
			holder.content.setBackgroundResource(itemData.getIconId());

			// 设置菜单项文字颜色值
			setContentTextColor(holder, position);

		}
	}

	/**
	 * 根据 disabled 设置，更新文字颜色
	 * 
	 * @param holder
	 * @param position
	 */
	private void setContentTextColor(ViewHolder holder, int position) {
		// Both branches set a color, because a recycled view may still hold the other state's
		// color.
		if (isItemDisabled(position)) {
			int disableColor = holder.content.getContext().getResources().getColor(R.color.menu_item_disable);
			holder.content.setTextColor(disableColor);
		} else {
			int activeColor = holder.content.getContext().getResources().getColor(R.color.menu_item);
			holder.content.setTextColor(activeColor);
		}
	}

	/**
	 * update all grid menu item view
	 * 
	 * @param dataset
	 *            grid item data
	 */
	public void updateDataset(LeMenuItem[] dataset) {
		this.mDataset = dataset;
		notifyDataSetChanged();
	}

	/**
	 * update data set item in limited array
	 * 
	 * @param dataset
	 * @param index
	 */
	public void updateDataset(LeMenuItem[] dataset, int[] index) {
		// Each dataset[i] goes to position index[i], so index needs at least dataset.length
		// entries, each inside mDataset, and mDataset must already exist. For example, dataset {a,
		// b} with index {4, 0} sets mDataset[4] = a and mDataset[0] = b.
		for (int i = 0, count = dataset.length; i < count; i++) {
			int position = index[i];
			mDataset[position] = dataset[i];
		}
		notifyDataSetChanged();
	}

	/**
	 * update data on specific index
	 * 
	 * @param itemData
	 * @param index
	 */
	public void updateDataset(LeMenuItem itemData, int index) {
		// A null dataset or an index past the end leaves everything unchanged and skips the
		// refresh.
		if (mDataset != null && index < mDataset.length) {
			mDataset[index] = itemData;
			notifyDataSetChanged();
		}
	}

}
