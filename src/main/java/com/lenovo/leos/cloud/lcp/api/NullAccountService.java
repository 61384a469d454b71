/*
 * An AccountService that does nothing. Every String or String[] lookup returns null,
 * showAccountPage returns at once, and getLoginStatus returns 0. LcpCore installs it as the
 * default, so callers of getPsService get these empty answers until setPsService replaces it.
 * Callers must therefore handle null server arrays, tickets and user data.
 */
package com.lenovo.leos.cloud.lcp.api;

import android.app.Activity;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.a.d.account.AccountService;

import java.util.Locale;

public class NullAccountService implements AccountService {
    @Override
    public String[] getServerAddresses(String s)
    {
        return null;
    }

    @Override
    public void showAccountPage(Activity activity, String contactRid)
    {
    }

    @Override
    public String getStData(Context context, String realmId, boolean useCache)
    {
        return null;
    }

    @Override
    public String getDeviceId(Context context)
    {
        return null;
    }

    @Override
    public String getUserName(Context context)
    {
        return null;
    }

    @Override
    public int getLoginStatus(Context context)
    {
        return 0;
    }

    @Override
    public String[] getServerAddresses(String sid, Locale locale)
    {
        return null;
    }

    @Override
    public String getRegistLocation(String st, String rid) {
        return null;
    }

    @Override
    public String getUserId(Context context) {
        return null;
    }
}
