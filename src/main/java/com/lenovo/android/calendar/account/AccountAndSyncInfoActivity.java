/*
 * Hosts the account sync fragment in the main_frame container and closes itself when a
 * login-status broadcast reports status 1. On create it reuses the fragment already attached to
 * the container, or builds one from the "account_name" extra. The status receiver is registered in
 * onResume and unregistered in onPause, so it only runs while the activity is in the foreground.
 * The home button acts as back.
 */
package com.lenovo.android.calendar.account;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class AccountAndSyncInfoActivity extends ActionBarActivity {
    
    /**
     * Set in initFragment and cleared in onDestroy.
     */
    private AccountSyncInfoFragment accountFragment = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame);
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_SHOW_HOME);
        initFragment();
    }
    
    private void initFragment(){
        // After the activity is recreated, the framework has already restored the fragment into
        // main_frame. Looking it up first means the same instance is reused instead of a second
        // one being created.
        accountFragment = (AccountSyncInfoFragment) getFragmentManager().findFragmentById(R.id.main_frame);
        if (null == accountFragment) {
            Intent intent = getIntent();
            // getStringExtra returns null when the extra is missing, so the name passed on can be
            // null as well as the empty default.
            String accountNameString = "";
            if (intent != null) {
                accountNameString = intent.getStringExtra("account_name");
            }
            accountFragment = AccountSyncInfoFragment.newInstance(accountNameString);
        }
        // Runs in both cases, so a restored fragment is also replaced by itself.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_frame, accountFragment);
        transaction.commit();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);
        IntentFilter intentFilter = new IntentFilter();          
        intentFilter.addAction("android.intent.action.LENOVOUSER_STATUS");
        intentFilter.addAction("com.lenovo.android.calendar.android.intent.action.LENOVOUSER_STATUS");
        // Must stay paired with the unregisterReceiver call in onPause. Unregistering a receiver
        // that was never registered throws.
        registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().trackPause(this);
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountFragment = null;
    }
    
    /**
     * To receive login status intent(include login and logout).
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent != null ){
                String status = intent.getStringExtra("status");    
                // A null status is ignored; any value other than 1 leaves the activity open.
                if (status != null && Integer.parseInt(status) == 1) {
                    // logged out: close the fragment by finishing the activity
                    finish();
                }
            }
        }
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed after acting as back; every other item goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
