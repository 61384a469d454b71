/*
 * Base class for the app managers: on construction it takes the application context from
 * ContextUtil, keeps the given HTTP machine, builds a PackageCache over that context, and records
 * a busybox path under the app's files directory.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache.PackageCache;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache.PackageRecord;

public class AppManagerBase
{
	private Context context = ContextUtil.getContext();

	@SuppressWarnings("unused")
	private PackageRecord appStore;

	@SuppressWarnings("unused")
	private HttpRequestMachine httpMachine;

	@SuppressWarnings("unused")
	private String busyboxPath;

	public AppManagerBase()
	{
		// The no-argument form creates its own HttpRequestMachine.
		this(new HttpRequestMachine());
	}

	public AppManagerBase(HttpRequestMachine httpMachine)
	{
		// The field initializer for context runs before this body, so this checks the value
		// ContextUtil returned; it only fires when assertions are enabled.
		assert context != null;

		this.httpMachine = httpMachine;
		this.appStore = new PackageCache(context);

		this.busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
	}
}
