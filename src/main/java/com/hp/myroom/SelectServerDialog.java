package com.hp.myroom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hp.myroom.preferences.UserPrefs;

public class SelectServerDialog extends Dialog {

	public SelectServerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public SelectServerDialog(Context context, int theme) {
		super(context, theme);
	}

	public SelectServerDialog(Context context) {
		super(context);
	}
	
	
	public static void display( Context ctx ) {
		SelectServerDialog dlg = new SelectServerDialog(ctx);
		dlg.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    setContentView(R.layout.serverselection);
	    setTitle("Select MyRoom Server");

	    // dynamically create the radio button list
	    final RadioGroup rgServers = (RadioGroup) this.findViewById (R.id.rgServerIds);

	    final ServerIdentifier.VersionInfo[] versions = ServerIdentifier.getVersionList();
	    
	    String currentId = ServerIdentifier.getCurrentIdentifier();
	    
	    // Ids start at 1, so button n maps back to versions[n-1].
	    int radioID = 1;
	    // Stays -1 when no version matches. Nothing is then checked, and getCheckedRadioButtonId
	    // also returns -1, so OK just dismisses.
	    int currentRadioID = -1;
	    
	    for (ServerIdentifier.VersionInfo vi:versions) {
	        String txt = vi.identifier.toUpperCase() + " (" + vi.serverUrl + ")";
	        RadioButton rb = new RadioButton(getContext());
	        rb.setId(radioID);
	        rb.setText(txt);
	        if (vi.identifier.equals(currentId)) {
	        	rb.setChecked(true);
	        	currentRadioID = radioID;
	        }
	        
	        rgServers.addView(rb);
	        radioID++;
	    }

	    // The OK button.  If the selected button is a differnt one, change it, save it, and exit.
	    Button btnOK = (Button) this.findViewById (R.id.btnOK);
	    
	    // Final copy so the click listener can read it.
	    final int fcurrentRadioID = currentRadioID;
	    
	    btnOK.setOnClickListener( new View.OnClickListener() {
	    	@Override
			public void onClick( View v ) {
	    		int val = rgServers.getCheckedRadioButtonId();
	    		if (val == fcurrentRadioID) {
	    			dismiss();		// keep the same, just hide the dialog
	    		} else {
	    			// User has changed the version, store the preference and close the app.  The next time the user runs
	    			// the preference with be saved and used as needed.
	    			UserPrefs up = new UserPrefs(v.getContext());
	    			up.setServerIdentifier( versions[val-1].identifier );
	    			up.commitChanges();
	    			// The process exits so the saved server takes effect at the next launch.
	    			System.exit(0);
	    		}
	    	}
	    });
	    
	}

}
