/*
 * Shows a dialog-styled activity that lists the file names passed in the launching intent's "atcf"
 * extra, along with the import directory from portingManager. Tapping a name builds a full path
 * from the directory plus that name, stores it in the inherited fileName and fileUri fields, asks
 * resolvePortingResult for a dialog id and shows that dialog. Closing that dialog, pressing Cancel
 * or touching outside the window finishes the activity.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.justsystems.atokmobile.pv.service.R;

import java.io.File;

public final class AutoImportSettingsActivity extends AbsPortSettingsActivity {

	/**
	 * File names from the intent extra. The click handler indexes this array by list position,
	 * which works because the adapter was filled in the same order.
	 */
	String[] files;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// close when touched outside the window
		Rect r = new Rect();
		// Any touch outside the decor view's hit rectangle finishes the activity. The event is
		// still passed to super afterwards.
		getWindow().getDecorView().getHitRect(r);
		if (!r.contains((int) ev.getX(), (int) ev.getY())) {
			this.finish();
		}

		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(AppTheme.forApplication(this).getStyleFor(3));
		
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		files = b.getStringArray("atcf");
		// Without a file list there is nothing to show, so the activity ends before any layout is
		// set.
		if (files == null) {
			finish();
			return;
		}

		setContentView(R.layout.dlg_setting_auto_import);

		TextView dir_txt = (TextView) findViewById(R.id.ImportFileDir);
		dir_txt.setText(portingManager.getImportDir());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.dlg_setting_auto_import_list);
		for (String file : files) {
			adapter.add(file);
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				// No separator is inserted between directory and name. For example, "/x/imp/" and
				// "a.txt" give "/x/imp/a.txt".
				String dst = portingManager.getImportDir() + files[position];
				File file = new File(dst);
				fileName = file.getPath();
				fileUri = Uri.fromFile(file);
				// fileName and fileUri are assigned before resolvePortingResult is called. Its
				// code goes to showDialog, which builds the dialog through onCreateDialog.
				int code = resolvePortingResult();
				showDialog(code);
			}

		});

		Button dlg_cancel_btn = (Button) findViewById(R.id.dlgButton);
		dlg_cancel_btn.setText(R.string.cancel);
		dlg_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
				
		// The parent's createDialog builds the dialog for the id. The button listener and the
		// cancel listener both finish the activity, so it closes once a result has been shown.
		return super.createDialog(id, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		ActivityNotificationHelper.cancelNotificationIfShown(this);
	}
}
