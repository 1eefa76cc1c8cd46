package com.torderio.android.chat;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.Session;

/**
 * What the clan and player lists share: the search field of the list header, the API client, the
 * SDK's strings in the player's language, and the message shown over a list.
 */
public abstract class ChatBaseFragment extends Fragment {
    Context context;
    ApiClient chatApi;
    DaoManager stringResources;
    String languageCode;
    EditText searchInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        chatApi = ApiClient.getInstance();
        stringResources = DaoManager.getInstance(context);
        languageCode = Session.getInstance().getLanguage();
    }

    /** The list's header: the search field, whose search key runs the fragment's search. */
    View createHeaderView() {
        int padding = DisplayUtils.dpToPx(context, 8f);
        LinearLayout header = new LinearLayout(context);
        header.setPadding(padding, padding, padding, padding);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(stringResources.getStringByKey("search", languageCode));
        searchInput.setTextColor(Color.BLACK);
        header.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    void showListMessage(ListView listView, String message) {
        Toast.makeText(listView.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
