package com.lenovo.android.calendar;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.lenovo.android.calendar.account.AccountSyncManager;
import com.lenovo.android.calendar.specialdayalarm.ScreenActionReceiver;
import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.a.d.account.LenovoIdAccountService;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.tracking.AnalyticsReporter;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.CalendarPackages;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;

/**
 * Initialises the sync SDK for the app: its context, account service and tracker, the database of
 * its stored models, the app's own provider authorities and the saved auto-sync switch. It keeps
 * the receiver that shows a special-day notification again when the screen comes on.
 */
public class CalendarApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ContextUtil.setContext(this);
		LcpCore.getInstance().setPsService(new LenovoIdAccountService());
		LcpCore.getInstance().setTrackService(AnalyticsReporter.getInstance());
		ActiveAndroid.initialize(this);
		CalendarPackages.selectPackages(1);
		CalendarAutoSync.setEnabled(AccountSyncManager.isAutoSyncEnabled(this));
		new ScreenActionReceiver().registerScreenReceiver(this);
	}
}
