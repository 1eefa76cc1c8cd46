package com.torderio.android.chat.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.android.chat.ClanListFragment;
import com.torderio.android.chat.PlayerListFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.Session;

/**
 * The chat screen's two pages, the clan list and the player list, as fragments of the given
 * (child) fragment manager, titled from the SDK's strings in the player's language.
 */
public class ChatPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final String[] titles;
    private FragmentTransaction transaction;

    public ChatPagerAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        DaoManager strings = DaoManager.getInstance(context);
        String language = Session.getInstance().getLanguage();
        titles = new String[]{strings.getStringByKey("clan", language), strings.getStringByKey("player", language)};
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = "chat_page_" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = position == 0 ? ClanListFragment.newInstance() : PlayerListFragment.newInstance();
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
