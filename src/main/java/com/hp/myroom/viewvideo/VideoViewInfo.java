/*
 * Video tab of the room screen: shows ReceiveVideoManager's container as the tab view and passes
 * stream start, stop, pause and frame events to it, blinking the tab while video arrives.
 */
package com.hp.myroom.viewvideo;

import android.view.View;

import com.hp.myroom.RoomActivity;
import com.hp.myroom.VideoThread;
import com.hp.myroom.preferences.StyleManager;

public class VideoViewInfo extends RoomActivity.ViewInfo {
  private ReceiveVideoManager _recvVideoManager;
  private VideoViewInfo(RoomActivity ra, RoomActivity.ViewType viewType, View videoView)
  {
    super(ra, viewType, videoView, StyleManager.getCurrentStyle (ra).getIconSet ().resCamera);
  }

  public static VideoViewInfo buildVideoView(RoomActivity ra, int orientation) {
    // The manager is built first because its container is the view the tab needs; the field is set
    // after construction.
    ReceiveVideoManager recvVideoManager = new ReceiveVideoManager(ra);
    View videoView = recvVideoManager.getView();

    VideoViewInfo retVal = new VideoViewInfo(ra, RoomActivity.ViewType.VIDEO, videoView);
    retVal._recvVideoManager = recvVideoManager;

    return retVal;
  }

  public void onRecv_VideoStart(int streamId, long ownerId, byte streamType, String name,
                                int width, int height)
  {
    // Removing before adding keeps a restarted stream from leaving a second tile behind.
    _recvVideoManager.removeUser (streamType, streamId, ownerId);
    _recvVideoManager.addUser (streamType, streamId, ownerId, name, width);
    this.startBlink();
  }

  public void onRecv_VideoStop(int streamId, long ownerId, byte streamType) {
    _recvVideoManager.removeUser(streamType, streamId, ownerId);
    // The blink stops only when no tiles remain.
    if (!_recvVideoManager.areUsersPresent ()) {
      this.stopBlink();
    }
  }
  /**
   * A pause removes the tile like a stop but leaves the blink state unchanged.
   */
  public void onVideoPause(int streamId, long ownerId, byte streamType) {
    _recvVideoManager.onVideoPause(streamId, ownerId, streamType);
  }
  public void onRecv_VideoFrame(VideoThread.BitmapMessage message) {
    // Frames for streams without a tile are dropped; each frame that is shown restarts the blink.
    boolean retVal = _recvVideoManager.updateFrame(message.streamId, message.userId, message.bitmap);
    if(retVal)
    {
      this.startBlink();
    }
  }
}
