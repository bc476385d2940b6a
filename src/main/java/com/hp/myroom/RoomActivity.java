package com.hp.myroom;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.hp.myroom.preferences.EditPrefsActivity;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.preferences.UserPrefs;
import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.DisplayMsgs;
import com.hp.myroom.util.Logmr;
import com.hp.myroom.util.MeterMenuItem;
import com.hp.myroom.util.SpeechToText;
import com.hp.myroom.util.ViewAnimations;
import com.hp.myroom.viewcamera.CameraPreview;
import com.hp.myroom.viewcamera.CameraView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

// Activity to display people list in room
// Receives messages from network thread
// using a custom handler.
// Activity must be running when
// it receives these messages or
// else they will not be displayed
public class RoomActivity extends Activity implements MessageReceiver, MeterMenuItem.AudioDataContainer, SensorEventListener
{
  // this view type is the display currently being shown
  public ViewType _currentViewType = ViewType.PEOPLE;

  public interface MyRoomLayout
  {
    ViewInfo[] BuildViews();
    void onAddUser(Person p);
    void onDelUser(Person p);
    void setProfilePic(Person p);
    void onReloadQuestions();
    void onDelQuestion(UUID qID);
    void onLaserPointer(Person.Laser l);
    void onAddQuestion(QuestionRecord qr, boolean refilter);
    void onDeleteAllQuestions();
    void onChatLine(ChatRecord mr, boolean fScroll);
    void updateWhiteboard(DBItem item);
    void updateWhiteboardItem(DBData data);
    void onChatBulk();
    void onClearAllChat();
    void onUserTyping( String name );
    void onRecv_VideoStart(int streamID, long ownerID, byte streamType, String name, int videoWidth, int videoHeight);
    void onRecv_VideoPause(int streamID, long ownerID, byte streamType);
    void onRecv_VideoStop(int streamID, long ownerID, byte streamType);
    void onRecv_VideoFrame(VideoThread.BitmapMessage bm);
    void onNotes(byte[] bytes, int curPos);
    void onContentSubitemsDownloaded(UUID subCollectionId);
    void onAddContentSubItem(DBSubItem subitem);
    void onDeleteSubitem(UUID subItemId);
    void onModifyContentSubitem(DBSubItem subItem);
    void setCurrentView(ViewType vt, boolean _force);
}

  public MyRoomLayout getMainView()
  {
    // mainView is always a TabletLayout or a RangerLayout; the cast throws if the view does not
    // implement MyRoomLayout.
    return (MyRoomLayout) mainView;
  }

  MeterMenuItem micToolbarButton = new MeterMenuItem(16384.0f);
  MeterMenuItem speakerToolbarButton = new MeterMenuItem(32768.0f);
  MenuItem cameraToolbarButton;
  MenuItem handUpToolbarButton;
  MenuItem switchCameraToolbarButton;
  App app = null;
  
