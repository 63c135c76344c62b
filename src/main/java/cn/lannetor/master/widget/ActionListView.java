/*
 * Shows a JSON array as a tappable list inside a cancelable AlertDialog. A static show builds the
 * view, has the instance show attach a MyListAdapter over the array, then builds the dialog and
 * stores it in the dialog field. The adapter asks the caller's IActionList for each row view. On a
 * tap it hands that IActionList the stored dialog, the row's JSON, its index and the tapped cell.
 */
package cn.lannetor.master.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseActivity;

import com.drarador.base.OTJson;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_action_list)
public class ActionListView extends RelativeLayout{

	@ViewById ListView listView;
	@ViewById TextView titleText;

	public IActionList iActionList;
	
	/**
	 * Set by the static show methods only after the dialog is shown. onItemClick passes it to
	 * selectRow, so it is null when the view is used without those methods.
	 */
	public AlertDialog dialog;
	
	/**
	 * Builds through ActionListView_ so the layout is inflated and listView is bound before the
	 * instance show attaches the adapter.
	 */
	public static void show(int titleResId,OTJson jsonList,IActionList iActionList,BaseActivity context){
		ActionListView actionListView = ActionListView_.build(context);
		actionListView.show(jsonList, iActionList);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleResId);
		builder.setView(actionListView).setCancelable(true);
		AlertDialog dialog = builder.show();
		actionListView.dialog = dialog;
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public static void show(String title,OTJson jsonList,IActionList iActionList,BaseActivity context){
		ActionListView actionListView = ActionListView_.build(context);
		actionListView.show(jsonList, iActionList);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(actionListView).setCancelable(true);
		AlertDialog dialog = builder.show();
		actionListView.dialog = dialog;
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public interface IActionCell{
		void onRefreshCell(OTJson json,int index);
	}
	
	/**
	 * instantiateCell must return an object that is both a View and an IActionCell. getView casts
	 * it to View and casts recycled views back, and onItemClick casts the tapped view to
	 * IActionCell.
	 */
	public interface IActionList{
		IActionCell instantiateCell();
		void selectRow(AlertDialog dialog,OTJson json,int index,IActionCell iActionCell);
	}
	
	public ActionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionListView(Context context) {
		super(context);
	}
	
	public void show(OTJson jsonList,IActionList iActionList){
		this.iActionList = iActionList;
		MyListAdapter adapter = new MyListAdapter(jsonList);
		listView.setOnItemClickListener(adapter);
		listView.setAdapter(adapter);
		show();
	}
	
	/**
	 * Only hides the list view; the dialog holding it stays open.
	 */
	@Click(R.id.closeButton)
	void hide(){
		setVisibility(View.INVISIBLE);
	}
	
	void show(){
		setVisibility(View.VISIBLE);
	}
	
	class MyListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		
		OTJson listJson;

		public MyListAdapter(OTJson listJson){
			this.listJson = listJson;
		}

		@Override
		public int getCount() {
			return this.listJson.count();
		}

		@Override
		public Object getItem(int position) {
			return this.listJson.getJsonForIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IActionCell cell;
			// New rows come from instantiateCell. With no IActionList the cell stays null and no
			// row is refreshed.
			if(convertView == null){
				if(iActionList!=null){
					cell = iActionList.instantiateCell();
					convertView = (View) cell;
				}else{
					cell = null;
				}
			}else{
				cell = (IActionCell) convertView;
			}
			if(cell != null){
				cell.onRefreshCell((OTJson)getItem(position), position);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			OTJson json = (OTJson)getItem(position);
			if(iActionList!=null){
				iActionList.selectRow(dialog,json,position,(IActionCell)view);
			}
		}		
	}
	
	public TextView getTitleText(){
		return this.titleText;
	}
}
