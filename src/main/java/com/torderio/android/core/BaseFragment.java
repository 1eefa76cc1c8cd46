package com.torderio.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.util.Session;

/**
 * The base of the SDK's full-screen chat screens shown in TordeRioActivity: the context, the
 * player's language and session, the request client (which also tracks screens and events), the
 * SDK's image database, and the header image and topic image views. Subclasses build their views
 * in code in {@link #buildView()}.
 */
public abstract class BaseFragment extends DialogFragment {
    public Context context;
    public String language;
    public ApiClient tracker;
    public Session userSession;
    public DaoManager assetContext;
    public ImageView headerImage;
    public NetworkImageView imageLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        userSession = Session.getInstance().init(activity);
        language = userSession.getLanguage();
        tracker = ApiClient.getInstance().init(activity);
        assetContext = DaoManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        headerImage = new ImageView(context);
        imageLoader = new NetworkImageView(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildView();
    }

    protected abstract View buildView();
}
