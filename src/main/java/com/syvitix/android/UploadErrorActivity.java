/*
 * Asks the user whether to retry a failed upload chosen by the idx extra. Both answers cancel
 * notification 200 and drop the entry for idx from Connector.errPosts, and yes also posts that
 * entry again.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class UploadErrorActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
		makeDlg();
	}
	public void makeDlg(){
		// The dialog is built on Connector.currentContext rather than on this activity, so
		// finishing here first leaves the dialog to that context.
		finish();
        AlertDialog.Builder b=new AlertDialog.Builder(Connector.currentContext);
        b.setMessage(R.string.uploading_photo_alert);
        b.setTitle(R.string.uploading_photo_err);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface arg0, int arg1) {
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(200);
                int idx=getIntent().getIntExtra("idx", 0);
                // remove returns the stored entry for the boxed key, which is then posted; a
                // missing idx extra defaults to 0.
                Connector.errPosts.remove(Integer.valueOf(idx)).post();
            }
        });
        b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface arg0, int arg1) {
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(200);
                int idx=getIntent().getIntExtra("idx", 0);
                Connector.errPosts.remove(Integer.valueOf(idx));
            }
        });
        b.show();
	}
}
