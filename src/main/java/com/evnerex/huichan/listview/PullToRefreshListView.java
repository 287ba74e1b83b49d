package com.evnerex.huichan.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnerex.huichan.R;

/**
 * A ListView with pull-down-to-refresh (its own header, the first header view) and load-more
 * (its own footer, shown while more pages exist). Pulling the header past its full height and
 * letting go calls onRefresh(); scrolling to the last row, or tapping the footer, calls
 * onLoadingMore(). The owner ends each with onRefreshComplete / onLoadingMoreComplete.
 * Scroll events are passed on to the listener set with setOnScrollListener.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadingMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	/** Finger distance per pixel of header shown, so the pull feels heavy. */
	private static final float PULL_RATIO = 1.8f;

	private OnRefreshListener mRefreshListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderContainer;
	private int mHeaderHeight;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;

	private View mFooterView;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;

	private int mState = STATE_NORMAL;
	private boolean mLoadingMore = false;
	private boolean mHasMore = false;
	private float mLastY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.listview_header, this, false);
		mHeaderContainer = (LinearLayout) header.findViewById(R.id.listview_header_content);
		mHeaderHeight = mHeaderContainer.getChildAt(0).getLayoutParams().height;
		mHeaderArrow = (ImageView) header.findViewById(R.id.listview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.listview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.listview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.listview_header_time);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.listview_footer, this, false);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.listview_foot_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.listview_foot_more);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadingMore();
			}
		});
		addFooterView(mFooterView, null, false);
		updateFooter();

		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * The list keeps its own scroll listener for load-more and passes every event on to this one.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	/**
	 * Ends a refresh: hides the header and shows lastUpdated as the time of the last update.
	 */
	public void onRefreshComplete(String lastUpdated) {
		mHeaderTime.setText(lastUpdated);
		setState(STATE_NORMAL);
		setHeaderHeight(0);
	}

	/**
	 * Ends a page load. allLoaded true: there is nothing more to load, the footer hides;
	 * false: more pages exist, the footer offers the next one.
	 */
	public void onLoadingMoreComplete(boolean allLoaded) {
		mLoadingMore = false;
		mHasMore = !allLoaded;
		updateFooter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mState != STATE_REFRESHING && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RATIO));
				setState(getHeaderHeight() > mHeaderHeight ? STATE_RELEASE : STATE_NORMAL);
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mState == STATE_RELEASE) {
				startRefreshing();
			} else if (mState != STATE_REFRESHING) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefreshing() {
		setState(STATE_REFRESHING);
		setHeaderHeight(mHeaderHeight);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	private void startLoadingMore() {
		if (!mHasMore || mLoadingMore || mState == STATE_REFRESHING) {
			return;
		}
		mLoadingMore = true;
		updateFooter();
		if (mRefreshListener != null) {
			mRefreshListener.onLoadingMore();
		}
	}

	private void setState(int state) {
		mState = state;
		mHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		mHeaderArrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_RELEASE) {
			mHeaderHint.setText(R.string.listview_header_hint_release);
		} else if (state == STATE_REFRESHING) {
			mHeaderHint.setText(R.string.listview_header_hint_loading);
		} else {
			mHeaderHint.setText(R.string.listview_header_hint_normal);
		}
	}

	private int getHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void updateFooter() {
		mFooterText.setText(mLoadingMore ? R.string.listview_header_hint_loading : R.string.listview_footer_hint_normal);
		mFooterText.setVisibility(mHasMore ? View.VISIBLE : View.GONE);
		mFooterProgress.setVisibility(mHasMore && mLoadingMore ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadingMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
