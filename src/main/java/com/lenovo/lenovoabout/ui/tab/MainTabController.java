/*
 * Switches `LenovoAboutActivity` among three pages by index: 0 main, 1 contacts, 2 update.
 * `showIndex` records the index, shows the centre view only on page 0 and sets the matching title.
 * `handleBack` returns to the main page from page 1 or 2.
 */
package com.lenovo.lenovoabout.ui.tab;

import com.lenovo.lenovoabout.LenovoAboutActivity;
import com.lenovo.lenovoabout.R;

public class MainTabController implements TabController {

	LenovoAboutActivity activity;
	
	public MainTabController(LenovoAboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void init() {
	}

	@Override
	public void showIndex(int index) {
		activity.setListIndex(index);
		if(index != 0){
			activity.hideCenterView();
		}else{
			activity.showCenterView();
		}
		// 0: main page, 1: contacts, 2: update
		switch (index) {
		case 0:
			activity.setTitle(R.string.lenovo_about);
			break;
		case 1:
			activity.setTitle(R.string.ab_contacts);
			break;
		case 2:
			activity.setTitle(R.string.lenovo_about_update);
			break;
		// Any other index is still recorded and hides the centre view, but keeps the current
		// title.
		default:
			break;
		}
	}

	@Override
	public boolean handleBack() {
		boolean exec = false;
		int index = activity.getListIndex();
		// back from contacts or update returns to the main page
		if(index == 1 || index == 2){
			showIndex(0);
			exec = true;
		}
		// True only when the back press moved to page 0; on page 0 or any other index nothing is
		// done and false is returned.
		return exec;
	}

}