	public RelativeLayout rootLayout;

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Frees the room's cache when the system runs low on memory.
        if( _vroom != null )
            _vroom.clearCache();
    }

    /**
     * Top level view of the room: either a TabletLayout or a RangerLayout,
     * which holds the content of the RoomActivity.
     */
  private View mainView;


  public Vroom _vroom = null;
  private CameraView _cameraView = new CameraView();
  int orientation = Configuration.ORIENTATION_PORTRAIT;

  // build top view...the main mainView
  // which holds the top bar and the contained mainView
  private View buildTopView()
  {
    ViewGroup v = null;

    // Tablets and every portrait screen get TabletLayout and are marked small; only a non-tablet
    // device in landscape gets RangerLayout. _vroom must be set before this is called.
    if( DeviceInfo.isDeviceTabletType(this) || DeviceInfo.isOrientationPortrait(this))
    {
      _vroom.setSmallDevice( true );
      v = new TabletLayout( this );
    }
    else
    {
      _vroom.setSmallDevice(false);
      v = new RangerLayout( this );
    }

    return v;
  }

  static private Handler g_handler = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The handler is static and replaced on every onCreate, so sendThreadMesssage and
    // postThreadMessage always reach the most recently created RoomActivity.
    g_handler = new RoomActivityHandler(this);

    app = (App) getApplication();
    _vroom = app.getVroom();

    orientation = DeviceInfo.getOrientation(this);
    mainView = buildTopView();
    // BuildViews must run before buildTabView, which reads _allViews to make one icon per view.
    // mainView must already exist, since getMainView casts it.
    _allViews = getMainView().BuildViews();
    _tabView = buildTabView( orientation );

    // this outerLayout is placed at the bottom of the screen to make room for notifications at the top
    LinearLayout outerLayout = new LinearLayout(app);
    outerLayout.setOrientation(LinearLayout.VERTICAL);
    outerLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
    LinearLayout.LayoutParams llparms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    outerLayout.setLayoutParams(llparms);
    outerLayout.addView(mainView);
    outerLayout.addView(_tabView);

    rootLayout = new RelativeLayout(app);
    rootLayout.setBackgroundResource(R.drawable.signin_background);
    rootLayout.setGravity(Gravity.BOTTOM);
    rootLayout.setLayoutParams(llparms);

    rootLayout.addView(outerLayout);

    CameraPreview cameraPreview = _cameraView.getCameraPreview();
    if( cameraPreview != null )
      rootLayout.addView(cameraPreview);

    _notifier = new Notification( this, _vroom.getNotifications() );
    View notifyView = _notifier.getView();
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.setMargins(0, 10, 10, 0);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rootLayout.addView(notifyView, rlp);
    // now set all this stuff as the content view
    setContentView(rootLayout);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setTitle(_vroom.getRoomName());

    _vroom.pushMessageSubscriber(this);

    ViewType vtLastView = ViewType.PEOPLE;

    if( savedInstanceState != null )
    {
      // restore the settings of the views that arebeing displayed
      for( ViewInfo vi : _allViews )
        vi.onRestoreInstanceState(savedInstanceState);
      // get the id of the last view that wasbeing displayed
      Serializable ser = savedInstanceState.getSerializable(STATE_LASTVIEW);
      // Without a saved view the room opens on the people view.
      if( ser != null )
        vtLastView = (ViewType) ser;
    }

    getMainView().setCurrentView(vtLastView, true);

    // Blinking is restored only after setCurrentView, because startBlink does nothing for a view
    // that is visible. Setting the current view first lets the shown view stay still while hidden
    // views resume blinking.
    if( savedInstanceState != null )
    {
      // restore the blinkingstate of elements in the tab bar
      restoreBlinkingState(savedInstanceState);
    }

    // make sure that the soft keyboard does not play havoc with the layout
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    loadPrefs();
    _notifier.ensureTextColorVisible();

    _sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    _sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    // A failed room tree request is only toasted; the activity stays in the room.
    try {
      _vroom.sendGetRoomTree();
      } catch(Exception e) {
      DisplayMsgs.toast( this, e.getMessage() );
    }
  }

  private void loadPrefs() {
    // load user prefs for style
    UserPrefs pref = new UserPrefs(this);
    loadStylePrefs(pref);
  }

  private void loadStylePrefs(UserPrefs pref) {
    String styleId = pref.getStyleIdentifier();
    StyleManager.Style style = StyleManager.getStyle(styleId);
    style.applyStyleOnActivity(this);
  }

  // save the state of the room:
  // 1. current view
  // 2. blinking state of icons
  // 3. any visibility settings for ViewInfo objects
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putSerializable(STATE_LASTVIEW, _currentViewType);
    saveBlinkingState(savedInstanceState);
    for( ViewInfo vi : _allViews )
      vi.onSaveInstanceState(savedInstanceState);
  }

  // the saved state is restored in onCreate
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // save the state of the hidden views that are blinking
  private void saveBlinkingState(Bundle savedInstanceState)
  {
    // Only hidden views can blink, so this list holds the hidden views that have pending data.
    // Nothing is stored when the list is empty; restoreBlinkingState handles the missing key.
    ArrayList<ViewType> blinkViews = new ArrayList<ViewType>();
    for( ViewInfo vi : _allViews)
      if(vi.isBlinking() )
        blinkViews.add(vi._viewType);

    // if the data is there
    if( blinkViews.size() > 0 )
      savedInstanceState.putSerializable(STATE_BLINK, blinkViews);
  }

  // restore the state of blinking views
  private void restoreBlinkingState(Bundle savedInstanceState)
  {
    // recover the data
    ArrayList<ViewType> blinkList = (ArrayList<ViewType>) savedInstanceState.getSerializable(STATE_BLINK);

    // if the data was there
    if( blinkList != null )
      // then go through and set the blinking views
      for (ViewType vt : blinkList)
        {
          // A saved type with no matching view is skipped.
          ViewInfo vi = findView(vt);
          if (vi != null)
            vi.startBlink();
        }
  }

  // find a view info given a ViewType enum value
  private ViewInfo findView(ViewType vt)
  {
    // Returns the first ViewInfo with this type, or null when none has it.
    ViewInfo vResult = null;
    for( ViewInfo vi : _allViews )
      if( vi._viewType == vt ) {
        vResult = vi;
        break;
      }
    return vResult;
  }


  @Override
  protected void onDestroy()
  {
    // exitRoom and exitApp may already have removed this subscriber before the activity is
    // destroyed.
    _vroom.popMessageSubscriber(this);
    speakerToolbarButton.close();
    micToolbarButton.close();
    super.onDestroy();
  } // onDestroy

  @Override
  protected void onPause()
  {
    if( _cameraView != null )
      _cameraView.onPause();
    super.onPause();
    // The proximity listener is active only between onResume and onPause, so the screen is not
    // darkened while the activity is in the background.
    _sensorManager.unregisterListener( this );
  }

  @Override
  protected void onResume()
  {
    // give the activity time to settle down
    Message tm = new Message();
    tm.what = ClientSocket.TMSG_RESUME;
    postThreadMessage(tm, 1000);
    // return to running state
    super.onResume();
    _sensorManager.registerListener( this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void delayedResume()
  {
    // Restarts the camera only when the room still wants it on but the preview is off, as happens
    // after Android has killed and rebuilt the view.
    if (_vroom.cameraDesiredStateOn && _cameraView != null)
    {
      // if cameras were turned on when the currentview was killed by Android
      CameraPreview cameraPreview = _cameraView.getCameraPreview();
      if (cameraPreview!=null) {
        // but they are now turned off
        if (!cameraPreview.isOn())
          // turn them on again
          onCameraButton();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent evnt)
  {
    // Returning true for the volume and back keys keeps the system from handling them as well.
    // Volume keys change the voice-call stream rather than the default one.
    boolean fHandled = true;
    switch( keyCode )
    {
      case KeyEvent.KEYCODE_VOLUME_UP:
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        break;
      case KeyEvent.KEYCODE_BACK:
        // Back asks for confirmation instead of finishing the activity directly.
        onExitRoomSelected();
        break;
      default:
        fHandled = false;
    }
    return fHandled;
  }

  // Responding to user feedback about views to display
  // 1. Show the button that allows the user to switch between views
  // 2. Change the icon and the display behavior when view is clicked
  // 3. When the view is hidden, start blinking the button if we get data for it
  // 4. Visually enhance the button corresponding to the currently displayed view
  public ViewInfo[] _allViews = null;
  private View _tabView;
  private Notification _notifier;



  // build a centered view that contains the icons
  // representing the different views.
  View buildTabView(int orientation)
  {
    LinearLayout llTabBar = new LinearLayout(app);

    llTabBar.setOrientation(LinearLayout.HORIZONTAL);
    llTabBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

    final int ICON_SPACER = 40;
    // n icons get n-1 square spacers of 40 pixels, e.g. 5 icons get 4 spacers.
    for(int i=0; i<_allViews.length; i++)
    {
      ViewInfo vi = _allViews[i];
      llTabBar.addView(vi.getIcon() );
      // don't add a spacer at the end
      if( i < _allViews.length-1)
        llTabBar.addView(new Space(this), ICON_SPACER,ICON_SPACER); // add in a spacer box to separate the icons
    }
    return llTabBar;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.toolbar, menu);
    inflater.inflate(R.menu.room, menu);
    MenuItem menPrefs = menu.findItem(R.id.menuPrefs);
    menPrefs.setVisible(false);

    // can this room create quick keys?
    RoomRecord roomRecord = _vroom.getRoomRecord();
    // The quick key item is hidden both when there is no room record and when the room may not
    // create keys.
    boolean fQuickKey = roomRecord != null && roomRecord.getCanCreateQuickKey();
    if (!fQuickKey)
    {
      // hide the quick key menu item
      MenuItem miQuickKey = menu.findItem(R.id.menuCreateKey);
      miQuickKey.setVisible(false);
    }

    boolean isOn;
    // micToolbarButton
    micToolbarButton.setMenuItem(this, menu.findItem(R.id.micBtn), R.drawable.micoff, R.drawable.micon, false, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onMicButton();
      }
    }, this);

    // speakerToolbarButton
    speakerToolbarButton.setMenuItem(this, menu.findItem(R.id.speakerBtn),R.drawable.speakeroff,R.drawable.speakeron, true, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSpeakerButton();
      }
    }, null );

    // Camera
    cameraToolbarButton = menu.findItem(R.id.videoBtn);
    switchCameraToolbarButton = menu.findItem(R.id.switchCameraBtn);
    switchCameraToolbarButton.setVisible(false);
    handUpToolbarButton = menu.findItem(R.id.handUpBtn);

    speakerToolbarButton.startVisualizer(_vroom.getPlayAudioSessionID());

    // handUpToolbarButton has to be found before this, since setHandUpIcon sets its icon.
    setHandUpIcon();

    // setup mic icon based on the current mic state
    isOn = _vroom.isMicOn();
    micToolbarButton.setItemOn(isOn);
    micToolbarButton.setVisualizer(isOn, _vroom.getMicAudioSessionId());

    // setup speaker button icon based on the current speaker state
    isOn = _vroom.isSpeakerOn();
    speakerToolbarButton.setItemOn(isOn);

    // This must come after cameraToolbarButton is looked up above, because onCameraButton sets
    // that item's icon.
    if(_vroom.cameraDesiredStateOn)
      onCameraButton();

    return true;
  }


  private void exitRoom(boolean fRequestedByUser)
  {
    try
    {
      // An unauthenticated user only cleans up for reconnect with false. A signed-in user first
      // leaves the room and then cleans up with true. If any step throws, the error is toasted and
      // finish is skipped, so the activity stays open.
      if(_vroom.isUnauthenticatedUser)
      {
        // exit the party line room
        _vroom.cleanForReconnect(false);
      }
      else
      {
        // do this stuff only if this is an authenticated user
        // other-wise, all we are doing is connected to a room
        // via party lines features
        _vroom.exitSignedInRoom();
        _vroom.cleanForReconnect(true);
      }
      // Only an exit the user chose turns off reconnect mode. Network loss and message 201 pass
      // false, so reconnect mode stays as it was.
      if(fRequestedByUser)
        _vroom.turnOffReconnectMode();
      _vroom.popMessageSubscriber(this);
      finish();
    }
    catch( Exception ce )
    {
      DisplayMsgs.toast(this, ce.getMessage());
    }
  }

  private void onExitRoomSelected()
  {
    String title = getString(R.string.exit_room);
    String text = getString(R.string.exit_room_confirm);
    DisplayMsgs.messageBox(this, title, text, DisplayMsgs.MessageBoxType.YES_NO, new DisplayMsgs.MessageBoxHandler() {
      @Override
      public void onResult(boolean yesNo) {
        if(yesNo)
          exitRoom(true);
      }});
  }

  private QuickKeyDialog _quickKeyDlg = null;

  private void onCreateKey()
  {
    try
    {
      String quickKey = _vroom.getRoomRecord().getQuickKey();
      // _quickKeyDlg is guarded by this activity's lock; onReceiveQuickKey and
      // onQuickKeyDlgDismissed use the same lock.
      synchronized (this)
      {
        _quickKeyDlg = new QuickKeyDialog(this);
        _quickKeyDlg.setQuickKey(quickKey);
        _quickKeyDlg.show();
        _quickKeyDlg.fixButtons();

        // get the quick key
        if( quickKey.isEmpty() )
        {
          // ask the server for the quick key;
          // it is put in the dialog when it arrives
          _vroom.sendGetRoomKey();
        }
      }
    }
    catch (Exception e)
    {
      DisplayMsgs.toast(this, e.getMessage());
    }
  }

  private void onReceiveQuickKey()
  {
    // get the quick key from the room
    // feed it to the dialog box
    String key = _vroom.getRoomRecord().getQuickKey();
    // A key that arrives after the dialog was dismissed is dropped, since the dismiss handler sets
    // _quickKeyDlg to null.
    synchronized (this)
    {
      if (_quickKeyDlg != null)
        _quickKeyDlg.setQuickKey(key);
    }
  }

  public void onQuickKeyDlgDismissed()
  {
    synchronized(this){
      _quickKeyDlg = null;
    }
  }

  // return a result asking the caller to
  // shut down the app
  final void exitApp()
  {
    _vroom.popMessageSubscriber(this);
    // The caller gets result code 6001 and shuts down the app.
    setResult(Constants.RESCODE_EXITAPP);
    finish();
  }


  @Override
   public boolean onPrepareOptionsMenu(Menu menu)
  {
    // menu items for audio are "radio buttons", so that they are mutually exclusive
    final AudioRouter.AudioType curAudioType = AudioRouter.getCurrentAudioType(this);
    // If the current route is none of the three, curItemId stays -1 and every marker is removed.
    int curItemId = -1;
    switch( curAudioType)
    {
      case SPEAKER:     curItemId = R.id.menuAudioSpeaker; break;
      case EARPHONE:    curItemId = R.id.menuAudioEarphone; break;
      case BLUETOOTH:   curItemId = R.id.menuAudioBluetooth; break;
    }

    final int AUDIO_ITEM_IDS[] = new int[] { R.id.menuAudioSpeaker, R.id.menuAudioEarphone, R.id.menuAudioBluetooth };
    // Marks the audio route in use. Removing the marker cuts OFF_CHECK.length() characters, e.g.
    // "Speaker (*)" with 11 characters becomes "Speaker" with 7.
    final String OFF_CHECK = " (*)";
    for(int id : AUDIO_ITEM_IDS)
    {
      MenuItem menuItem = menu.findItem(id);
      String s = menuItem.getTitle().toString();
      if( id == curItemId )
      {
        // make sure the title has "(*)" appended to it
        if(!s.endsWith("(*)")) {
          s += OFF_CHECK;
        }
      }
      else
      {
        // remove "(*)" from the title if it is there
        if(s.endsWith("(*)"))
          s = s.substring(0, s.length()-OFF_CHECK.length());
      }
      menuItem.setTitle(s);
    }

    return true;
  }

  private void onUploadLogfilesSuccess()
  {
    DisplayMsgs.toast(this, R.string.uploadLogSuccess );
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle presses on the action bar items
    switch (item.getItemId())
    {
      case R.id.menuAudioSpeaker:
        AudioRouter.useAudio(this, AudioRouter.AudioType.SPEAKER);
        break;
      case R.id.menuAudioEarphone:
        AudioRouter.useAudio(this, AudioRouter.AudioType.EARPHONE);
        break;
      case R.id.menuAudioBluetooth:
        AudioRouter.useAudio(this, AudioRouter.AudioType.BLUETOOTH);
        break;

      case R.id.menuCreateKey:
        onCreateKey();
        break;
      case R.id.menuExitRoom:
        onExitRoomSelected();
        break;
      case R.id.menuShutdown:
        exitApp();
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
      case R.id.micBtn:
        onMicButton();
        break;
      case R.id.speakerBtn:
        onSpeakerButton();
        break;
      case R.id.videoBtn:
        onCameraButton();
        break;
      case R.id.switchCameraBtn:
        onSwitchCameraButton();
        break;
      case R.id.handUpBtn:
        onHandUpButton();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onMicButton()
  {
    micToolbarButton.toggleItemState();
    _vroom.turnMicOn(micToolbarButton.getItemStatus());
    // The visualizer follows _vroom.isMicOn() rather than the button state, so it shows whether
    // the mic really came on.
    micToolbarButton.setVisualizer(_vroom.isMicOn(), _vroom.getMicAudioSessionId());
  }

  public void onSpeakerButton()
  {
    speakerToolbarButton.toggleItemState();
    _vroom.turnSpeakerOn(speakerToolbarButton.getItemStatus());
  }

  public void showSwitchCameraButton(boolean _show)
  {
    if(!_show)
    {
      switchCameraToolbarButton.setVisible(false);
    }
    else
    {
      // Show the button if User has a choice
      if( _cameraView != null && _cameraView.cameraCount() > 1 )
        switchCameraToolbarButton.setVisible(true);
    }
  }


  /**
   * Turns the camera off when a preview exists and wants to be on; otherwise it builds a fresh
   * preview and turns it on. _vroom.cameraDesiredStateOn follows the outcome and is false if no
   * preview could be built.
   */
  public void onCameraButton()
  {
    CameraPreview cameraPreview = _cameraView.getCameraPreview();
    if (cameraPreview != null && cameraPreview.getDesiredStateOn())
    {
      // Turn off camera
      _vroom.cameraDesiredStateOn = false;

      cameraToolbarButton.setIcon(R.drawable.videooff);
      cameraPreview.stopVideo();
      cameraPreview.setVisibility(View.GONE);
      rootLayout.removeView(cameraPreview);
      _cameraView.onPause();
      // Turn off switch camera button
      showSwitchCameraButton(false);
    }
    else
    {
      // Turn on camera
      if( cameraPreview != null )
      {
        // Any old preview is removed before a new one is built, so rootLayout never holds two
        // previews at once.
        rootLayout.removeView(cameraPreview);
        _cameraView.onPause();
      }

      _cameraView.buildCameraView(this, orientation);
      cameraPreview = _cameraView.getCameraPreview();
      if( cameraPreview != null ) {
        _vroom.cameraDesiredStateOn = true;
        rootLayout.addView(cameraPreview);
        cameraPreview.setVisibility(View.VISIBLE);
        cameraToolbarButton.setIcon(R.drawable.video_on);
        cameraPreview.startVideo();

        showSwitchCameraButton(true);
      }
      else
      {
        _vroom.cameraDesiredStateOn = false;
      }
    }
  }

  public void onSwitchCameraButton()
  {
    // Switch camera
    if( _cameraView != null && _cameraView.cameraCount() > 1) {

      // calculate next camera
      int frontIdx = _cameraView.frontCameraIdx();
      int backIdx = _cameraView.backCameraIdx();
      // Alternates between the front and the back camera. Any index other than the front one,
      // including one that is neither, switches to the front camera.
      if( _vroom.cameraIdx == frontIdx )
        _vroom.cameraIdx = backIdx;
      else
        _vroom.cameraIdx = frontIdx;

      // Then basically we need to turn Off,
      //  and turn On camera.
      CameraPreview cameraPreview = _cameraView.getCameraPreview();
      if (cameraPreview != null && cameraPreview.getDesiredStateOn())
      {
        // Currently active
        onCameraButton();   // off
        onCameraButton();   // back on
      }
    }
  }


	private void setHandUpIcon()
	{
		boolean isHandUp =_vroom.getIsHandUp();
		int id = isHandUp ? R.drawable.handup_on : R.drawable.handup_off;
		handUpToolbarButton.setIcon(id);
	}
	
	public void onHandUpButton()
	{
		boolean isHandUp =_vroom.getIsHandUp();
		// The new state is sent to the room, and the icon is read back from _vroom. The local
		// notice for the current user is shown with a popup.
		isHandUp = isHandUp ? false : true;
		_vroom.sendHandUp(isHandUp);
		setHandUpIcon();
		
		Person p = _vroom.getCurrentUser();
		if( isHandUp )
		{
			onHandUp(p, true);
		}
		else
		{
			onHandDown(p);
		}
	}

  // methods for sending messages to the thread
  // associated with the message handler
  @Override
  public void sendThreadMesssage(Message m)
  {
    g_handler.sendMessage(m);
  }

  @Override
  public void postThreadMessage(Message m, int _delay_ms)
  {
    g_handler.sendMessageDelayed(m, _delay_ms);
  }


  public static class ViewInfo
  {
    public ViewType _viewType;
    private LinearLayout _llIcon;
    private ImageButton _imgBtn;
    private View _viewActiveBar;
    private View _view;
    protected RoomActivity _ra;

    public View getView()
    {
      return _view;
    }

    /**
     * This constructor builds no tab icon or active bar, and _ra stays null; getIcon returns null
     * for such an instance. The four-argument constructor builds the tab-bar version.
     */
    public ViewInfo(ViewType t, View v, ImageButton imgBtn )
    {
      _viewType = t;
      _view = v;
      _imgBtn = imgBtn;
    }

    public ViewInfo(final RoomActivity ra, final ViewType t, View v, int resId)
    {
      _ra = ra;
      _viewType = t;
      _view = v;

      _llIcon = new LinearLayout(ra);
      _llIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      _llIcon.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams lParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);

      _imgBtn = new ImageButton(ra);
      _imgBtn.setBackgroundResource(resId);
      _imgBtn.setLayoutParams(lParms);
      _imgBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ra.getMainView().setCurrentView(t, false);
        }
      });
      _llIcon.addView(_imgBtn);

      // prepare view for showing the line
      // indicating if it is currently active
      _viewActiveBar = new View(ra);
      _viewActiveBar.setBackgroundColor(Color.RED );
      LinearLayout.LayoutParams lParms1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          7);
      lParms1.setMargins(2,2,2,5 );
      _viewActiveBar.setLayoutParams(lParms1);
      _llIcon.addView(_viewActiveBar);
    }

    public View getIcon()
    {
      return _llIcon;
    }

    public void setVisibility(boolean fVisible)
    {
      if( fVisible )
      {
        _view.setVisibility(View.VISIBLE);
        _viewActiveBar.setBackgroundResource(R.drawable.icon_bar );
        // Showing a view clears its blinking, since its data is now on screen.
        stopBlink();
      }
      else
      {
        _view.setVisibility(View.GONE);
        _viewActiveBar.setBackgroundColor(Color.TRANSPARENT);
      }
    }

    public boolean toggleVisibility()
    {
      int vis = _view.getVisibility();
      // Anything other than VISIBLE, including INVISIBLE, counts as hidden, so the toggle makes it
      // visible. Returns the new state.
      boolean fVisible = vis == View.VISIBLE ? false : true;
      setVisibility(fVisible);
      return fVisible;
    }

    public void startBlink()
    {
      if( _view.getVisibility() != View.VISIBLE )
      {
        ViewAnimations.startBlink(_imgBtn);
      }
    }

    public void stopBlink()
    {
      ViewAnimations.stopBlink(_imgBtn);
    }

    public boolean isBlinking()
    {
      return ViewAnimations.isBlinking(_imgBtn);
    }

    /**
     * Both are empty here; they are called for every entry of _allViews when saving and during
     * onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
  }

  static class RoomActivityHandler extends Handler
  {
    private final WeakReference<RoomActivity> _theActivity;
    public RoomActivityHandler( RoomActivity theActivity )
    {
      _theActivity = new WeakReference<RoomActivity>(theActivity);
    }


    /**
     * Each network message is handled on the UI thread of the activity that made this handler,
     * since the handler is built in onCreate on the main looper. The activity is reached through
     * the weak reference, so a queued message does not keep a finished activity alive.
     */
    @Override
    public void handleMessage(Message msg)
    {
      final RoomActivity a = _theActivity.get();
      // A message that arrives after the activity was collected has no screen to go to.
      if (a == null)
        return;
      MyRoomLayout l = a.getMainView();
      switch (msg.what)
      {
        case ClientSocket.TMSG_ADD_USER:
        {
          Person person = (Person) msg.obj;
          l.onAddUser(person);
          break;
        }
        case ClientSocket.TMSG_DEL_USER:
        {
          Person person = (Person) msg.obj;
          // The raise-hand notice for this person is removed before the layout deletes them, so no
          // notice stays behind for someone who left.
          a._notifier.removeNotice(person, NotificationList.NotificationType.RAISE_HAND);
          l.onDelUser(person);
          break;
        }
        case ClientSocket.TMSG_LASER_PONTER:
        {
          Person.Laser laser = (Person.Laser) msg.obj;
          l.onLaserPointer(laser);
          break;
        }
        case ClientSocket.TMSG_CHAT_BULK:
        {
          l.onChatBulk();
          break;
        }
        case ClientSocket.TMSG_CHAT_DELETE_ALL:
        {
          l.onClearAllChat();
          break;
        }
        case ClientSocket.TMSG_ALL_HANDS_DOWN:
        {
          a.onAllHandsDown();
          break;
        }
        case ClientSocket.TMSG_CHAT_USER_TYPING:
        {
          String nameOfTyper = (String) msg.obj;
          l.onUserTyping(nameOfTyper);
          break;
        }
        case ClientSocket.TMSG_RECV_VIDEO_STOP:
        {
          Bundle b = (Bundle) msg.obj;
          int streamId = b.getInt("streamId");
          long ownerId = b.getLong("ownerId");
          byte streamType = b.getByte("streamType");
          l.onRecv_VideoStop(streamId, ownerId, streamType);
          break;
        }
        case ClientSocket.TMSG_RECV_VIDEO_PAUSE:
        {
          Bundle b = (Bundle) msg.obj;
          int streamId = b.getInt("streamId");
          long ownerId = b.getLong("ownerId");
          byte streamType = b.getByte("streamType");
          l.onRecv_VideoPause(streamId, ownerId, streamType);
          break;
        }
        case ClientSocket.TMSG_RECV_VIDEO_START:
        {
          Bundle b = (Bundle) msg.obj;
          int streamId = b.getInt("streamId");
          long ownerId = b.getLong("ownerId");
          byte streamType = b.getByte("streamType");
          String name = b.getString("name");
          int videoWidth = b.getInt("width");
          int videoHeight = b.getInt("height");
          l.onRecv_VideoStart(streamId, ownerId, streamType, name, videoWidth, videoHeight);
          break;
        }
        case ClientSocket.TMSG_FRAME_BITMAP:
        {
          // The layout uses the frame and then the bitmap is handed back to _vroom, so a layout
          // must not keep a reference to it after onRecv_VideoFrame returns.
          VideoThread.BitmapMessage b = (VideoThread.BitmapMessage) msg.obj;
          l.onRecv_VideoFrame(b);
          a._vroom.giveBitmapBack(b);
          break;
        }
        case ClientSocket.TMSG_NOTES:
        {
          byte[] data = (byte[]) msg.obj;
          int curPos = msg.arg1;
          l.onNotes(data, curPos);
          break;
        }
        case ClientSocket.TMSG_RECV_VIDEO_NEED_KEY:
        {
          a._cameraView.onRequestKeyFrame();
          break;
        }
        case ClientSocket.TMSG_LOST_CONNECTION:
        {
          // The subscriber is removed before the toast and the exit, so no further room messages
          // reach this activity. arg1 of 1 means a connection existed and was lost; any other
          // value shows the no-network text.
          a._vroom.popMessageSubscriber(a);
          boolean wasConnected = msg.arg1 == 1;
          DisplayMsgs.toast(a, wasConnected ? R.string.lostNetwork : R.string.noNetwork );
          a.exitRoom(false);
          break;
        }
        case ClientSocket.TMSG_USER_PROFILE_IMAGE:
        { // Download Profile Picture
          Person p = (Person) msg.obj;
          l.setProfilePic(p);
          break;
        }
        case ClientSocket.TMSG_GOT_QUICK_KEY:
        {
          a.onReceiveQuickKey();
          break;
        }
        case ClientSocket.TMSG_ADD_QUESION:
        {
          QuestionRecord q = (QuestionRecord) msg.obj;
          // arg1 of 1 asks the layout to refilter the questions after adding this one.
          l.onAddQuestion(q, msg.arg1 == 1);
          break;
        }
        case ClientSocket.TMSG_DISPLAY_DBITEM:
        {
          DBItem dbitem = (DBItem) msg.obj;
          l.updateWhiteboard(dbitem);
          break;
        }
        case ClientSocket.TMSG_CHAT_LINE:
        {
          ChatRecord chatRecord = (ChatRecord) msg.obj;
          l.onChatLine(chatRecord, true);
          break;
        }
        case ClientSocket.TMSG_DEL_QUESION:
        {
          UUID questionId = (UUID) msg.obj;
          l.onDelQuestion(questionId);
          break;
        }
        case ClientSocket.TMSG_DEL_ALL_QUESIONS:
        {
          l.onDeleteAllQuestions();
          break;
        }
        case ClientSocket.TMSG_QUESTIONS_RELOAD:
        {
          l.onReloadQuestions();
          break;
        }
        case ClientSocket.TMSG_SUBITEM_ADD:
        {
          DBSubItem subitem = (DBSubItem) msg.obj;
          l.onAddContentSubItem(subitem);
          break;
        }
        case ClientSocket.TMSG_SUBITEMS_RECEIVED:
        {
          UUID itemID = (UUID) msg.obj;
          l.onContentSubitemsDownloaded(itemID);
          break;
        }
        case ClientSocket.TMSG_SUBITEM_DELETE:
        {
          UUID subItemID = (UUID) msg.obj;
          l.onDeleteSubitem(subItemID);
          break;
        }
        case ClientSocket.TMSG_SUBITEM_MODIFY:
        {
          DBSubItem subItem = (DBSubItem) msg.obj;
          l.onModifyContentSubitem(subItem);
          break;
        }

        case ClientSocket.TMSG_DISPLAY_DBDATA:
        {
          DBData dbData = (DBData) msg.obj;
          l.updateWhiteboardItem(dbData);
          break;
        }
        case ClientSocket.TMSG_MS_ENTER_ROOM_ERROR:
        {
          a.exitRoom( false );
          break;
        }
        case ClientSocket.TMSG_LOGON_ELSEWHERE:
        {
          DisplayMsgs.messageBox( a, R.string.msgTitle, R.string.loggedElsewhere,
            DisplayMsgs.MessageBoxType.OK, new DisplayMsgs.MessageBoxHandler() {
              @Override
              public void onResult(boolean yesNo) {
                a.exitApp();
              }
          });

          break;
        }
        case ClientSocket.TMSG_HAND_UP:
        {
          Person person = (Person) msg.obj;
          a.onHandUp(person, true);
          break;
        }
        case ClientSocket.TMSG_HAND_DOWN:
        {
          Person person = (Person) msg.obj;
          a.onHandDown(person);
          break;
        }
        case ClientSocket.TMSG_ERROR_MSG:
        {
          String errString = (String) msg.obj;
          a.onErrorMsg(errString);
          break;
        }
        case ClientSocket.TMSG_SUCCESS:
        {
          int commandCode = msg.arg1;
          a.onSuccess(commandCode);
          break;
        }
        case ClientSocket.TMSG_EJECT:
        {
          a.onEjected((Person) msg.obj);
          break;
        }
        case ClientSocket.TMSG_EVENT_INFO:
        {
          a.updateRoomTitle();
          break;
        }
        case ClientSocket.TMSG_ROOM_INVITE:
        {
          a.onRequestRoomInvite((Vroom.InviteInfo) msg.obj);
        }
        // falls through to the room settings update
        case ClientSocket.TMSG_ROOM_SETTINGS:
        {
          a.onRoomSettings();
          break;
        }
        case ClientSocket.TMSG_RESUME:
        {
          // resume cameras or anything else that was delayed
          // beginning a couple of seconds after resume
          a.delayedResume();
          break;
        }
      } // switch
    } // handleMessage
  }

  private static final String STATE_LASTVIEW = "LastView";
  private static final String STATE_BLINK = "BlinkViews";

  public static enum ViewType
  {
    PEOPLE,
    WHITEBOARD,
    CHAT,
    QUESTIONS,
    VIDEO,
    CAMERA,
    UNDEFINED
  }

  // handle the server's success reply for a command
  private void onSuccess(int commandCode)
  {
    switch( commandCode )
      {
          // Both command codes lead to the same log-upload success toast; every other code is
          // ignored.
          case ClientSocket.OP_UPLOAD_CAB_V2:
          case ClientSocket.OP_UPLOAD_CAB_NO_AUTH:
              onUploadLogfilesSuccess();
              break;
      }
  }

	// this displays a message. This only runs on the UI thread
  public void onErrorMsg(String _errMsg)
  {
    DisplayMsgs.messageBox(this, getText(R.string.msgTitle).toString(), _errMsg, DisplayMsgs.MessageBoxType.OK, null);
  }

  public void onHandUp(Person person, boolean fShowPopup)
  {
    String message = getString(R.string.userRaisedHand, person._name);
    _notifier.showNotice(person, NotificationList.NotificationType.RAISE_HAND, message, fShowPopup);
  }

  public void onHandDown(Person person)
  {
    // remove the notice that shows this person has his hand raised
    _notifier.removeNotice(person, NotificationList.NotificationType.RAISE_HAND);
    setHandUpIcon();
  }

	public void onAllHandsDown() 
	{
		// A null person removes the raise-hand notice for everyone.
		_notifier.removeNotice(null, NotificationList.NotificationType.RAISE_HAND);
		setHandUpIcon();
	}

	@Override
	public int getAudioMicVolume() {
		return _vroom.getMicVolume();
	}


  private SpeechToText speechToText = new SpeechToText();

  public void startSpeechRegonition( SpeechToText.OnTextReceiver receiver )
  {
    // Speech recognition is refused while the room microphone is on.
    if(_vroom.isMicOn() )
    {
      DisplayMsgs.toast(this, "Please turn off the room microphone to use speech-to-text");
    }
    else
    {
      speechToText.startSpeechRecognizer(this, receiver);
    }

  }


	private Sensor _sensor;
	private SensorManager _sensorManager;
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      // Request code 5002 reloads the name and profile picture from UserPrefs and sends them to
      // the room. Every other request code is passed to speech-to-text.
      if (requestCode == Constants.REQCODE_EDITPREFS)
      {
          UserPrefs prefs = new UserPrefs(this);
          _vroom.setUserProfile(prefs.getName(), prefs.getProfilePicture());
      }
      else
      {
          // must be result for speech-to-text input
          speechToText.processActivityResult(requestCode, resultCode, data);
      }
  }

    public void onEjected(Person kickedBy)
    {
        // the ejection message is passed back to MainActivity in the result
        String msgToShow;
        if (kickedBy != null)
            msgToShow = String.format(getString(R.string.ejectedByUser), _vroom.getRoomName(), kickedBy._name);
        else
            msgToShow = String.format(getString(R.string.ejectedByAnotherUser), _vroom.getRoomName());

        Intent data = new Intent(getBaseContext(), MainActivity.class);
        data.putExtra(Constants.INTENTEXTRA_MSG, msgToShow);

        // The result must be set before exitRoom, because exitRoom calls finish and the caller
        // receives this intent with the ejection text.
        setResult(Constants.RESCODE_EJECTED, data);
        exitRoom(true);
    } // onEjected

    // This is called when the theRoom's name
    // has been changed by the owner of the theRoom
    public void updateRoomTitle()
    {
        setTitle(_vroom.getRoomName());
    }

    // Another room contains a person that wants
    // to have us invited to their room
    public void onRequestRoomInvite(Vroom.InviteInfo ii)
    {
      // get the room we are currently in
      long currentRoomId = _vroom.getRoomRecord().getRoomId();
      if( currentRoomId != ii.roomId )
        // ignore any invites that are for the room we are already on i.e. 2 people in same room
      {
        DisplayMsgs.messageBox(this, R.string.invitedRoomTitle, R.string.invitedRoomMsg, DisplayMsgs.MessageBoxType.OK, null);
      }
    }

    public void onRoomSettings()
    {
        setTitle(_vroom.getRoomName());
    }

    private void uploadLogfiles()
    {
        Logmr.UploadLogFilesTask.run(this, _vroom);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void turnScreenOn(boolean fOn)
    {
        if( !fOn )
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Brightness 0 darkens the screen and buttons without turning the screen off;
            // FLAG_KEEP_SCREEN_ON stays set.
            params.buttonBrightness = 0.0f;
            params.screenBrightness = 0.0f;
            getWindow().setAttributes(params);
        }
        else
        {
            // give brightness control back to the system
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For the proximity sensor a reading of 0 is taken as something near the screen, so the
        // screen is darkened. Any other value gives brightness back to the system.
        float val = event.values[0];
        if( val == 0.0f )
        {
            turnScreenOn(false);
        }
        else
        {
            turnScreenOn(true);
        }
    }

}
