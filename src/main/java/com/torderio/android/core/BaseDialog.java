/*
 * Gives title-less, full-screen dialogs the SDK's shared objects and a header image. onCreate
 * fills the context, image database, session, language and request client before onCreateView
 * runs, so subclasses can use them inside createView. onCreateView then adds the header image to
 * the built view, and onStart makes the window transparent and sized to fill the screen.
 */
package com.torderio.android.core;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.Session;

/**
 * Base of the SDK's full-screen dialogs: the shared helpers, and a header image centred at the top
 * over the view that {@link #createView()} builds.
 */
public abstract class BaseDialog extends DialogFragment {
    public Context context;
    public DaoManager resourceManager;
    public String language;
    public Session session;
    public ApiClient apiClient;
    public ImageView headerImage;

    protected abstract View createView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each singleton below is got or inited with this activity as its context, so it must be
        // attached before onCreate.
        context = getActivity();
        resourceManager = DaoManager.getInstance(context);
        session = Session.getInstance().init(context);
        language = session.getLanguage();
        apiClient = ApiClient.getInstance().init(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content view, which
        // happens after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView must return a ViewGroup or the cast below throws; the centring and margin
        // rules take effect only in a RelativeLayout.
        View view = createView();
        // Added after the subclass's views, so it draws above them.
        headerImage = new ImageView(context);
        // 36 dp tall, as wide as its drawable, 8 dp below the top.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(context, 36.0F));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = DisplayUtils.dpToPx(context, 8.0F);
        ((ViewGroup) view).addView(headerImage, params);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window exists by onStart, so its background and size can be set here.
        Window window = getDialog().getWindow();
        // Replaces the default dialog background, so only the content's own drawing shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
