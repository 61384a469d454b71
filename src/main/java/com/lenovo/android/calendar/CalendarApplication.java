package com.lenovo.android.calendar;

import android.app.Application;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.a.d.account.LenovoIdAccountService;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.CalendarPackages;

/**
 * Initialises the sync SDK for the app: its context and the app's own provider authorities.
 */
public class CalendarApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ContextUtil.setContext(this);
		LcpCore.getInstance().setPsService(new LenovoIdAccountService());
		CalendarPackages.selectPackages(1);
	}
}
