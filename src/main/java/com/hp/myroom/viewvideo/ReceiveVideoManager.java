/*
 * Keeps one tile per incoming video stream inside a container view, each tile inflated from
 * recv_video_item with an ImageView that shows received frames. Tiles live in a map whose key and
 * value are the same User object; equality and hash use only userId and streamId, so a key built
 * from just those two values finds the stored tile. addUser creates and attaches a tile,
 * updateFrame puts a bitmap into a matching tile, and removeUser detaches one either by stream id
 * or, for non-zero stream types, by scanning for userId and stream type.
 */
package com.hp.myroom.viewvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.myroom.R;
import com.hp.myroom.util.FloatLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReceiveVideoManager  {

  //
  // Supports adding/removing users to/from the Video view
  //

  private HashMap<User,User> _users = new HashMap<User,User>();    // keyed by userId and streamId
  private LayoutInflater _inflater = null;
  private ViewGroup _topView = null;

  /**
   * With no container given, a FloatLayout is created to hold the tiles.
   */
  public ReceiveVideoManager (Context context, ViewGroup topView) {
    _inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    if (topView == null) {
      _topView = new FloatLayout(context);
    }
    else {
      _topView = topView;
    }
  }

  public ReceiveVideoManager (Context context) {
    this(context, null);
  }

  public View getView () {
    return _topView;
  }

  public void addUser (byte streamType, int streamId, long userId, String userName, int width) {
    View userView = _inflater.inflate (R.layout.recv_video_item, null);
    ImageView iv = (ImageView)userView.findViewById (R.id.iv_imgUser);
    User user = new User (streamType, streamId, userId, userName, userView, iv);
    _users.put (user, user);
    // Each tile is added at its own wrapped size.
    RelativeLayout.LayoutParams lParm = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
    _topView.addView (userView, lParm);
  }

  // For streamType != 0 the user is looked up by stream type instead of stream id.
  public void removeUser (byte streamType, int streamId, long userId) {
    User user;
    if (streamType == 0) {
      user = _users.get (new User (streamId, userId));
    }
    else {
      user = User.findByStreamType (_users, streamType, userId);
    }

    // If no tile matches, nothing changes.
    if (user != null) {
      _topView.removeView (user._userView);
      _users.remove (user);
    }
  }

  public boolean areUsersPresent () {
    return (_users.size () > 0);
  }

  private static class User {

    public byte _streamType;
    public int _streamId;
    public long _userId;
    public View _userView;
    private ImageView _imgView;

    //
    // userId and streamId form the key to the users HashMap
    //

    public User (byte streamType, int streamId, long userId, String userName, 
                 View userView, ImageView imgView) {
      _streamType = streamType;
      _streamId = streamId;
      _userId = userId;
      _userView = userView;
      _imgView = imgView;
    }

    public User (int streamId, long userId) {
      _streamType = -1;   // no stream type; used only as a lookup key
      _streamId = streamId;
      _userId = userId;
    }

    /**
     * Stream type and views are ignored, so two tiles from one user with the same stream id count
     * as the same key.
     */
    @Override
    public boolean equals (Object obj) {
      User other = (User)obj;
      return (_userId == other._userId && _streamId == other._streamId);
    }

    @Override
    public int hashCode () {
      // The sum is truncated to int: userId 5 with streamId 3 and userId 3 with streamId 5 both
      // hash to 8, and equals tells them apart.
      return (int)(_userId + _streamId);
    }

    /**
     * Linear scan that returns the first match in the map's iteration order, or null when none
     * matches.
     */
    public static User findByStreamType (HashMap<User,User> users, byte streamType, long userId) {
      User retVal = null;
      Iterator<Map.Entry<User,User>> iter = users.entrySet ().iterator ();
      while (iter.hasNext ()) {
        Map.Entry<User,User> e = iter.next ();
        User u = e.getValue ();
        if (u._userId == userId && u._streamType == streamType) {
          retVal = u;
          break;
        }
      }
      return retVal;
    }
  }
  
  // remove the user
  public void onVideoPause(int streamId, long ownerId, byte streamType)
  {
    removeUser(streamType, streamId, ownerId);
  }

  /**
   * Returns false when no tile has this userId and streamId; invalidate makes the image redraw
   * with the new bitmap.
   */
  public boolean updateFrame (int streamId, long userId, Bitmap bitmap) {
    User user = _users.get (new User (streamId, userId));
    boolean retVal = false;
    if (user != null) {
      user._imgView.setImageBitmap (bitmap);
      user._imgView.invalidate ();
      retVal = true;
    }
    return retVal;
  }
}
