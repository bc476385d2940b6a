/*
 * Runs the start screen where a user either enters a room as a guest (name plus room key) or signs
 * in with email and password and then picks a room from a list or enters one by key. Button
 * handlers call into the shared Vroom object, and its results come back as Messages through
 * sendThreadMesssage/postThreadMessage to a static Handler, which dispatches them on the UI thread
 * to the activity's private methods. A Boolean tag on the Enter Room button holds the "waiting"
 * state. That state turns whichever button started a request into a Cancel button and gates
 * automatic reconnect attempts. A reconnect posts a delayed message that, when it fires, repeats
 * the last guest entry, sign-in or room entry.
 */
package com.hp.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.hp.myroom.preferences.EditPrefsActivity;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.preferences.UserPrefs;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DisplayMsgs;
import com.hp.myroom.util.Logmr;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Registers itself as a MessageReceiver with Vroom in onCreate, so server events reach this screen
 * through g_handler.
 */
public class MainActivity extends Activity implements MessageReceiver {
	/**
	 * Static, so the latest created activity's handler receives every message; the handler itself
	 * only holds the activity weakly.
	 */
	private static Handler g_handler; 
	private Button _btnEnterRoom;
	private EditText _editUserName;
	private EditText _editRoomKey;
	private CheckBox _chkSavePassword;
	private EditText _editEmail;
	private EditText _editPassword;
	private Button _btnSignin;
	private ImageButton _btnSignedInRoomKey;
	private EditText _editSignedInKey;
	private RelativeLayout _mainView ;
	private LinearLayout _signedInView ;
	private ListView _lvRooms;

	/**
	 * At most one indeterminate spinner overlay exists; setEnterKeyWaitMode removes the old one
	 * before adding a new one.
	 */
	ProgressBar progressBar = null;
    private Vroom vroom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AudioRouter.useEarphoneOrSpeaker(this);
		
    	// The handler must exist before pushMessageSubscriber and tryToReconnect below, since both
    	// can lead to messages being sent or posted.
    	g_handler = new MainActivityHandler(this);
        App app = (App) getApplication();
        vroom = app.getVroom();
        
		setContentView(R.layout.activity_main);

		_mainView = (RelativeLayout) findViewById(R.id.mainView);
		_signedInView = (LinearLayout) findViewById(R.id.signedInView);
		
		// Must run before setEnterKeyWaitMode and loadPrefs, which use the sign-in button, room
		// list and signed-in key field created here.
		initSigninFields();
		
		_btnEnterRoom = (Button) findViewById(R.id.btnEnterRoom);
		_editUserName = (EditText) findViewById(R.id.editName);
		_editRoomKey = (EditText) findViewById(R.id.editKey);
		Spinner spinner = (Spinner) findViewById(R.id.languages_spinner);
		spinner.setEnabled(false); 
		// Sets the button tag to FALSE; getEnterKeyWaitMode unboxes that tag, so it must be set
		// before any key or click handler can run.
		setEnterKeyWaitMode(false, false);
		// A key passed in the launching intent pre-fills the guest room key field.
		String quickKey = getIntent().getStringExtra(Constants.INTENT_EXTRA_RECONNECT);
		if (quickKey != null) {
			_editRoomKey.setText(quickKey);
		}
		
