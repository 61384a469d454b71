/*
 * Lists available backups and lets the user restore or delete one. onActivityCreated binds a
 * RestoreFileAdapter to the files list and starts loader 0. When the loader finishes, updateFiles
 * copies the BackupFileLoader result into that same list and notifies the adapter. Tapping a row
 * restores from that folder after a confirmation dialog. Long-pressing a row deletes it after
 * confirmation, then restarts the loader so the list refreshes. A separate button starts
 * SelectEventActivity with an int extra named mode.
 */
package com.lenovo.android.calendar.common.backup;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.selectevent.SelectEventActivity;

import java.io.File;
import java.util.ArrayList;

public class RestoreFragment extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    RestoreFileAdapter adapter;
    Button goButton;
    /**
     * Backing list shared with the adapter. It is changed in place, not replaced, because the
     * ArrayAdapter holds this same instance.
     */
    ArrayList<File> files = new ArrayList<File>();

    /**
     * Adds nothing to the default; row taps are handled by the listener installed in
     * setListListeners.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_restore_fragment, null);
        goButton = (Button) view.findViewById(R.id.go_to_import_button);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.SELECTEVENT");
                intent.setClass(getActivity(), SelectEventActivity.class);
                // The class is set explicitly above, so it picks the target activity and the
                // action string only labels the intent.
                intent.putExtra("mode", 3);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        if (lv != null) {
            Log.i("SelectRestoreFragment", "yykkmm onActivityCreated lv != null");
            lv.setFastScrollEnabled(true);
            
             // The adapter is created before initLoader because onLoadFinished can arrive right
             // away if loader 0 already has data. That path calls adapter.notifyDataSetChanged.
             adapter = new RestoreFileAdapter(getActivity(), files);
             lv.setAdapter(adapter);
             
            //Setup click listeners
             setListListeners();
             
             //Load the backup directories.
             getLoaderManager().initLoader(0, null, this);
        }
    }
    
    private void setListListeners() {
        // Setup onclick listener
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Reads the File back through the list view, so the object matches the row
                // currently shown at that position.
                final File file = (File) getListView().getItemAtPosition(position);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton(R.string.discard_label, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restore it
                        BackupRestoreUtils.restore(getActivity(),null, file);
                    }
                };
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setTitle(R.string.select_restore_title);
                builder.setMessage(R.string.restore_confirm);
                AlertDialog dialog = builder.create();
                dialog.show();
            }});
        
        // Setup onlongclick listener
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                final File f = (File) getListView().getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton(R.string.discard_label, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackupRestoreUtils.deleteBackup(f);
                        // Restarting loader 0 triggers a new scan, because onStartLoading forces a
                        // load. The deleted folder disappears once onLoadFinished refills files.
                        getLoaderManager().restartLoader(0, null, RestoreFragment.this);
                    }
                };
                
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setTitle(R.string.confirm_dialog_title);
                builder.setMessage(R.string.delete_backup_file_confirm);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true consumes the long press, so the regular item click does not also
                // fire.
                return true;
            }});
    }
    
    @Override
    public Loader<ArrayList<File>> onCreateLoader(int id, Bundle args) {
        BackupFileLoader loader = new BackupFileLoader(getActivity());
        loader.setUpdateThrottle(500);  // Update at most every 500 ms.
        return loader; 
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because BackupFileLoader.loadInBackground always returns the
        // ArrayList<File> built by listBackupFiles.
        updateFiles(loader, (ArrayList<File>) data);
    }

    /**
     * Copies newdata into files instead of swapping the reference, so the adapter keeps the list
     * it was built with. An empty result clears every row. For example, after the only backup is
     * deleted, newdata is empty, files becomes empty and the list shows nothing.
     */
    public void updateFiles(Loader<ArrayList<File>> loader, ArrayList<File> newdata) {
        if (!newdata.isEmpty()) {
            if (files.size() != 0)
                files.clear();
            files.addAll(newdata);
        } else {
            files.clear();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Nothing to do here.
    }

    @Override
    public void onClick(View v) {
    }
}
