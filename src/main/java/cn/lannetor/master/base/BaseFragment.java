package cn.lannetor.master.base;

import com.drarador.base.OTFragment;

/**
 * Base of the app's pages; they are hosted by a BaseActivity.
 */
public abstract class BaseFragment extends OTFragment {

    @Override
    public BaseActivity getContext() {
        return (BaseActivity) super.getContext();
    }
}
