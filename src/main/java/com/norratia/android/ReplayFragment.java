/*
 * Plays one video from top-level JSON fields, with the page container hidden and the fullscreen
 * toggle disabled, and leaves the activity when playback completes.
 */
package com.norratia.android;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;

public class ReplayFragment extends PlayerFragment {

  @Override
  protected void handleVideoCompletion() {
    // Requires the host to be a ReplayActivity; the back action runs only if it has not been
    // pressed already, so completion does not trigger it a second time.
    ReplayActivity activity = (ReplayActivity) getActivity();
    if (!activity.getBackPressed()) {
      activity.onBackPressed();
    }
  }

  @Override
  protected boolean initPlayerAndIntermediateView() {
    LinearLayout intermediateViewContainer = (LinearLayout) rootView.findViewById(Norratia.getResourceId("id", "intermediateViewContainer"));
    currVideoIndex = -1;
    numVideosInPlaylist = 0;

    try {
      currVideoTitle = jsonData.getString("title");
      currVideoUrl = jsonData.getString("video_url");
      currVideoId = jsonData.getString("video_id");
    } catch (JSONException e) {
      e.printStackTrace();
      ErrorDialog ed = new ErrorDialog("No Video Available",
              "That video can't be loaded right now.");
      ed.show(getActivity().getSupportFragmentManager(), "");
      return false;
    }
    controllerView.setVideoTitle(currVideoTitle);
    controllerView.setIncludeTitle(false);
    controllerView.disableToggleFullscreen();
    intermediateViewContainer.setVisibility(View.GONE);
    return true;
  }
}