		_editRoomKey.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent evnt) {
				boolean result = false;
				if (evnt.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						onClickEnterTransientRoom();
						result = true;
						break;
					}
				}
				return result;
			}
		});
		
		_btnEnterRoom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickEnterTransientRoom();
			}
		});
		
		vroom.pushMessageSubscriber(this);
		// Runs after every field lookup, because it styles the room list and sets input types on
		// both key fields.
		loadPrefs();
		
		//
		// Log the device resolution
		//
		Logmr.i("Device density", Integer.toString(this.getResources().getDisplayMetrics().densityDpi));
		
		//
		// If the reconnect mode is on then try to automatically reconnect
		//
		if(vroom.isReconnectModeOn()) {
			// A short 1 second delay on first creation; onRestart waits 5 seconds instead.
			tryToReconnect(1000);
		}
		
		// Starts on the guest/sign-in view; only a sign-in success message switches to the room
		// list.
		showSignedInView(false);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();	
		
		//
		// If the reconnect mode is on then try to automatically reconnect
		//
		if(vroom.isReconnectModeOn()) {
			// Coming back to a stopped screen while reconnect mode is on schedules another attempt
			// after 5 seconds.
			tryToReconnect(5000);
		}
	}
	
    /**
     * Looks up the sign-in and signed-in widgets and wires Enter/D-pad-centre keys and buttons to
     * the same actions as clicking.
     */
    private void initSigninFields() {
		_editEmail = (EditText) findViewById(R.id.editEmail);
		_editPassword = (EditText) findViewById(R.id.editPassword);
	 	_chkSavePassword = (CheckBox) findViewById(R.id.chkRememberPass);
		_btnSignin = (Button) findViewById(R.id.btnSignin);
		
        // "Create an account" link
        final TextView tvCreateAccount = (TextView) findViewById(R.id.tvCreateAccount);
        tvCreateAccount.setClickable(true);
        tvCreateAccount.setMovementMethod(LinkMovementMethod.getInstance());
        String msgCreateAccount = getString(R.string.createAccount);        
        // The string resource holds HTML; LinkMovementMethod above makes its link clickable.
        tvCreateAccount.setText(Html.fromHtml(msgCreateAccount));
        
        // Adjust the checkbox position for API level < 17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final float scale = getResources().getDisplayMetrics().density;
            // Adds 20 dp of left padding converted to pixels with rounding; at density 2.0 that is
            // (int)(20 × 2.0 + 0.5) = 40 px.
            _chkSavePassword.setPadding(_chkSavePassword.getPaddingLeft() + (int)(20.0f * scale + 0.5f),
                    _chkSavePassword.getPaddingTop(),
                    _chkSavePassword.getPaddingRight(),
                    _chkSavePassword.getPaddingBottom());
        } 

		_editPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent evnt) {
				boolean result = false;
				if (evnt.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						onClickSignIn();
						result = true;
						break;
					}
				}
				return result;
			}
		});
		
		_btnSignin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSignIn();
			}
		});
		
		_lvRooms = (ListView) findViewById(R.id.lvRoomList);
		// Starts with an empty list; onRoomListChanged replaces it when the server sends the
		// rooms.
		RoomListAdapter ra = new RoomListAdapter();
		_lvRooms.setAdapter(ra);
		
		_lvRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	RoomRecord room = (RoomRecord) _lvRooms.getItemAtPosition(position);
	            	// A tapped room is entered with isFirstTime true; reconnect attempts pass
	            	// false.
	            	enterSignedInRoom(room.getRoomId(), true);
	            }
	        });
		
		_editSignedInKey = (EditText) findViewById(R.id.editSignedInKey);
		_editSignedInKey.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent evnt) {
				boolean result = false;
				if (evnt.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						onEnterSignedInRoomByKey();
						result = true;
						break;
					}
				}
				return result;
			}
		});
		

		_btnSignedInRoomKey = (ImageButton) findViewById(R.id.btnSignedInKey);
		_btnSignedInRoomKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEnterSignedInRoomByKey();
			}
		});
    	
	}
    
    /**
     * Applies the saved visual style to the activity and a 3-unit stroke colour around the join
     * section and the room list.
     */
    private void loadStylePrefs(UserPrefs pref) {
    	
    	String styleId = pref.getStyleIdentifier();
    	StyleManager.Style style = StyleManager.getStyle(styleId);
    	
    	style.applyStyleOnActivity(this);
    	
    	View v = findViewById(R.id.joinEventSection);
    	style.applyStrokeColor(v, 3);
    	
    	
    	style.applyStrokeColor(_lvRooms, 3);

    }
  
    
	 /**
	  * Reads preferences into the form and sets keyboards; it is called again after returning from
	  * the preferences screen.
	  */
	 private void loadPrefs() {
	    UserPrefs pref = new UserPrefs(this);
	  
	    loadStylePrefs(pref);
	    
		String email = pref.getUserEmail();	
		String password = pref.getUserPassword();
		// Saved email and password are only filled in when the email field is empty, so text the
		// user already typed is kept.
		if (_editEmail.getText().toString().trim().length() == 0) {
			_editEmail.setText(email);	
			_editPassword.setText(password);
		}

		boolean savePassword = pref.getSavePasswordOption();
		if(savePassword) {
			_chkSavePassword.setChecked(true);
		}

		// Focus goes to the first empty field, email before password; when both are stored, focus
		// is left alone.
		if(email.isEmpty()) {
			_editEmail.requestFocus();
		}
		else if(password.isEmpty()) {
			_editPassword.requestFocus();
		}
		
		String name = pref.getName();
		if (!name.isEmpty()) {
			_editUserName.setText(name);
		}
		_editUserName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		int keyboardType = InputType.TYPE_CLASS_TEXT;
		// A numeric room-key setting switches both key fields to the number keyboard; otherwise
		// plain text is used.
		if(pref.getIsNumericRoomKey()) {
			//
			// NOTE: the room-key is numeric-only
			//
			keyboardType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL;
		}
		_editRoomKey.setInputType(keyboardType);
		_editSignedInKey.setInputType(keyboardType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.room, menu);
		int[] removeIDs = { R.id.menuExitRoom, R.id.menuCreateKey, R.id.menuAudioDevice };
		for (int id : removeIDs) {
			MenuItem mi = menu.findItem(id);
			mi.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.menuUploadLog);
		// Upload Log is shown only while the signed-in view is visible.
		mi.setVisible(isSignedIn());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menuShutdown:
			// Ends the whole process immediately instead of finishing the activity.
			System.exit(0);
			break;
		case R.id.menuPrefs:
			EditPrefsActivity.show(this);
			break;
		case R.id.menuDocumentation:
			MainActivity.gotoDocumentation(this);
			break;
		case R.id.menuAbout:
			AboutDialog.display(this);
			break;
		case R.id.menuUploadLog:
			uploadLogfiles();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Enable/disable all controls
	 * 
	 * @param isEnable
	 */
	private void setEnabledAll(boolean isEnable) {
		_btnEnterRoom.setEnabled(isEnable);
		_btnSignedInRoomKey.setEnabled(isEnable);
		_btnSignin.setEnabled(isEnable);
		_lvRooms.setEnabled(isEnable);
	}
	
	/**
	 * Shows the server's eject message, taken from the returned intent, in a simple OK box.
	 */
	private void showEjectedMessage(Intent data) {
		String msg = data.getStringExtra(Constants.INTENTEXTRA_MSG);
		String msgTitle = getString(R.string.msgTitle);
		DisplayMsgs.messageBox(MainActivity.this, msgTitle, msg, DisplayMsgs.MessageBoxType.OK,
				new DisplayMsgs.MessageBoxHandler() {
					@Override
					public void onResult(boolean isPositive) {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setEnabledAll(true);

		switch (requestCode) {
		case Constants.REQCODE_EDITPREFS: { // preferences
			loadPrefs();
		}
		case Constants.REQCODE_ROOMACTIVITY: { // room
			switch (resultCode) {
			case Constants.RESCODE_EXITAPP: // user signed out
				// Finishes this screen and then ends the process.
				finish();
				System.exit(0);
				break;
			case Constants.RESCODE_SIGNEDOFF: // user exited the room
				showSignedInView(false);
				break;
			case Constants.RESCODE_EJECTED: // user ejected
				showEjectedMessage(data);
				break;
			default:
				break;
			}
		}
		}
	}
	
	/**
	 * The Enter Room button doubles as Cancel: when the wait tag is true, the same click cancels
	 * the pending entry.
	 */
	private void onClickEnterTransientRoom() {
		boolean wait = getEnterKeyWaitMode();
		if (!wait) {
			onEnterTransientRoom();		
		} else {
			onCancel();
		}
	}

	/**
	 * Wait mode is set before the try, so a failure inside it falls back to the idle state and
	 * re-enabled controls.
	 */
	public void enterTransientRoom(String userName, String roomKey, String lang) {
		//
		// Set the waiting flag and disable all the controls
		//
		setEnterKeyWaitMode(true, true);
		try {
			setEnabledAll(false);
			vroom.enterRoomWithKey(userName, roomKey, lang);		
		} catch (Exception e) {
			DisplayMsgs.toast(this, e.getMessage());
			setEnterKeyWaitMode(false, false);
			setEnabledAll(true);
		}
	}

	/**
	 * Enter a signed-in room by its id
	 */
	private void enterSignedInRoom(long roomId, boolean isFirstTime) {
		try {
			setEnabledAll(false);
			vroom.enterSignedInRoom(roomId, isFirstTime);
		} 
		catch(Exception e) {
			DisplayMsgs.toast(this, e.getMessage());
			setEnabledAll(true);
		}
	}

	/***
	 * Enter signed-in space by key 
	 * 
	 * @param key
	 */
	private void enterSignedInRoomByKey(String key) {		
		try {
			setEnabledAll(false);
			vroom.enterSignedInRoomByKey(key);
		} 
		catch(Exception e) {
			DisplayMsgs.toast(this, e.getMessage());
			setEnabledAll(true);
		}		
	}

	/***
	 * Enter signed-in space by user provided key
	 */
	private void onEnterSignedInRoomByKey() {
		// The key is trimmed first, so a field with only spaces is refused with a prompt.
		String key = _editSignedInKey.getText().toString().trim();
		if (key.length() == 0) {
			DisplayMsgs.toast(this, R.string.specifyKey);
		} 
		else {
			enterSignedInRoomByKey(key);
		}
	}

	/** 
     * Sign In button was pressed
     */
	private void onClickSignIn() {
		boolean wait = getEnterKeyWaitMode();
		if (wait) {
			onCancel();
		}
		else {
			enterSignInRoom(false);
		}
	}

	/**
	 * Sign in for authenticated users. The sign-in details are saved
	 * together with the "save password" option, unless this is a retry.
	 */
	private void enterSignInRoom(boolean isRetry)
	{
		try {
			String email = _editEmail.getText().toString().trim();
			if (email.length() == 0) 
			{
				DisplayMsgs.toast(this, R.string.specifyEmail);
			}
			else
			{
				String password = _editPassword.getText().toString().trim();
				if (password.length() == 0) 
				{
					DisplayMsgs.toast(this, R.string.specifyPassword);
				}
				else
				{
					// Don't save again if this is a retry
					if (!isRetry) 
					{
						boolean savePassword = _chkSavePassword.isChecked();
						UserPrefs prefs = new UserPrefs(this);
						prefs.setUserSignIn(email, password, savePassword);
						prefs.commitChanges();
					}

					// False makes the Sign In button the Cancel button and disables Enter Room.
					setEnterKeyWaitMode(true, false);

					//
					// disable all the controls
					//
					setEnabledAll(false);

					// Controls stay disabled until a sign-in success, error or lost-connection
					// message arrives through the handler.
					vroom.signIn(email, password);
				}
			}
		} catch (Exception e) {
			DisplayMsgs.toast(this, e.getMessage());
			setEnterKeyWaitMode(false, false);
			setEnabledAll(true);
		}
	}


	
	/**
	 * onEnterTransientRoom: 
	 * 
	 * a. Save the user name
	 * b. Set the wait mode and enter the transient room
	 */
	public void onEnterTransientRoom() {
		String userName = _editUserName.getText().toString().trim();
		String roomKey = _editRoomKey.getText().toString().trim();
		// Guest entry always sends "en"; the language spinner is disabled in onCreate.
		String lang = "en";

		if (userName.length() == 0) {
			DisplayMsgs.toast(this, R.string.specifyName);
		} else if (roomKey.length() == 0) {
			DisplayMsgs.toast(this, R.string.specifyKey);
		} else {
			UserPrefs prefs = new UserPrefs(this);
			prefs.setName(userName);
			prefs.commitChanges();
			enterTransientRoom(userName, roomKey, lang);
		}
	}

	/**
	 * Also used for sign-in waits, but the request it sends to Vroom is cancelTransientEnterRoom
	 * in either case.
	 */
	public void onCancel() {
		setEnterKeyWaitMode(false, false);
		if (null != vroom) {
			vroom.cancelTransientEnterRoom();
		}

		setEnabledAll(true);

	}
	
	/**
	 * showSignedInView
	 */
	private void showSignedInView(boolean show)
	{
		// Exactly one of the two layouts is visible; isSignedIn reads that visibility back as the
		// signed-in state.
		_mainView.setVisibility(show? View.GONE : View.VISIBLE);
		_signedInView.setVisibility(show? View.VISIBLE : View.GONE);
	}
	
	/**
	 * isSignedIn
	 */
	private boolean isSignedIn()
	{
		return (_signedInView.getVisibility() == View.VISIBLE);
	}


	/**
	 * MessageReceiver 
	 */

	@Override
	public void sendThreadMesssage(Message m) {
		// Unlike postThreadMessage, this does not check that the handler exists.
		g_handler.sendMessage(m);
	}

	@Override
	public void postThreadMessage(Message m, int _delay_ms) {
		if (g_handler != null) {
			g_handler.sendMessageDelayed(m, _delay_ms);
		}
	}

	/**
	 * Does nothing unless Vroom is in reconnect mode. Otherwise it enters wait mode on the button
	 * matching the user type and posts TMSG_TRY_TO_RECONNECT after the given delay. The handler
	 * only acts if wait mode is still on, so a Cancel in between stops the attempt.
	 */
	public void tryToReconnect(int waitTime_ms) {
		if ((vroom != null) && vroom.isReconnectModeOn()) {
			boolean isTransientRoom = vroom.isUnauthenticatedUser; 
			setEnterKeyWaitMode(true, isTransientRoom);
			Message tm = new Message();
			tm.what = ClientSocket.TMSG_TRY_TO_RECONNECT; // reconnect attempt
			postThreadMessage(tm, waitTime_ms);
		}
	}
	
	/**
	 * Only log-upload commands produce visible feedback; other success codes are ignored.
	 */
	private void onSuccess(int commandCode) {
		switch (commandCode) {
		case ClientSocket.OP_UPLOAD_CAB_V2: // upload log file
		case ClientSocket.OP_UPLOAD_CAB_NO_AUTH: // upload log to service
			onUploadLogfilesSuccess();
			break;
		}
	}
	
	/**
	 * Yes schedules a reconnect after 5 seconds; No leaves wait mode and calls Vroom's cancel.
	 */
	private void onNoNetworkMsg() {
		final MainActivity _this = this;
		int msgId = R.string.noNetworkRetry;
		int titleId = R.string.msgTitle;
		DisplayMsgs.messageBox(this, titleId, msgId, DisplayMsgs.MessageBoxType.YES_NO, new DisplayMsgs.MessageBoxHandler() 
		{
			@Override
			public void onResult(boolean isPositive) {			
				if (isPositive) {
					_this.tryToReconnect(5000);
				}	
				else {
					_this.onCancel();	
				}
			}			
		});	
	}

    /**
     * True while an error dialog is open; reset by the dialog's OK and cancel listeners.
     */
    boolean dialogUp = false;
    AlertDialog.Builder errorDialog = null;
    AlertDialog errorDialogShown = null;

    /**
     * Every error resets wait mode, re-enables the controls and clears the guest room key. Only
     * one dialog is shown at a time: a second error while it is open replaces the message text.
     */
    public void onErrorMsg(int commandCode, final int responseCode, String _errMsg) {
		setEnterKeyWaitMode(false, false);
		
		setEnabledAll(true);
		
		_editRoomKey.setText("");
		if (!dialogUp) {
			dialogUp = true;
			
			errorDialog = new AlertDialog.Builder(this);
			errorDialog.setMessage(_errMsg);
			errorDialog.setTitle("MyRoom");
			errorDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// For a guest, a full room ends the app when OK is pressed; signed-in users
					// just close the dialog.
					if(responseCode == ServerErrors.ERR_ROOM_AT_MAX_USERS) {
						if(vroom.isUnauthenticatedUser) {
	                        finish();
	                        System.exit(0);
						}
					}
					dialogUp = false;
					errorDialog = null;
				}
			});
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	dialogUp = false;
	        	errorDialog = null;
	            }
			});
			errorDialog.setCancelable(true);
			
			errorDialogShown = errorDialog.create();
			errorDialogShown.show();

		}
		else {
			if(errorDialogShown != null) {
				errorDialogShown.setMessage(_errMsg);
			}
		}
	}

	/**
	 * getEnterKeyWaitMode
	 */
	private boolean getEnterKeyWaitMode() {
		Boolean val = (Boolean) _btnEnterRoom.getTag();
		return val;
	}

	/**
	 * When enter key is pressed, button text should change to cancel. And when
	 * it is cancel pressed, text should change to enter. Update the button
	 * label to reflect the state. Optionally start/stop the progress bar.
	 * 
	 * @param _wait
	 */
	private void setEnterKeyWaitMode(boolean _wait, boolean isEnterKeyButton) {
		// The tag is the single source of the wait state read by the click handlers and the
		// reconnect message.
		_btnEnterRoom.setTag(Boolean.valueOf(_wait));
		
		if (_wait) {
			// True turns Enter Room into Cancel and disables Sign In; false does the reverse.
			if(isEnterKeyButton) {
				_btnEnterRoom.setText(R.string.cancel);
				_btnEnterRoom.setEnabled(true);
				_btnSignin.setText(R.string.signin);
				_btnSignin.setEnabled(false);
			}
			else {
				_btnEnterRoom.setText(R.string.enterRoom);
				_btnEnterRoom.setEnabled(false);
				_btnSignin.setText(R.string.cancel);
				_btnSignin.setEnabled(true);
			}
			// The spinner is added on top of the content root, centred with full width, over
			// whichever view is showing.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			if (progressBar != null) {
				root.removeView(progressBar);
				progressBar = null;
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			progressBar = new ProgressBar(this);
			progressBar.setLayoutParams(params);
			progressBar.setIndeterminate(true);
			root.addView(progressBar);
		} else {
			if (progressBar != null) {
				ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
				root.removeView(progressBar);
				progressBar = null;
			}
			_btnEnterRoom.setText(R.string.enterRoom);
			_btnEnterRoom.setEnabled(true);
			_btnSignin.setText(R.string.signin);
			_btnSignin.setEnabled(true);
		}
	}
	
	/**
	 * Hands Vroom's room list to the adapter and redraws the list.
	 */
	private void onRoomListChanged() {
		RoomListAdapter ra = (RoomListAdapter) _lvRooms.getAdapter();
		ra.setList(vroom.roomList);
	}
	
	/**
	 * Answers an invite request by sending the pulled-in room entry for the requesting user;
	 * failures are only logged.
	 */
	public void onRequestRoomInvite(Vroom.InviteInfo info) {
		try {
			vroom.sendPulledInEnterRoom(info.roomId, info.requestingUser);
		}
		catch(Exception e) {
			Logmr.internal(e);
		}
	}

	/**
	 * Uploads log files and app settings to the server
	 */
	private void uploadLogfiles() {
		Logmr.UploadLogFilesTask.run(this, vroom);
	}
	
	private void onUploadLogfilesSuccess() {
		DisplayMsgs.toast(this, R.string.uploadLogSuccess);
	}

	/**
	 * Opens the support page in a browser; if no activity can handle it, the exception message is
	 * toasted and logged.
	 */
	public static void gotoDocumentation(Activity activity) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://docs.example/Support#tab=Android"));
			activity.startActivity(browserIntent);
		} catch (Exception e) {
			DisplayMsgs.toast(activity, e.getMessage());
			Logmr.internal(e);
		}
	}


	/**
	 * Adapter over the signed-in user's rooms; item ids are simply list positions.
	 */
	private class RoomListAdapter extends BaseAdapter {
		private LinkedList<RoomRecord> list = new LinkedList<RoomRecord>();
		private LayoutInflater inflater = null;

		public RoomListAdapter() {
			inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setList(LinkedList<RoomRecord> newList) {
			// Keeps the given list object itself rather than a copy, then asks the list view to
			// redraw.
			list = newList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int index) {
			return list.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		/*
		 * wrap a resource into new view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Inflates a row only when no recycled view is offered; recycled rows are fully
			// overwritten below.
			if (convertView == null)
				vi = inflater.inflate(R.layout.room_list_item, null);
			
			RoomRecord room = list.get(position);
			// An access status of 0 means the user owns the room; any other value is shown as
			// someone else's room.
			boolean meTheOwner = (room.getRoomAccessStatus() == 0)? true : false;
			
			String dispName = room.getRoomName();
			if(meTheOwner == false) {
				// For example a room "Lab" owned by someone named X is listed as "Lab (X)"; owned
				// rooms show only their name.
				dispName += " (" + room.getOwnerName() + ")";
			}
			
			TextView txtRoom = (TextView) vi.findViewById(R.id.rl_txtRoomName);
			txtRoom.setText(dispName);       
			
			StyleManager.Style style = StyleManager.getCurrentStyle(MainActivity.this);
			style.applyTextColor(txtRoom);
			
			View colorView = vi.findViewById(R.id.rl_imgOwnerType);
			// The side marker is cyan for owned rooms and yellow for shared ones.
			colorView.setBackgroundColor(meTheOwner ? Color.CYAN : Color.YELLOW);
			
			return vi;
		}
	}
	
	/**
	 * Static with a weak reference, so queued or delayed messages do not keep a destroyed activity
	 * in memory.
	 */
	static class MainActivityHandler extends Handler {
		private WeakReference<MainActivity> _theActivity;
		
		public MainActivityHandler(MainActivity a) {
			_theActivity = new WeakReference<MainActivity>(a);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity a = _theActivity.get();
			// A message that arrives after the activity was collected has no screen to go to.
			if (a == null)
				return;
			// Any exception while handling a message is logged and swallowed, so one bad message
			// does not stop later ones.
			try {
				switch(msg.what) {
					case ClientSocket.TMSG_LOST_CONNECTION: // no network
						 a.onNoNetworkMsg();
						 break;
					case ClientSocket.TMSG_SIGNIN_SUCCESS: // signed in
						// On sign-in the room list view appears, buttons return to idle, status is
						// sent as offline, and the room list is requested. Reconnect mode is then
						// switched off, so onRestart will no longer retry.
						a.showSignedInView(true);
						a.setEnterKeyWaitMode(false, false);
						a.setEnabledAll(true);
						a.vroom.sendStatusAsOffline();
						a.vroom.sendRoomListRequest();
						a.vroom.turnOffReconnectMode();							
						break;	
					case ClientSocket.TMSG_TRY_TO_RECONNECT: // reconnect attempt
				        // A reconnect message is ignored once wait mode has been cleared, for
				        // example by Cancel or an error.
				        boolean waitMode = a.getEnterKeyWaitMode();
				        if(waitMode && (a.vroom != null)) {
				        	
				        	//
				        	// the retry count is incremented before this string is displayed
				        	//
				        	int reconnectAttempt = a.vroom.incrementReconnectCount();
				        	String fmt =  a.getResources().getString(R.string.reconnectTry);
				        	String msg1 = String.format(fmt, reconnectAttempt);
				        	DisplayMsgs.toast(a, msg1);
				        	
				        	boolean isTransientRoom = a.vroom.isUnauthenticatedUser;
				        	// Guests re-enter with the stored key, name and language. Signed-in
				        	// users re-enter the stored room when its id is 0 or more; otherwise,
				        	// or if the room list view is not showing, they sign in again with
				        	// isRetry true so preferences are not rewritten.
				        	if(isTransientRoom) {
								a._editRoomKey.setText(a.vroom.roomKey);
								a.enterTransientRoom(a.vroom.userName, a.vroom.roomKey, a.vroom.lang);
				        	}
				        	else {
				        		if(a.isSignedIn()) {
				        			long roomId = a.vroom.getReconnectRoomId();
				        			if(roomId < 0) {
				    					a.enterSignInRoom(true);
				        			}
				        			else {
				                        a.enterSignedInRoom(roomId, false);
				        			}
				        		}
				        		else {
			    					a.enterSignInRoom(true);
				        		}
				        	}
				        }
				        break;
					case ClientSocket.TMSG_SUCCESS: // command succeeded
						a.onSuccess(msg.arg1);
						break;
					case ClientSocket.TMSG_ROOOM_LIST: // room list changed
						a.onRoomListChanged();
						break;
					case ClientSocket.TMSG_LOGON_ELSEWHERE: // logged in elsewhere
						DisplayMsgs.messageBox(a, R.string.msgTitle, R.string.loggedElsewhere, DisplayMsgs.MessageBoxType.OK, new DisplayMsgs.MessageBoxHandler()
						{
							@Override
							public void onResult(boolean isPositive) {
								// Exits with status 1 once the user acknowledges being signed in
								// elsewhere.
								System.exit(1);
							}
						});
						break;
					case ClientSocket.TMSG_ROOM_INVITE: // invite request
						a.onRequestRoomInvite((Vroom.InviteInfo) msg.obj);
						break;
					case ClientSocket.TMSG_MS_ENTER_ROOM_ERROR: // connection error
						// With reconnect mode on, a failed room connection is retried after 5
						// seconds instead of being reported.
						if(a.vroom.isReconnectModeOn()) {
							a.tryToReconnect(5000);
						}
						else {
							DisplayMsgs.toast(a, "Cannot connect to the room");
							a._btnEnterRoom.setEnabled(false);
							a.setEnterKeyWaitMode(false, false);
							a.setEnabledAll(true);
						}
						
						break;
					case ClientSocket.TMSG_ERROR_MSG: // error
						// arg1 carries the command code, arg2 the server response code and obj the
						// message text.
						int commandCode = msg.arg1;
						int response = msg.arg2;
						String errString = (String) msg.obj;
						a.onErrorMsg(commandCode, response, errString);
						break;
	
					case ClientSocket.TMSG_MS_ENTER_ROOM_SUCCESS: // room entered
						a._btnEnterRoom.setEnabled(false);
						a.setEnterKeyWaitMode(false, false);
						a.setEnabledAll(true);
						// RoomActivity's result code comes back to onActivityResult under
						// REQCODE_ROOMACTIVITY.
						Intent myIntent = new Intent(a, RoomActivity.class);
						a.startActivityForResult(myIntent, Constants.REQCODE_ROOMACTIVITY);
						break;
					}
				}
				catch(Exception e1) {
					Logmr.internal(e1);
				}
				
		}
	}
}
