/*
 * Shows one homework item: a header with its details, a pull-to-refresh list of replies under it,
 * and an input box for commenting or replying. afterViews reads homework_id from the incoming
 * OTJson, sets up the bar buttons, builds the list and registers for "HomeworkDetailData" request
 * results. It then waits briefly before wiring the input box and calling reload. reload starts two
 * fetches: the detail, whose result comes back through requestSuccessForTask or
 * requestFailedForTask, and the reply list through viewManager. replyId is the state shared by
 * showReplyTo, onKeyBoardShow and onCommit.
 */
package cn.lannetor.master.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.common.BizErrorCode;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.datamodel.HomeworkDetailData;
import cn.lannetor.master.homework.HomeworkDetailHeadView;
import cn.lannetor.master.homework.HomeworkDetailHeadView_;
import cn.lannetor.master.notice.NoticeDetailItemView;
import cn.lannetor.master.notice.NoticeDetailItemView_;
import cn.lannetor.master.widget.AttachmentListView;
import cn.tormero.android.portable.reply.InputBox;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.drarador.base.OTError;
import com.drarador.base.OTFragment;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.HttpMethod;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ListViewItemDataWrapperBase;
import com.drarador.objectlist.ListViewItemViewHolderBase;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.PullToRefreshListViewContainer;
import com.drarador.request.AfterRequestHandler;
import com.drarador.request.PrepareRequestHandler;
import com.drarador.request.SimpleRequestHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class HomeworkDetailFragment extends BaseFragment implements InputBox.InputBoxHandler,
		NoticeDetailItemView.INoticeReply, AttachmentListView.IImagePreview {
	@ViewById
	InputBox inputBox;
	/**
	 * Built in afterViews and added as a non-selectable list header; refreshUI redraws it.
	 */
	HomeworkDetailHeadView headView;
	/**
	 * Holds the fragment's input at first; refreshUI replaces it with the fetched detail.
	 */
	OTJson passedJson;
	int homeworkId;
	@ViewById(R.id.bar_right)
	RelativeLayout rightButton;
	/**
	 * Comment id that the next commit replies to, where 0 means a plain comment; showReplyTo sets
	 * it and onKeyBoardShow resets it.
	 */
	private int replyId;

	private PullToRefreshListViewContainer container;
	private AdaptableViewManager viewManager;
	private Controller controller;

	@AfterViews
	void afterViews() {
		// The input must be an OTJson carrying homework_id; homeworkId keys every request and
		// filter below.
		passedJson = (OTJson) mDataIn;
		homeworkId = passedJson.getIntForKey("homework_id");
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// If the box holds unsent text, leaving needs confirmation; confirming hides the
				// keyboard before popping.
				if (inputBox.getEditViewContent() != null
						&& inputBox.getEditViewContent().length() > 0) {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.global_send_quit_alert)
							.setPositiveButton(R.string.global_confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											hideKeyboardForCurrentFocus();
											popTopFragment();
										}
									}).setNegativeButton(R.string.global_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
				} else {
					popTopFragment();
				}
			}
		}, R.drawable.nav_bar_button_back,
				OTFragment.NavigationBarButtonType.NavigationBarButtonTypeLeft,
				R.string.global_button_back);
		setTitle(R.string.home_homework_title);
		setBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDelete();
			}
		}, 0, OTFragment.NavigationBarButtonType.NavigationBarButtonTypeRight,
				R.string.homework_detail_delete_title);
		// The delete button's bar container is made visible explicitly.
		rightButton.setVisibility(View.VISIBLE);
		controller = new Controller();
		container = new PullToRefreshListViewContainer(getApplicationContext());
		headView = HomeworkDetailHeadView_.build(getContext());
		// Passing false as isSelectable keeps the header out of the list's item taps, but row
		// numbers still count it.
		container.getListView().addHeaderView(headView, null, false);
		container.getListView().setBackgroundResource(
				R.color.global_color_background_page);
		container.setBackgroundResource(R.color.global_color_background_window);
		container.getListView().setOnItemClickListener(controller);
		container.setNoFootView();
		// Binds the list to the "HomeworkReplyData" category for this homework id, using
		// controller to build items and prepare requests.
		viewManager = new AdaptableViewManager(container,
				"HomeworkReplyData",
				passedJson.getIntForKey("homework_id"), controller);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout relativeLayout = (RelativeLayout) viewGroup
				.findViewById(R.id.listContainer);
		relativeLayout.addView(container, layoutParams);
		container.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}
		});
		// Only detail tasks reach the callbacks; they filter again by category and id.
		OTRequestManager.getInstance().registerRequestObserver(this,
				"HomeworkDetailData");
		// Handler setup and the first load are deferred 200 ms, after the first layout pass, unless
		// the page has gone by then.
		KHelper.performDelay(200, new Runnable() {

			@Override
			public void run() {
				if (inputBox == null) {
					return;
				}
				delayInit();
			}

		});

	}

	/**
	 * The handler is set before reload so input box events reach this fragment; the action button
	 * stays disabled.
	 */
	void delayInit() {
		inputBox.setInputBoxHandler(this);
		inputBox.disableActionButton();
		reload();
	}

	void reload() {
		HomeworkDetailData.reload(homeworkId);
		viewManager.requestLatestData();
	}

	@Override
	public void onDestroyView() {
		// Observers are cleared before super.onDestroyView so late list results do not reach a
		// destroyed fragment; the input box is hidden while its view is still bound.
		viewManager.clearObserver();
		inputBox.hide();
		super.onDestroyView();
	}

	/**
	 * The getContext check stops a dialog from being built once the fragment has no context.
	 */
	private void onDelete() {
		if (getContext() != null) {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.homework_detail_delete_title)
					.setMessage(
							getApplicationContext()
									.getResources()
									.getString(R.string.homework_detail_delete))
					.setPositiveButton(R.string.global_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									doDelete();
								}
							})
					.setNegativeButton(R.string.global_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void doDelete() {
		new SimpleRequestHelper(new PrepareRequestHandler() {
			@Override
			public void prepareRequest(OTDataRequest request) {
				request.url = "/classroom/homework/remove/";
				request.httpMethod = HttpMethod.Post;
				request.requestParams.put("homework_id",
						String.valueOf(homeworkId));
			}
		}, new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean succeed, OTJson retRawData) {
				// Pops whether or not the request succeeded, handing back a packet built with 600,
				// the same number onBack checks for.
				popTopFragment(OTFragmentActivity.CommunicationPacket.createProtocol(null, null,
						0, null, 600, true));
			}
		}).query();
	}

	/**
	 * Renders whatever HomeworkDetailData holds for homeworkId, including on error paths, and
	 * keeps it as passedJson.
	 */
	void refreshUI() {
		OTJson detail = HomeworkDetailData.getHomeworkDetail(homeworkId);
		headView.refreshUI(detail, this);
		passedJson = detail;
	}

	/**
	 * One object acts as the list's item factory, its row click listener and the preparer of its
	 * data requests.
	 */
	private class Controller implements
			ObjectListViewController<OTJson>,
			AdapterView.OnItemClickListener,
			AdaptableViewManager.PrepareListRequestHandler {

		@Override
		public ListViewItemViewHolderBase<?> createItemHolder() {
			return new InnerItemHolder();
		}

		@Override
		public ListViewItemDataWrapperBase<OTJson> createItemWrapper(int position,
				OTJson data) {
			return new InnerDataWrapper(position, data);
		}

		@Override
		public void onRequestData(ListDataProvider.RequestType requestType) {

		}

		@Override
		public void onRequestDataSucceed() {

		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int row,
				long id) {
			// Subtract the header count: with one header, row 1 is list item 0, and a tap on
			// the header gives -1 and is ignored.
			int position = row
					- container.getListView().getHeaderViewsCount();
			if (position >= 0)// 排除头部视图
			{
				InnerDataWrapper wrapper = (InnerDataWrapper) viewManager
						.getItem(position);
				// A tap on a reply targets that reply: its comment_id becomes replyId and its
				// author's name goes into the hint.
				if (wrapper != null) {
					OTJson data = wrapper.getRawData();
					showReplyTo(data.getIntForKey("comment_id"), data
							.getJsonForKey("user").getStringForKey("name"));
				}
			}
		}

		@Override
		public void prepareDataTask(ListDataProvider.RequestType requestType,
				OTDataTask dataTask) {
			// Adds homework_id to every list request, so each page of replies belongs to this
			// homework.
			dataTask.args.put("homework_id", String.valueOf(homeworkId));
		}

		private class InnerItemHolder extends
				ListViewItemViewHolderBase<InnerDataWrapper> {
			NoticeDetailItemView itemView;

			@Override
			public View createView(LayoutInflater layoutInflater,
					InnerDataWrapper innerDataWrapper) {
				// Each row is a NoticeDetailItemView that calls back into this fragment for
				// replies and image previews.
				itemView = NoticeDetailItemView_.build(getContext());
				return itemView;
			}

			@Override
			public void showHoldingItemWrapper() {
				// Called each time a recycled row takes new data; a null raw object leaves the
				// row's previous content.
				OTJson dataJson = mHoldingItemWrapper.getRawData();
				if (dataJson != null) {
					itemView.setUp(dataJson, HomeworkDetailFragment.this);
				}
			}
		}

		private class InnerDataWrapper extends ListViewItemDataWrapperBase<OTJson> {

			private InnerDataWrapper(int position, OTJson data) {
				super(position, data);
			}

			@Override
			public void preProcess() {

			}
		}

	}

	@Override
	public void onImageClicked(AttachmentListView.ImageHolder holder) {
		ImagePreviewFragment.previewPics(getContext(), holder.getList(),
				holder.getIndex());
	}

	@Override
	public void onBack(OTFragmentActivity.CommunicationPacket packet) {
		// Only a packet whose code is 600 triggers a reload; null or other codes are ignored.
		if (packet != null && packet.code == 600){
			reload();
		}

	}

	@Override
	public void requestSuccessForTask(OTDataTask task) {
		// Tasks for other categories or other homework ids are ignored.
		if (task.dataCategory.equals("HomeworkDetailData")
				&& task.dataId == homeworkId)
			refreshUI();
	}

	@Override
	public void requestFailedForTask(OTDataTask task,
			Throwable detailedException) {
		if (task.dataCategory.equals("HomeworkDetailData")
				&& task.dataId == homeworkId) {

			// The failure is assumed to be an OTError; any other Throwable would fail this cast.
			OTError error = (OTError) detailedException;

			// A missing homework hides the list, header and input and shows a notice; other errors
			// fall back to refreshUI.
			if (error.getCode() == BizErrorCode.ErrorCodeHomeworkNotExist) {
				container.setVisibility(View.INVISIBLE);
				headView.setVisibility(View.INVISIBLE);
				inputBox.setVisibility(View.INVISIBLE);
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.global_info_not_exist)
						.setPositiveButton(R.string.global_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).show();
			} else {
				refreshUI();
			}
		}
	}

	@Override
	public void showReplyTo(int commentId, String name) {
		replyId = commentId;
		inputBox.setHint(getString(R.string.global_comment_hint_format, name));
		inputBox.showInput();
	}

	@Override
	public void onTextChange(String value) {

	}

	/**
	 * Touching the text field resets the target to 0, a plain comment; showReplyTo's showInput
	 * does not call this, so the replyId it sets stays.
	 */
	@Override
	public void onKeyBoardShow() {
		replyId = 0;
		inputBox.setHint("");
	}

	@Override
	public void onCommit(final String value) {
		// Empty text sends nothing; otherwise posts the comment with reply_to set to replyId, so 0
		// means a plain comment.
		if (value.length() > 0) {
			showProgress(R.string.global_send_progress);
			new SimpleRequestHelper(new PrepareRequestHandler() {
				@Override
				public void prepareRequest(OTDataRequest request) {
					request.url = "/classroom/homework/comment/add/";
					request.httpMethod = HttpMethod.Post;
					request.requestParams.put("homework_id",
							String.valueOf(homeworkId));
					request.requestParams.put("reply_to",
							String.valueOf(replyId));
					request.requestParams.put("word", value);
					request.task.dataRequestType = 3;
				}
			}, new AfterRequestHandler() {
				@Override
				public void afterRequest(Boolean succeed, OTJson retRawData) {
					// On success the box is cleared and hidden and reload brings in the new
					// comment; the progress dialog closes either way.
					if (succeed) {
						showToast(R.string.global_send_succeed);
						inputBox.clear();
						inputBox.hide();
						reload();
					} else {
						showToast(R.string.global_send_failed);
					}
					dismissProgress();
				}
			}).query();
		}
	}

	@Override
	public void onAction(int id) {

	}

	@Override
	protected int getLayoutId() {
		// The layout must hold the inputBox, bar_right and listContainer ids used above.
		return R.layout.fragment_homewrok_detail;
	}
}
