/*
 * Shows a pull-to-refresh list of entries and, on a tap, opens each entry the way its
 * "access_type" code says: launch an installed app or send the user to install it, open a URL in
 * the system browser, show it in the in-app web page, or push a screen named by class. initialize
 * builds the list container and an AdaptableViewManager, which loads the rows and feeds them back
 * through the inner Controller. The Controller makes the row holders and wrappers and receives
 * item clicks. A click reads the row's OTJson, maps it with getAppsType, dispatches to at most one
 * start method and then reports the entry's "id" to a statistics URL.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.base.MasterApplication;
import cn.lannetor.master.datamodel.ConfigData;
import cn.tormero.android.portable.biz.DataIDType;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import java.util.HashMap;

public class BaokuFragment extends BaseFragment {

	private Controller controller;
	private PullToRefreshListViewContainer container;
	/**
	 * Loads the list under the key "BaokuData" and owns the row data that onItemClick reads by
	 * index.
	 */
	private AdaptableViewManager viewManager;
	
	@Override
	protected void initialize(ViewGroup viewGroup) {
		setTitle(R.string.baoku_title);
		enableDefaultBackStackButton();
		
		controller = new Controller();
		container = new PullToRefreshListViewContainer(getContext());
		container.getListView().setOnItemClickListener(controller);
		container.getListView().setBackgroundResource(R.color.global_color_background_page);
		container.setBackgroundResource(R.color.global_color_background_window);
		// The manager is given the container, a cache key, a data id and the controller that makes
		// a holder and a wrapper for each row.
		viewManager = new AdaptableViewManager(container, "BaokuData", DataIDType.ClassBaokuList.getValue(), controller);
		
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Placing the list below the title view keeps the title bar visible above it.
		lyp.addRule(RelativeLayout.BELOW, R.id.common_title);
		viewGroup.addView(container, lyp);
		
		container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh asks the manager for the latest data rather than the cached
				// copy.
				viewManager.requestLatestData();
			}
		});
		
		viewManager.requestCacheOrLatestData();
	}

	@Override
	public void onDestroy() {
		viewManager.clearObserver();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_templte_with_nav;
	}
	
	/**
	 * Acts both as the list controller and as the row click listener; the two request callbacks
	 * are left empty, so loading is driven by the view manager alone.
	 */
	class Controller implements ObjectListViewController<OTJson>, AdapterView.OnItemClickListener {

		@Override
		public ListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position, OTJson data) {
			return new InnerDataWrapper(position, data);
		}

		@Override
		public void onRequestData(ListDataProvider.RequestType mRequestType) {
			
		}

		@Override
		public void onRequestDataSucceed() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracts one because the list view counts one row ahead of the data; this assumes
			// exactly one header view. Taps on that row or on the footers past the data do nothing.
			if (position < 1 || position > viewManager.getCount()) {
				return;
			}
			OTJson json = ((InnerDataWrapper) viewManager.getItem(position - 1)).getRawData();
			// The checks below are independent ifs; NONE, which also covers any unmapped code,
			// matches none of them, yet the tap is still posted to the stats URL.
			AppsType type = getAppsType(json);
			
			if (type == AppsType.NATIVE_APP) {
				startNativeApp(json);
			}
			
			if (type == AppsType.BROWSER) {
				startBrowser(getAccessInfo(json));
			}
			
			// Both web kinds go through startTrustUrl, which opens the in-app web page with the
			// entry's name as title.
			if (type == AppsType.TRUSTED_URL || type == AppsType.URL) {
				startTrustUrl(getAccessInfo(json), type, getName(json));
			}
			
			if (type == AppsType.INNER_MODULE) {
				startFragment(getAccessInfo(json));
			}
			
			postStat(getID(json));
		}

		private class InnerItemHolder extends ListViewItemViewHolderBase<InnerDataWrapper> {

			ImageView      mImageLogo;
			TextView       mAppTitle;
			TextView       mAppDesc;
			
			@Override
			public View createView(LayoutInflater inflater, InnerDataWrapper wrapper) {
				// Inflated without a parent; the holder keeps the three child views so a rebind
				// only sets their content.
				ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.view_app_download_item, null);
				mImageLogo = (ImageView) viewGroup.findViewById(R.id.app_logo);
				mAppTitle  = (TextView ) viewGroup.findViewById(R.id.app_title);
				mAppDesc   = (TextView ) viewGroup.findViewById(R.id.app_desc);
				return viewGroup;
			}

			@Override
			public void showHoldingItemWrapper() {
				
				// The placeholder icon shows while loading, on failure and when "logo_url" is
				// empty; RGB_565 uses 2 bytes per pixel instead of 4.
				DisplayImageOptions option = new DisplayImageOptions.Builder()
						.cacheOnDisc(true)
						.considerExifParams(true)
						.showImageForEmptyUri(R.drawable.global_icon_place_holder)
						.showImageOnFail(R.drawable.global_icon_place_holder)
						.showImageOnLoading(R.drawable.global_icon_place_holder)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				// mHoldingItemWrapper is the wrapper currently bound to this holder, so the row
				// shows that entry's name, intro and logo.
				OTJson data = mHoldingItemWrapper.getRawData();

				mAppTitle.setText(data.getStringForKey("name"));
				mAppDesc.setText(data.getStringForKey("intro"));
				ImageLoader.getInstance().displayImage(data.getStringForKey("logo_url"), mImageLogo, option);
			}
		}
		
		/**
		 * Carries only the row position and the raw OTJson; preProcess does nothing.
		 */
		private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

			public InnerDataWrapper(int position, OTJson data) {
				super(position, data);
			}

			@Override
			public void preProcess() {
			}
		}
	}
		
	/**
	 * The trailing numbers are the "access_type" codes mapped in getAppsType; BROWSER is
	 * 10, not 5.
	 */
	public enum AppsType {
		NONE,         // 0
		NATIVE_APP,   // 1
		URL,          // 2
		TRUSTED_URL,  // 3
		INNER_MODULE, // 4
		BROWSER,      // 10
	}

	/**
	 * Maps the numeric "access_type" to an AppsType: codes 0 to 4 map in order and 10 maps to
	 * BROWSER, so for example 5 falls to the default and gives NONE.
	 */
	public AppsType getAppsType(OTJson json) {
		int accessType = json.getIntForKey("access_type");
		AppsType type = AppsType.NONE;
		switch (accessType) {
		case 0:
			type = AppsType.NONE;
			break;
		case 1:
			type = AppsType.NATIVE_APP;
			break;
		case 2:
			type = AppsType.URL;
			break;
		case 3:
			type = AppsType.TRUSTED_URL;
			break;
		case 4:
			type = AppsType.INNER_MODULE;
			break;
		case 10:
			type = AppsType.BROWSER;
			break;
		default:
			type = AppsType.NONE;
		}
		return type;
	}

	public String getAccessInfo(OTJson json) {
		return json.getStringForKey("access_info");
	}

	public String getName(OTJson json) {
		return json.getStringForKey("name");
	}
	
	/**
	 * This "id" is the value postStat sends as "appid".
	 */
	public String getID(OTJson json) {
		return json.getStringForKey("id");
	}
	
	/**
	 * "access_info" is used as a package name. If the package has a launch intent it is started;
	 * otherwise, when "app_url" is non-empty, a dialog showing "install_msg" offers to open that
	 * URL, and when it is empty the store details page for the package is opened.
	 */
	private void startNativeApp(OTJson json) {
		String accessInfo = json.getStringForKey("access_info");
	    final String appUrl = json.getStringForKey("app_url");
	    String installMsg = json.getStringForKey("install_msg");
	    
		PackageManager pm = MasterApplication.INSTANCE.getPackageManager();
		Intent intent = null;
		try {
			// An exception is printed and leaves intent null, which sends control to the install
			// path below.
			intent = pm.getLaunchIntentForPackage(accessInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		if (intent != null) {
			// getContext can be null once the fragment is detached; then nothing is started.
			if (getContext() != null) {
				getContext().startActivity(intent);
			}
		} else {
			if (appUrl.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(installMsg)
				.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse(appUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						getContext().startActivity(intent);
					}
				}).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				Uri uri = Uri.parse("market://details?id=" + accessInfo);
				Intent jumptoMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					if (getContext() != null) {
						getContext().startActivity(jumptoMarket);
					}
				} catch (Exception e) {
					showToast(getString(R.string.app_market_no_found));
				}
			}
		}
	}
	
	private void startBrowser(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		try {
			if (getContext() != null) {
				getContext().startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			// No app handles the URI (for example an empty "access_info"); the tap is still reported.
		}
	}
	
	private void startTrustUrl(String uri, AppsType type, String name) {
		HashMap<String, String> args = new HashMap<String, String>();
		if (type == AppsType.TRUSTED_URL) {
			args.put("type", String.valueOf(1));
		} else {
			if (type == AppsType.URL) {
				args.put("type", String.valueOf(0));
			}
		}
		args.put("title", name);
		args.put("url", uri);
		// The web page gets the raw URL and the entry name as its title.
		WebViewFragment.show(getContext(), uri, name);
	}

	/**
	 * "access_info" must be a fully qualified class name. Only a class whose direct superclass is
	 * BaseFragment is pushed, and generated swaps in its "_" subclass when one exists. An unknown
	 * name is printed and ignored.
	 */
	private void startFragment(String fragmentName) {
		try {
			Class fragment = Class.forName(fragmentName);
			if (fragment.getSuperclass() == BaseFragment.class) {
				getContext().pushFragmentToPushStack(generated(fragment), null, true);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** An annotated screen only works as its generated X_ subclass; a plain one as itself. */
	private static Class<?> generated(Class<?> page) {
		try {
			return Class.forName(page.getName() + "_");
		} catch (ClassNotFoundException e) {
			return page;
		}
	}
	
	/**
	 * Sends nothing when ConfigData has no stats URL; otherwise it sends the tapped entry's id as
	 * "appid", and the result handler ignores the outcome.
	 */
	private void postStat(String id) {
		final String url = ConfigData.getAppStatUrl();
		
		if (url != null && url.length() > 0) {
			new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url = url;
					request.requestParams.put("appid", id);
				}
			}, new AfterRequestHandler() {
				@Override
				public void afterRequest(Boolean succeed, OTJson retRawData) {
				}
			}).query();
		}
	}
}
