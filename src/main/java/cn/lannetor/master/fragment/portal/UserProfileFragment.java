/*
 * Shows a read-only profile built from a JSON object handed in as mDataIn. afterViews uses the
 * name as the title, then builds one ProfileItemView per field. Avatar, account and mobile go into
 * accountContainer; name, gender and birthday go into personalContainer. Every row hides its
 * arrow, and only the last row of the account group hides its bottom line.
 */
package cn.lannetor.master.fragment.portal;

import android.view.View;
import android.widget.LinearLayout;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.portal.ProfileItemView;
import cn.lannetor.master.portal.ProfileItemView_;

import com.drarador.base.OTJson;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class UserProfileFragment extends BaseFragment {
    OTJson userDetail;
    @ViewById
    LinearLayout accountContainer, personalContainer;

    @AfterViews
    void afterViews() {
        // mDataIn must hold an OTJson here, since any other type fails the cast.
        userDetail = (OTJson) mDataIn;
        setTitle(userDetail.getStringForKey("name"));
        enableDefaultBackStackButton();

        ProfileItemView itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.VISIBLE);
        itemView.setArrowVisibility(View.GONE);
        // The avatar row passes the logo URL as the first argument and no value text; the other
        // rows pass null first and the value third.
        itemView.setUp(userDetail.getStringForKey("logo_url"), getString(R.string.profile_avatar), null);
        accountContainer.addView(itemView);

        itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.VISIBLE);
        itemView.setArrowVisibility(View.GONE);
        itemView.setUp(null, getString(R.string.profile_account), userDetail.getStringForKey("account"));
        accountContainer.addView(itemView);

        itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.GONE);
        itemView.setArrowVisibility(View.GONE);
        itemView.setUp(null, getString(R.string.profile_mobile), userDetail.getStringForKey("telnum"));
        accountContainer.addView(itemView);

        itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.VISIBLE);
        itemView.setArrowVisibility(View.GONE);
        itemView.setUp(null, getString(R.string.profile_name), userDetail.getStringForKey("name"));
        personalContainer.addView(itemView);

        itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.VISIBLE);
        itemView.setArrowVisibility(View.GONE);
        // The gender number is used directly as an index into R.array.gender, so it must lie
        // within that array's bounds; for example, 1 picks the second entry.
        int gender = userDetail.getIntForKey("gender");
        itemView.setUp(null, getString(R.string.profile_gender), getResources().getStringArray(R.array.gender)[gender]);
        personalContainer.addView(itemView);

        itemView = ProfileItemView_.build(getContext());
        itemView.getBottomLine().setVisibility(View.VISIBLE);
        itemView.setArrowVisibility(View.GONE);
        itemView.setUp(null, getString(R.string.profile_birth), userDetail.getStringForKey("birthday"));
        personalContainer.addView(itemView);


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_profile;
    }
}
