/*
 * Shows a four-page swipe guide in a ViewPager with its own navigation. Only the start button on
 * the last page is wired; tapping it saves the user_guide flag as true and pops the fragment.
 */
package cn.lannetor.master.fragment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.tormero.android.portable.util.KPreference;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class UserGuideFragment extends BaseFragment implements View.OnClickListener {

    @ViewById
    ViewPager viewPager;



    @AfterViews
    void afterViews() {

        // The adapter builds a page only when the pager asks for it; the pager starts at the first
        // page.
        viewPager.setAdapter(new GuideAdapter());
        viewPager.setCurrentItem(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_guide;
    }

    @Override
    protected boolean hasCustomNavigation(){ return true; }


    /**
     * onClick
     */


    @Override
    public void onClick(View view) {

        // The flag is committed before the pop, so it is stored even though the fragment closes
        // right away.
        KPreference.getEditor(getContext()).putBoolean("user_guide", true).commit();
        this.popTopFragment();
    }




    class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at four pages; positions 0 to 3 map one to one onto the guide layouts in
            // instantiateItem.
            return 4;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int res = 0;
            switch (position) {
                case 0:
                    res = R.layout.view_user_guide_0;
                    break;
                case 1:
                    res = R.layout.view_user_guide_1;
                    break;
                case 2:
                    res = R.layout.view_user_guide_2;
                    break;
                case 3:
                    res = R.layout.view_user_guide_3;
                    break;
            }


            // The switch covers every position getCount allows, so res is always set to a layout
            // here.
            final View layout = inflater.inflate(res, null);

            // Only the last page has a start button that is wired to this fragment's onClick.
            if(position == 3) {
                layout.findViewById(R.id.startButton).setOnClickListener(UserGuideFragment.this);
            }

            container.addView(layout, 0);
            return layout;

        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so a plain identity check is enough.
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

}
