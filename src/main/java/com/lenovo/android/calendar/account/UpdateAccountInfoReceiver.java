/*
 * Handles user-status broadcasts. On a login it starts UpdateLastModifiedTimeService and turns
 * auto sync on. Both branches require a non-empty "status" extra and an action containing the
 * user-status action text.
 */
package com.lenovo.android.calendar.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.common.AppStateChecker;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

public class UpdateAccountInfoReceiver extends BroadcastReceiver {
    public static String logTag = "UpdateAccountInfoReceiver";

    @Override
    public void onReceive(Context context, Intent data) {


        if (data != null) {
            String status = data.getStringExtra("status");
            // Checked first in both conditions, so an empty or missing status skips both branches
            // and parseInt is never reached.
            boolean hasStatus = (!TextUtils.isEmpty(status));
            // user login
            if (data.getAction().contains("android.intent.action.LENOVOUSER_STATUS") && hasStatus
                    && (LsfWrapper.isLoggedIn() || Integer.parseInt(status) == 2)) {
                Log.i(logTag, "yykkmm lenovo user log in");
                Log.d(logTag, "start UpdateLastModifiedTimeService service");
                Intent intent = new Intent(context, UpdateLastModifiedTimeService.class);
                context.startService(intent);
                if (AccountSyncManager.setAutoSyncEnabled(context, true)) {
                }
            // user logout
            }else if(data.getAction().contains("android.intent.action.LENOVOUSER_STATUS") && hasStatus
                    && (!LsfWrapper.isLoggedIn() || Integer.parseInt(status) == 1)
                    && !AppStateChecker.isCountdownActive(context)){

            }


        }
    }
}
