package cn.lannetor.master.base;

import com.drarador.base.OTFragmentActivity;

/**
 * Host of the app's pages.
 */
public class BaseActivity extends OTFragmentActivity {
}
