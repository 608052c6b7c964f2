/*
 * Plays either a playlist, when the JSON arguments hold a "videos" array, or a single video
 * described by top-level fields, and shows a web page for the current video in the intermediate
 * view. initPlayerAndIntermediateView picks the starting entry from "start_pos", wires the
 * controller's previous and next buttons to prevVideo and nextVideo, and loads the page into the
 * web view. Moving between entries goes through loadCurrentVideo, which resets and prepares the
 * same player and reloads the page. setFullScreen switches between a surface that fills the layout
 * and one that shares space with the page container.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment {

  @Override
  protected void handleVideoCompletion() {
    // When a playlist entry ends the next one starts, and after the last entry nextVideo leaves
    // through the back action; a single video instead shows the controller.
    if (jsonData.has("videos")) {
      nextVideo();
    } else {
      controllerView.show(0);
    }
  }

  /**
   * Clears child views after a page load and intercepts links with a custom "kc-" scheme.
   */
  final class PlaylistWebViewClient extends WebViewClient {
    @Override
    public final void onPageFinished(WebView view, String url) {
      view.removeAllViews();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
      Matcher m = p.matcher(url);
      return m.find() && m.group(1).length() > 0;
    }
  };

  @Override
  protected boolean initPlayerAndIntermediateView() {
    try {
      if (jsonData.has("videos")) {
        // An index outside the array makes getJSONObject throw, which reaches the dialog below and
        // returns false.
        currVideoIndex = jsonData.getInt("start_pos");
        numVideosInPlaylist = jsonData.getJSONArray("videos").length();

        JSONObject jsonVideo = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex);
        currVideoTitle = jsonVideo.getString("title");
        currVideoUrl = jsonVideo.getString("video_url");
        currVideoId = jsonVideo.getString("video_id");

        final PlaylistFragment fragment = this;
        controllerView.setPrevNextListeners(
                new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                    fragment.prevVideo();
                  }
                },
                new View.OnClickListener() {
                  @Override
                  public final void onClick(View v) {
                    fragment.nextVideo();
                  }
                }
        );
      } else {
        // With index -1 and a count of 0, nextVideo goes back and prevVideo does nothing for a
        // single video.
        currVideoIndex = -1;
        numVideosInPlaylist = 0;

        currVideoTitle = jsonData.getString("title");
        currVideoUrl = jsonData.getString("video_url");
        currVideoId = jsonData.getString("video_id");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      ErrorDialog ed = new ErrorDialog("No Video Available",
              "That video can't be loaded right now.");
      ed.show(getActivity().getSupportFragmentManager(), "");
      return false;
    }

    if (jsonData.has("videos")) {
      // E.g. index 1 of 5 entries gives the title "Title - 2/5".
      controllerView.setVideoTitle(currVideoTitle +
              " - " + (currVideoIndex + 1) + "/" + numVideosInPlaylist);
    } else {
      controllerView.setVideoTitle(currVideoTitle);
    }
    controllerView.setIncludeTitle(false);
    player.setAutoStart(false);

    intermediateView = (ClickCorrectWebView) rootView.findViewById(Norratia.getResourceId("id", "intermediateView"));
    intermediateView.setWebViewClient(new PlaylistWebViewClient());
    intermediateView.getSettings().setJavaScriptEnabled(true);
    ViewLayoutHelper.loadVideoPage(intermediateView, 0, 1, currVideoId);
    intermediateView.setVisibility(View.VISIBLE);

    return true;
  }

  /**
   * Synchronized with prevVideo so concurrent calls change the index one at a time; e.g. with 5
   * entries, index 4 leaves through onBackPressed instead of advancing.
   */
  public synchronized void nextVideo() {
    if (currVideoIndex < numVideosInPlaylist - 1) {
      currVideoIndex++;
      loadCurrentVideo();
    } else {
      getActivity().onBackPressed();
    }
  }

  public synchronized void prevVideo() {
    // Stops at the first entry and does not wrap to the end.
    if (currVideoIndex > 0) {
      currVideoIndex--;
      loadCurrentVideo();
    }
  }

  /**
   * A JSON or player failure shows the error dialog. After a JSON failure the previous video is
   * left as it is.
   */
  private void loadCurrentVideo() {
    try {
      currVideoTitle = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("title");
      currVideoUrl = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_url");
      currVideoId = jsonData.getJSONArray("videos").getJSONObject(currVideoIndex).getString("video_id");
      Norratia.debugLog("  playing video...");
      Norratia.debugLog("    index: " + currVideoIndex);
      Norratia.debugLog("    title: " + currVideoTitle);
      Norratia.debugLog("    url: " + currVideoUrl);
      Norratia.debugLog("    id: " + currVideoId);
    } catch (JSONException e) {
      e.printStackTrace();
      new ErrorDialog("No Video Available", "That video can't be loaded right now.")
              .show(getActivity().getSupportFragmentManager(), "");
      return;
    }

    try {
      // Pending controller messages are cleared before the player is reset for the new source.
      controllerView.removeHandlerMessages();
      player.reset();
      player.setDataSource(currVideoUrl);
      player.prepare();
    } catch (Exception e) {
      e.printStackTrace();
      new ErrorDialog("Media Player Error", "The video data could not be read.")
              .show(getActivity().getSupportFragmentManager(), "");
    }

    // The title and page update even if the player failed, so they always follow currVideoIndex.
    controllerView.setVideoTitle(currVideoTitle +
            " - " + (currVideoIndex + 1) + "/" + numVideosInPlaylist);
    ViewLayoutHelper.loadVideoPage(intermediateView, 0, 1, currVideoId);

  }

  @Override
  public void onStart() {
    super.onStart();
    Norratia.debugLog("PlaylistFragment.onStart()");
  }

  @Override
  public void onResume() {
    super.onResume();
    Norratia.debugLog("PlaylistFragment.onResume()");
  }

  @Override
  protected void setFullScreen(boolean b) {
    // The FILL_PARENT width is overwritten by MATCH_PARENT in both branches.
    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
    LinearLayout intermediateViewContainer = getIntermediateViewContainer();
    if (b) {
      intermediateViewContainer.setVisibility(View.GONE);
      getControllerView().setIncludeTitle(true);

      lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      lparams.height = LinearLayout.LayoutParams.MATCH_PARENT;
    } else {
      intermediateViewContainer.setVisibility(View.VISIBLE);
      getControllerView().setIncludeTitle(false);

      lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      lparams.height = 0;
      // Height 0 with weight 3 makes the surface take a weighted share of the parent's height next
      // to its siblings, instead of filling it.
      lparams.weight = 3.0f;
    }
    getVideoSurfaceContainer().setLayoutParams(lparams);
  }
}
