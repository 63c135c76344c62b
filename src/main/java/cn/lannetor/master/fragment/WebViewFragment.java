/*
 * Opens a URL in a WebView inside the fragment stack. The static show methods put url, title and
 * an optional delegate into a map and push the fragment with a code; CodeHideTitle hides the title
 * bar. In initialize, JavaScript is enabled and the page is loaded; the page title replaces the
 * bar title when it loads. Back, from either the bar button or the system key, first walks the
 * page history. onDetach stops loading and restores the soft-input mode.
 */
package cn.lannetor.master.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.base.BaseFragment;

import com.drarador.base.OTFragment;
import com.drarador.utils.OTLog;

import java.util.HashMap;

/**
 * web view fragment
 */
public class WebViewFragment extends BaseFragment
{
    /**
     * Code passed to show that makes initialize hide the title bar.
     */
    public static final int CodeHideTitle = 100;
    // ui
    private WebView webView;
    /**
     * Optional hook that decides URL loading; it is read from the arguments just before the page
     * loads.
     */
    private IWebView delegate;

    public interface IWebView
    {
        public boolean shouldOverrideUrl(WebViewFragment fragment, WebView view, String url);
    }

    public static void show(BaseActivity context, String url) {
        show(context, url, null, "", 0);
    }

    public static void showWithoutTitle(BaseActivity context, String url) {
        show(context, url, null, "", CodeHideTitle);
    }


    public static void show(BaseActivity context, String url, String title) {
        show(context, url, null, title, 0);
    }


    /**
     * Every overload ends here; the code travels with the push and comes back as mCode in
     * initialize.
     */
    public static void show(BaseActivity context,  String url, IWebView delegate, String title, int code) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("delegate", delegate);
        args.put("title", title);
        args.put("url", url);
        context.presentFragmentToPushStack(WebViewFragment.class, args, code);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void initialize(ViewGroup mainView) {

        webView = (WebView) mainView.findViewById(R.id.webView);
        // Without arguments the fragment stays blank. The web view is not set up.
        if (mDataIn == null)
            return;

        if (mCode == CodeHideTitle)
            mainView.findViewById(R.id.common_title).setVisibility(View.GONE);

        // The bar's back button goes back in the page history if it can, and closes the fragment
        // only when there is none.
        setBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoBack()) {
                    webView.goBack();
                } else {
                    WebViewFragment.this.popTopFragment();
                }
            }
        }, R.drawable.nav_bar_button_back, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft, R.string.global_button_back);
        // Resize mode lets page inputs stay visible above the keyboard; onDetach sets it back to
        // pan.
        getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no delegate, false lets the WebView load the URL itself.
                if (delegate != null) {
                    return delegate.shouldOverrideUrl(WebViewFragment.this, view, url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A non-empty page title replaces the title given by show.
                if(webView.getTitle() != null && webView.getTitle().length() > 0) {
                    WebViewFragment.this.setTitle(webView.getTitle());
                }
            }
        });


        if (mDataIn != null && mDataIn instanceof HashMap) {
            HashMap<String, Object> args = (HashMap<String, Object>) mDataIn;
            if (args != null && args.containsKey("url")) {
                String url = (String) args.get("url");
                OTLog.i(this, url);

                // The delegate is set before loadUrl, so it is in place for the first navigation.
                delegate = (IWebView) args.get("delegate");

                if (url != null && url.length() >= 0) {
                    webView.loadUrl(url);
                }
            }

            // String.valueOf turns a null title into "null", which is non-empty and would be
            // shown.
            if (args.containsKey("title")) {
                String title = String.valueOf(args.get("title"));
                if (title != null && title.length() > 0) {
                    this.setTitle(title);
                }
            }
        }
    }

    /**
     * Arguments are not saved, so a restored fragment has no mDataIn and stays blank.
     */
    @Override
    protected boolean needSaveMDataIn() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false after stepping back in the page history, and true when the history is
        // empty.
        if(webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDetach(){

        // Stops loading and moves the WebView off the current page, then hides the keyboard and
        // restores pan mode before detaching.
        webView.stopLoading();
        webView.loadUrl("file:///android_asset/nonexistent.html");
        this.hideKeyboardForCurrentFocus();
        getContext().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDetach();
    }
}
