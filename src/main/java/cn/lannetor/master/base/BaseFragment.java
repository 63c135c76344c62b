/*
 * Adds keyboard helpers and a typed getContext to the app's pages.
 */
package cn.lannetor.master.base;

import android.view.View;

import cn.lannetor.master.common.KHelper;
import cn.tormero.android.portable.util.KViewUtils;

import com.drarador.base.OTFragment;

/**
 * Base of the app's pages; they are hosted by a BaseActivity.
 */
public abstract class BaseFragment extends OTFragment {

    @Override
    public BaseActivity getContext() {
        // The cast fails with ClassCastException if a page is hosted by an activity that is not a
        // BaseActivity.
        return (BaseActivity) super.getContext();
    }

    public void hideKeyboardForCurrentFocus() {
        KHelper.hideKeyboardForCurrentFocus(getActivity());
    }

    public void showKeyboardAtView(View view) {
        // Focus comes first so that the input method opens for this view.
        view.requestFocus();
        KViewUtils.showInputMethod(view.getContext(), view);
    }
}
