/*
 * Shows incoming video frames as one list row per user, and shows a placeholder image whenever the
 * list is empty. The constructor inflates the layout into a wrapper LinearLayout, which getView()
 * returns, and attaches itself as the list's adapter. Users are identified by stream id plus user
 * id. addUser, updateFrame and removeUser change the list and call notifyDataSetChanged, which
 * Android requires on the UI thread.
 */
package com.hp.myroom.recvvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.myroom.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiveVideoAdapter extends BaseAdapter {
	private List<User> _users = new ArrayList<>();
	private LayoutInflater _inflater = null;
	private View _topView = null;
	private ImageView _imgNoVideo = null;
	private ListView _gridView = null;
	public int _cellWidth = 0;
	public int _cellHeight = 0;
	
	private static class User {
		public Bitmap _bmp = null;
		public int _streamId;
		public long _userId;
		
		public User(int streamId, long userId, String name) {
			_streamId = streamId;
			_userId = userId;
		}
	}
	
	public ReceiveVideoAdapter(Context ctx) {
		_inflater = (LayoutInflater)ctx.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layoutRecvVideo = new LinearLayout(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layoutRecvVideo.setLayoutParams(params);
		// Inflated with attachToRoot false so LinearLayout params are applied, then added
		// explicitly.
		View view = _inflater.inflate(R.layout.recv_video_layout, layoutRecvVideo, false);
		layoutRecvVideo.addView(view);
		ImageView imgView = (ImageView)view.findViewById(R.id.imgNoVideo);
		ListView gridView = (ListView)view.findViewById(R.id.gvInVideo);
		_topView = layoutRecvVideo;
		_gridView = gridView;
		_imgNoVideo = imgView;
		// Starts with the placeholder shown until the first user arrives.
		showGridView(false);
		gridView.setAdapter(this);
	}
	
	private void showGridView(boolean show) {
		_gridView.setVisibility(show ? View.VISIBLE : View.GONE);
		_imgNoVideo.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	public View getView() {
		return _topView;
	}
	
	/**
	 * Does not check for duplicates. Adding the same pair twice gives two rows, while findUser
	 * updates and removes only the first.
	 */
	public void addUser(int streamId, long userId, String name, int width) {
		final User user = new User(streamId, userId, name);
		_users.add(user);
		showGridView(true);
		notifyDataSetChanged();
	}
	
	private User findUser(int streamId, long userId) {
		for (User p : _users) {
			if (p._streamId == streamId && p._userId == userId) return p;
		}
		return null;
	}

	/**
	 * Frames for unknown users are dropped. Each accepted frame rebinds every visible row.
	 */
	public void updateFrame(int streamId, long userId, Bitmap bmp) {
		User user = findUser(streamId, userId);
		if (user != null) {
			user._bmp = bmp;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The placeholder comes back only when the last user is removed.
	 */
	public void removeUser(int streamId, long userId) {
		User user = findUser(streamId, userId);
		if (user != null) {
			_users.remove(user);
			notifyDataSetChanged();
			if (_users.size() == 0) {
				showGridView(false);
			}
		}
	}
	
	@Override
	public int getCount() {
		return _users.size();
	}

	@Override
	public Object getItem(int index) {
		return _users.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the position, so ids shift when an earlier user is removed.
		return index;
	}

	@Override
	public View getView(final int i, View view, ViewGroup vg) {
	    // Reuse the view if it already exists, instantiate new one if it doesn't
	    if (view == null)
	        view = _inflater.inflate(R.layout.recv_video_item, null);

	    User user = _users.get(i);

	    ImageView imgView = (ImageView)view.findViewById(R.id.iv_imgUser);
    	if (user._bmp != null) imgView.setImageBitmap(user._bmp);
    	// A user without a frame yet gets the placeholder back in a reused row.
    	else imgView.setImageResource(R.drawable.usergray);

	    return view;
	}
}
