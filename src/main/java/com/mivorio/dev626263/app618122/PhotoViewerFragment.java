package com.mivorio.dev626263.app618122;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the photo viewer: the full photo from the assets, with its title and caption over
 * it. A long press on the photo opens the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String PATH = "path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captionsVisible";

    private View captions;

    /**
     * @param path - the photo's asset path
     * @param helper - the viewer's thumbnail cache; the full photo goes through Glide's own cache
     */
    public static PhotoViewerFragment newInstance(String path, String title, String caption,
            boolean captionsVisible, ContentHelper helper) {
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
        captions = view.findViewById(R.id.caption_panel);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        registerForContextMenu(image);
        Glide.with(this).load("file:///android_asset/" + args.getString(PATH)).into(image);
        setCaptionsVisible(args.getBoolean(CAPTIONS_VISIBLE), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captions = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is set.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        if (captions == null) {
            return;
        }
        final View panel = captions;
        panel.animate().cancel();
        if (!animate) {
            panel.setAlpha(1f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (visible) {
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
            panel.animate().alpha(1f);
        } else {
            panel.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.GONE);
                }
            });
        }
    }
}
