/*
 * Hosts a video player on a surface view and starts playback only after two separate events have
 * both happened: the player is prepared and a surface is ready for display. onCreateView parses
 * the JSON arguments, builds a fresh controller and player, and asks the subclass hook
 * initPlayerAndIntermediateView to fill the current video fields. Only when that hook returns true
 * are touch handling, the data source and prepare set up. PlayerHandler keeps the readiness bits
 * across messages 0, 1 and 2, which are posted by sendPreparedMsg, resetStartHandler,
 * surfaceCreated and createSurfaceView. onPause pauses the player, and onDetach resets and
 * releases it.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment implements SurfaceHolder.Callback {

  protected String currVideoTitle;
  protected String currVideoUrl;
  protected String currVideoId;

  protected int currVideoIndex;
  protected int numVideosInPlaylist;
  protected JSONObject jsonData;

  protected View rootView;
  protected ClickCorrectWebView intermediateView;
  private FrameLayout videoSurfaceContainer;
  private VideoSurfaceView videoSurface;
  protected VideoControllerView controllerView;
  protected VideoPlayer player;

  private Handler handler = new PlayerHandler(this);

  /**
   * Starts the player once both the player is prepared (bit 1) and the surface is ready (bit 2).
   */
  static final class PlayerHandler extends Handler {
    /**
     * Held weakly so a queued message does not keep the fragment alive after it is gone.
     */
    private final WeakReference<PlayerFragment> fragmentRef;
    /**
     * Bit set of readiness: bit 1 is set by message 1 and bit 2 by message 2, so the value 3 means
     * both have arrived.
     */
    private int state;

    PlayerHandler(PlayerFragment fragment) {
      fragmentRef = new WeakReference<PlayerFragment>(fragment);
      state = 0;
    }

    @Override
    public final void handleMessage(Message msg) {
      Norratia.debugLog("handleMessage with msg.what: " + msg.what);
      final PlayerFragment fragment = fragmentRef.get();
      switch (msg.what) {
        case 0:
          state = 0;
          break;
        case 1:
          state |= 1;
          break;
        case 2:
          state |= 2;
          // The surface holder is handed to the player before the start check, so the display is
          // set whenever the surface bit is.
          fragment.player.setDisplay(fragment.videoSurface.getHolder());
          break;
      }
      Norratia.debugLog("handler state is now " + state);
      if (state == 3) {
        Norratia.debugLog("handler starting player");
        fragment.player.start();
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof NorratiaActivity) {
          NorratiaActivity norratiaActivity = (NorratiaActivity) activity;
          String watchText = norratiaActivity.getWatchText();
          // When the activity's current tab is not the watch tab, playback is started and then
          // paused at once, so the player is ready but not playing.
          if (!norratiaActivity.getCurrentTabText().equals(watchText)) {
            fragment.player.pause();
          }
        }
        // Cleared after starting so a later start needs both bits again.
        state = 0;
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_player"),
            container, false);

    Bundle b = getArguments();
    try {
      // If parsing fails, only the inflated layout is returned, and no new controller, player or
      // touch handling is created.
      jsonData = new JSONObject(b.getString("jsonString", ""));
    } catch (JSONException e) {
      e.printStackTrace();
      jsonData = new JSONObject();
      ErrorDialog ed = new ErrorDialog("No Video Available",
              "That video can't be loaded right now.");
      ed.show(getActivity().getSupportFragmentManager(), "");
      return rootView;
    }

    videoSurfaceContainer = (FrameLayout) rootView.findViewById(Norratia.getResourceId("id", "videoSurfaceContainer"));


    // A view made again while the fragment stays attached gets a new player, so the old one is
    // released as onDetach would.
    if (player != null) {
      controllerView.removeHandlerMessages();
      player.reset();
      player.release();
    }
    controllerView = new VideoControllerView(getActivity());
    player = new VideoPlayer(this);
    // The base hook returns false, so only a subclass that fills currVideoUrl and returns true
    // gets its data source set and prepared.
    if (initPlayerAndIntermediateView()) {
      final PlayerFragment fragment = this;
      videoSurfaceContainer.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent e) {
          // Only a finger-down toggles the controller, but returning true consumes every touch on
          // the surface container, including moves and lifts.
          if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (fragment.controllerView.isShowing()) {
              fragment.controllerView.hide();
            } else {
              if (fragment.player.isPlaying()) {
                fragment.controllerView.show();
              } else {
                fragment.controllerView.show(0);
              }
            }
          }
          return true;
        }
      });

      // Consumes all touches on the root view so they stop at this fragment instead of reaching
      // views behind it.
      rootView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent e) {
          return true;
        }
      });


      if (getActivity() instanceof ReplayActivity) {
        ((ReplayActivity) getActivity()).setFragment(this);
      }


      // Either failure shows an error dialog, but the view is still returned with its touch
      // handling in place.
      try {
        player.setDataSource(currVideoUrl);
        player.prepare();
      } catch (IllegalStateException e) {
        e.printStackTrace();
        ErrorDialog ed = new ErrorDialog("Media Player Error",
                "The media player source could not be set.");
        ed.show(getActivity().getSupportFragmentManager(), "");
      } catch (IOException e) {
        e.printStackTrace();
        ErrorDialog ed = new ErrorDialog("Media Player Error",
                "The video data could not be read.");
        ed.show(getActivity().getSupportFragmentManager(), "");
      }
    }
    return rootView;
  }

  public void createSurfaceView(int width, int height) {
    // An aspect of -1.0 marks a height of zero or less; e.g. 1280x720 gives 1.777..., and a later
    // call with 1920x1080 gives the same value and reuses the existing surface.
    double aspect = -1.0;
    if (height > 0) {
      aspect = (double) width / (double) height;
    }
    if (videoSurface != null && videoSurface.getAspectRatio() == aspect) {
      // No new surface is made here, so the surface-ready message is posted directly instead of
      // waiting on surfaceCreated for a new holder.
      handler.sendEmptyMessage(2);
    } else {
      Norratia.debugLog("Creating new SurfaceView...");
      if (videoSurface != null) {
        Norratia.debugLog("New aspect ratio: " + aspect + ", old aspect ratio: " + videoSurface.getAspectRatio());
      }
      videoSurface = new VideoSurfaceView(getActivity(), width, height);
      videoSurface.getHolder().addCallback(this);
      // The fixed id lets the next call find and remove this surface before adding its
      // replacement, so the container holds at most one such view.
      videoSurface.setId(123456);

      View v = videoSurfaceContainer.findViewById(123456);
      if (v != null) {
        videoSurfaceContainer.removeView(v);
      }
      // Index 0 puts the surface first among the container's children, so later children draw on
      // top of it.
      videoSurfaceContainer.addView(videoSurface, 0, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
              Gravity.CENTER));
    }
  }

  public void setVideoDims(int width, int height) {
    // Needs a prior createSurfaceView call, because videoSurface is null until then.
    videoSurface.setVideoDimensions(width, height);
  }

  public void sendPreparedMsg() {
    handler.sendEmptyMessage(1);
  }

  public void resetStartHandler() {
    // Message 0 clears both readiness bits, so a start waits for fresh prepared and surface
    // messages.
    handler.sendEmptyMessage(0);
  }

  public void pausePlayer() {
    player.pause();
  }

  /**
   * Hooks for subclasses; the base versions do nothing and report that no video was set up.
   */
  protected void handleVideoCompletion() {
  }

  protected boolean initPlayerAndIntermediateView() {
    return false;
  }

  protected void setFullScreen(boolean b) {
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only pauses when the player allows it; the player is released in onDetach, not here.
    if (player != null &&
            player.canPause()) {
      player.pause();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (controllerView != null) {
      // Controller messages are removed before the player is reset and released.
      controllerView.removeHandlerMessages();
    }
    if (player != null) {
      player.reset();
      player.release();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Sets the surface bit and gives the player this holder through message 2.
    handler.sendEmptyMessage(2);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  public VideoControllerView getControllerView() {
    return controllerView;
  }

  public VideoSurfaceView getVideoSurface() {
    return videoSurface;
  }

  public FrameLayout getVideoSurfaceContainer() {
    return videoSurfaceContainer;
  }

  public LinearLayout getIntermediateViewContainer() {
    // Looked up in the root view on every call rather than cached.
    return (LinearLayout) rootView.findViewById(
            Norratia.getResourceId("id", "intermediateViewContainer"));
  }
}
