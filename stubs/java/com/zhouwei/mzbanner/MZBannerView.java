/*
 * Unlike the library's banner, this stub draws no page indicator, has a fixed 3000 ms delay with
 * no setter, and keeps a plain page count, so the auto-turn after the last page scrolls back
 * through every page to the first instead of looping on endlessly.
 */
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MZBannerView: a ViewPager whose pages come from a holder creator. start() turns
 * the pages every few seconds (back to the first after the last), pause() stops it, and a tap on
 * a page reports its position.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MZBannerView extends FrameLayout {
    private static final int DURATION = 3000;

    public interface BannerPageClickListener {
        void onPageClick(View view, int position);
    }

    private ViewPager mViewPager;
    private List mDatas = new ArrayList();
    private MZHolderCreator mCreator;
    private BannerPageClickListener mBannerPageClickListener;
    private Handler mHandler = new Handler();

    private Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            int count = mDatas.size();
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, true);
                mHandler.postDelayed(this, DURATION);
            }
        }
    };

    public MZBannerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerPageClickListener(BannerPageClickListener listener) {
        mBannerPageClickListener = listener;
    }

    public void setPages(List datas, MZHolderCreator creator) {
        mDatas = datas == null ? new ArrayList() : datas;
        mCreator = creator;
        mViewPager.setAdapter(new BannerPagerAdapter());
    }

    public void start() {
        pause();
        if (mCreator != null && mDatas.size() > 1) {
            mHandler.postDelayed(mLoopRunnable, DURATION);
        }
    }

    public void pause() {
        mHandler.removeCallbacks(mLoopRunnable);
    }

    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            MZViewHolder holder = mCreator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, mDatas.get(position));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBannerPageClickListener != null) {
                        mBannerPageClickListener.onPageClick(v, position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
