/*
 * Tab controller that marks one list item as checked for the selected index: 1 checks the contact
 * item, 2 the update item. `init` must run before `showIndex`, because it looks up `listTop` and
 * both items that `setItemChecked` uses. It also fills the empty-state text with the local app
 * summary.
 */
package com.lenovo.lenovoabout.ui.tab;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lenovoabout.LenovoAboutActivity;
import com.lenovo.lenovoabout.R;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.update.LocalAppInfo;

public class UpdateTabController implements TabController {

	LenovoAboutActivity activity;
	ListItemView checkUpdateItem, contactItem;
	LinearLayout listTop;
	
	public UpdateTabController(LenovoAboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void init() {
		LocalAppInfo updateInfo = new LocalAppInfo(activity);
		TextView tvEmpty = (TextView) activity.findViewById(R.id.tvEmpty);
		listTop = (LinearLayout) activity.findViewById(R.id.llListTop);
		contactItem = (ListItemView) activity.findViewById(R.id.tivContact);
		checkUpdateItem = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
		// The empty view shows the summary from `LocalAppInfo`, built from the activity at init
		// time.
		tvEmpty.setText(updateInfo.summary);
	}

	@Override
	public void showIndex(int index) {
		// Indices other than 1 and 2 only record the index and leave every check state unchanged.
		if(index == 2){
			setItemChecked(checkUpdateItem, true);
		}else if(index == 1){
			setItemChecked(contactItem, true);
		}
		activity.setListIndex(index);
	}

	@Override
	public boolean handleBack() {
		// Always returns false, so this controller never handles the back press itself.
		boolean exec = false;
		return exec;
	}
	
	/**
	 * When checking an item, clears every other `ListItemView` child of `listTop`. For example,
	 * checking the update item unchecks the contact item, so at most one stays checked. Unchecking
	 * touches only the given item.
	 */
	void setItemChecked(ListItemView item, boolean checked){
		item.setChecked(checked);
		if(checked){
			int count = listTop.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = listTop.getChildAt(i);
				if(child instanceof ListItemView && child != item){
					((ListItemView) child).setChecked(false);
				}
			}
		}
	}

}
