package com.lenovo.android.calendar.common.backup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lenovo.android.calendar.R;

/**
 * Hosts RestoreFragment (the list of local backups); its menu restores the latest backup in the
 * background through RestoreThread, whose "result" is 3 when it worked and 4 when it failed.
 */
public class RestoreActivity extends Activity {

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean restored = msg.getData().getInt("result") == 3;
            Toast.makeText(RestoreActivity.this, restored ? R.string.restore_success : R.string.restore_fail,
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_restore_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new RestoreFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.restore_backup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.restore_latest) {
            new RestoreThread(resultHandler, this, null).start();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
