/*
 * Inflates a VideoView and attaches a MediaController for play, pause and seeking. Playback of the
 * URL from the arguments starts as soon as the view is built.
 */
package com.app.intelligent.snapsell.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.app.intelligent.snapsell.R;

/**
 * Plays the video at the "videoUrl" argument, with playback controls.
 */
public class VideoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video, container, false);
        VideoView videoView = (VideoView) v.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(getActivity()));
        // The URL is read with getSerializable and cast, so the caller must store it as a String
        // under videoUrl.
        videoView.setVideoURI(Uri.parse((String) getArguments().getSerializable("videoUrl")));
        videoView.start();
        return v;
    }
}
