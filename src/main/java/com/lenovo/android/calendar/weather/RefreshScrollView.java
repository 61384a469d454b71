/*
 * A ScrollView with a pull-down-to-refresh header. It wraps one vertical LinearLayout, and
 * addChildView adds content to it and puts the inflated header into that content's
 * head_customerlistview container. Touch events drive a state machine. From DONE, pulling down
 * enters PULL_To_REFRESH. Pulling far enough enters RELEASE_TO_REFRESH. Lifting the finger there
 * enters REFRESHING and calls RefreshListener.onRefresh. The header is hidden by a negative top
 * padding equal to its height and is revealed by one third of the finger's travel. Pull handling
 * only runs after setonRefreshListener. The view stays in REFRESHING until reset() is called.
 */
package com.lenovo.android.calendar.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.weather.utlis.Logging;

/**
 * 下拉刷新,有head视图的ScrollView 主要用于自定义滚动页面
 */
public class RefreshScrollView extends ScrollView {

	// 指示当前状态
	private static final int DONE = 3;
	/**
	 * REFRESHING and LOADING both freeze the header: touch moves and lifts leave the state
	 * unchanged while either is set.
	 */
	private static final int REFRESHING = 2;
	private static final int LOADING = 4;

	/**
	 * Starts as DONE. Within this class, only reset() moves the state from REFRESHING back to
	 * DONE.
	 */
	private int state;

	// 拉伸开始时指针在y轴上的位置
	private int startY;

	// 头部视图的高度，宽度
	private int headHeight, headWidth;

	// 刷新回调接口
	private RefreshListener refreshListener;

	// 是否开启下拉刷新功能
	private boolean isRefreshable;

	/**
	 * The scroll view's single direct child. All content passed to addChildView goes in here.
	 */
	private LinearLayout contentLayout;

	private LinearLayout headView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView tipsText;
	private TextView lastUpdatedText;

	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;
	/**
	 * Set on entering RELEASE_TO_REFRESH, so that a drop back to PULL_To_REFRESH plays the
	 * flip-down arrow animation once and then clears the flag.
	 */
	private boolean isBack;

	private float downX;
	private float downY;

	private int mTouchSlop;

	/**
	 * True once a gesture is being tracked from the top of the scroll range. startY is captured at
	 * the same moment.
	 */
	private boolean mInTouchState;
	private boolean hasMoved;

	private Context mContext;

	/**
	 * A no-op default, so the touch and header code can call the listener without a null check
	 * until setOnPullMoveListener replaces it.
	 */
	private PullMoveListener pullListener = new PullMoveListener() {

		@Override
		public void onTouch() {

		}

		@Override
		public void onPulling(int tempY, int startY, int ration) {

		}

		@Override
		public void onRelease(int tempY, int startY, int ration) {

		}

		@Override
		public void onRefreshing(int headContentHeight) {
			
		}

		@Override
		public void onReset() {
			
		}
	};

	/**
	 * When false, onTouchEvent skips both the pull logic and the ScrollView's own handling and
	 * returns false, and onInterceptTouchEvent never claims a move.
	 */
	private boolean canInterceptTouch = true;

	public void setCanInterceptTouch(boolean v) {
		canInterceptTouch = v;
	}

	// 子视图高度不足时将其撑满整个视图
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With an UNSPECIFIED height there is no height to fill, so the child keeps its own
		// measured size.
		if (View.MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			return;
		}
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			int height = getMeasuredHeight();
			// A child shorter than this view is measured again at exactly this view's height. For
			// example, a 400 px child inside an 800 px view becomes 800 px.
			if (child.getMeasuredHeight() < height) {
				int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				child.measure(widthMeasureSpec, childHeightSpec);
			}
		}
	}

	public RefreshScrollView(Context context) {
		super(context);
		initView(context);
	}

	public RefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

	}

	private void initView(Context context) {
		setFillViewport(true);
		mContext = context;
		LayoutInflater mInflater = LayoutInflater.from(context);

		contentLayout = new LinearLayout(context);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		headView = (LinearLayout) mInflater.inflate(R.layout.customerlistview_head, null);

		arrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		arrowImage.setImageResource(R.drawable.button_head_arrow);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.icon_head_refresh));
		tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// 测量下拉刷新的视图大小
		measureChild(headView);
		headHeight = headView.getMeasuredHeight();
		headWidth = headView.getMeasuredWidth();
		// A top padding of minus the header height pushes the header's content entirely out of
		// sight.
		headView.setPadding(0, -1 * headHeight, 0, 0);
		headView.invalidate();
		Log.i("size", "width:" + headWidth + " height:" + headHeight);
		addView(contentLayout);

		// Flip-up turns the arrow from 0 to -180 degrees about its centre in 250 ms, and flip-down
		// turns it back in 200 ms. fillAfter keeps each final angle after the animation ends.
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);
		flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(200);
		flipDownAnimation.setFillAfter(true);

		state = DONE;
		// Pull-to-refresh stays off until setonRefreshListener is called.
		isRefreshable = false;
		hasMoved = false;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setOnPullMoveListener(PullMoveListener listener) {

		pullListener = listener;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Holds the ScrollView's result. It stays false when touch is disabled or when the
		// ScrollView throws IllegalArgumentException.
		boolean flag = false;
		if (canInterceptTouch) {
			pullListener.onTouch();

			if (isRefreshable) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// On lift, PULL_To_REFRESH goes back to DONE and hides the header.
					// RELEASE_TO_REFRESH becomes REFRESHING, which shows the full header and
					// notifies the listener.
					if (state != REFRESHING && state != LOADING) {
						if (state == DONE) {
							// 什么都不做
						}
						if (state == PULL_To_REFRESH) {
							state = DONE;
							updateHeader();

						}
						if (state == RELEASE_TO_REFRESH) {
							state = REFRESHING;
							updateHeader();
							notifyRefresh();
						}
					}

					// Tracking is cleared after every lift or cancel, so the next gesture must
					// start again at the top.
					this.isBack = false;
					mInTouchState = false;
					break;
				case MotionEvent.ACTION_DOWN:
					// Only a touch-down while scrolled to the very top starts tracking a pull.
					if (getScrollY() == 0 && !mInTouchState) {
						mInTouchState = true;
						startY = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int tempY = (int) event.getY();

					// A gesture that reaches the top partway through starts tracking here, so the
					// pull distance is measured from this point and not from the original
					// touch-down.
					if (!mInTouchState && getScrollY() == 0) {
						// 拉的过程中y偏移量 大于0 并且mScrollView滚动到头的时候，执行拉动操作
						mInTouchState = true; // 第一次执行到这里 把鼠标放下的y坐标交给startY
						startY = tempY;
					}

					if (state != REFRESHING && mInTouchState && state != LOADING) {

						// The state checks run one after another, so a single move can pass
						// through more than one transition. For example, DONE can become
						// PULL_To_REFRESH and have its padding applied in the same event.
						if (state == RELEASE_TO_REFRESH) {
							hasMoved = true;
							// The pull distance is divided by 3 before it is compared with the
							// header height. With headHeight 60, a 150 px pull gives 50, which is
							// less than 60, so the state drops back to PULL_To_REFRESH. A pull of
							// zero or less resets the state to DONE.
							if ((tempY - startY) / 3 < headHeight && (tempY - startY) > 0) {
								state = PULL_To_REFRESH;
								updateHeader();
							} else if (tempY - startY <= 0) {
								state = DONE;
								updateHeader();
							}
						}
						if (state == PULL_To_REFRESH) {
							hasMoved = true;
							// 下拉到可以进入RELEASR_TO_REFRESH的状态
							if ((tempY - startY) / 3 >= headHeight) {
								state = RELEASE_TO_REFRESH;
								isBack = true;
								updateHeader();
								Log.i("RefreshScrollView", "由done或者下拉刷新状态转变到松开刷新");
							} else if (tempY - startY <= 0) { // 上推到顶了
								state = DONE;
								updateHeader();
								Log.i("RefreshScrollView", "由DOne或者下拉刷新状态转变到done状态");
							}

						}
						if (state == DONE && tempY - startY > 0) {
							state = PULL_To_REFRESH;
							updateHeader();
						}

						if (state == PULL_To_REFRESH) {
							// 不松开刷新，只显示下拉刷新

							headView.setPadding(0, -1 * headHeight + (tempY - startY) / 3, 0, 0);
							pullListener.onPulling(tempY, startY, 3);

						}

						if (state == RELEASE_TO_REFRESH) {

							// This is the same formula, but here the result is zero or more. For
							// example, a 240 px pull gives 80 - 60 = 20 px of space above the
							// header.
							headView.setPadding(0, (tempY - startY) / 3 - headHeight, 0, 0);
							pullListener.onRelease(tempY, startY, 3);

						}
						// hasMoved is only set when the state was PULL_To_REFRESH or
						// RELEASE_TO_REFRESH at its check. Returning true then keeps the
						// ScrollView from scrolling the content during a pull. The single move
						// that first turns DONE into PULL_To_REFRESH still reaches super.
						if (hasMoved) {
							hasMoved = false;
							return true;
						}

					}

					break;
				}

			}

			try {

				flag = super.onTouchEvent(event);
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		}

		return flag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// Calling super keeps the ScrollView's own intercept bookkeeping up to date, but its
		// result is ignored.
		super.onInterceptTouchEvent(ev);
		Logging.d("RefreshScrollView onInterceptTouchEvent action=" + ev.getAction());
		final float x = ev.getX();
		final float y = ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			mInTouchState = false;
			// Each touch-down resets tracking, and starts it again only when the view is at the
			// top.
			if (getScrollY() == 0) {
				mInTouchState = true;
				startY = (int) y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(downX - x);
			final int yDiff = (int) Math.abs(downY - y);
			
			Logging.d("RefreshScrollView onInterceptTouchEvent xDiff = " + xDiff);
			Logging.d("RefreshScrollView onInterceptTouchEvent yDiff = " + yDiff);
			Logging.d("RefreshScrollView onInterceptTouchEvent mTouchSlop = " + mTouchSlop);
			// A move is claimed only if it is vertical and past the touch slop. With a slop of 16,
			// a drag 20 px down and 5 px sideways is intercepted, while a drag 10 px down is not.
			if (canInterceptTouch && yDiff > mTouchSlop && yDiff > xDiff) {
				Logging.d("RefreshScrollView onInterceptTouchEvent return true");
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * 
	 * 方法描述：updateHeader进行更新HeadView，分别对应不同状态，在不同状态下有不同的表现
	 * 
	 * @see RefreshScrollView
	 */
	private void updateHeader() {

		// Besides setting the header widgets, this reports to the pull listener. REFRESHING calls
		// onRefreshing with the header height, and DONE calls onReset.
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnimation);
			tipsText.setText(R.string.head_songkai);

			break;

		case PULL_To_REFRESH:

			progressBar.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);

			// isBack is only true when the state has just left RELEASE_TO_REFRESH, so the arrow is
			// turned back at most once for each release threshold crossed.
			if (isBack) {
				isBack = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnimation);

				tipsText.setText(R.string.head_pulldowm);
			} else {
				tipsText.setText(R.string.head_pulldowm);

			}
			break;

		case REFRESHING:

			// Zero padding shows the whole header for as long as the refresh lasts.
			headView.setPadding(0, 0, 0, 0);

			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText(R.string.head_refreshing);
			// The refreshing text is also spoken through the accessibility service.
			CustomToast.announceToAccessibility(mContext, mContext.getString(R.string.head_refreshing));
			lastUpdatedText.setVisibility(View.VISIBLE);
			pullListener.onRefreshing(headHeight);
			break;
		case DONE:
			// Minus the header height hides the header again, the same as the initial padding.
			headView.setPadding(0, -1 * headHeight, 0, 0);

			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setImageResource(R.drawable.button_head_arrow);
			tipsText.setText(R.string.head_pulldowm);
			lastUpdatedText.setVisibility(View.VISIBLE);
			pullListener.onReset();
			break;
		}
	}

	/**
	 * 
	 * 方法描述：measureChild用于对一特定View视图的测量大小
	 * 
	 * @see RefreshScrollView
	 */
	private void measureChild(View child) {
		// A missing layout params object is replaced by MATCH_PARENT width and WRAP_CONTENT
		// height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// The parent spec is size 0 and UNSPECIFIED, so the width is not limited by any parent.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly. Anything else is measured UNSPECIFIED so
		// the header takes the height of its content.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * This is the only place where pull-to-refresh is enabled.
	 */
	public void setonRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}

	public void setLastUpdateTime(String lastUpTime) {

		// Shows the head_lastupdate label, a colon, and then the given text.
		lastUpdatedText.setText(this.getResources().getString(R.string.head_lastupdate) + ":" + lastUpTime);

	}

	/**
	 * Ends a refresh. It hides the header, tells the pull listener onReset, and scrolls back to
	 * the top.
	 */
	public void reset() {
		state = DONE;

		updateHeader();
		invalidate();

		// 重设恢复下拉刷新，并还原位置
		this.scrollTo(0, 0);

	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Precondition: the child must contain a LinearLayout with the id head_customerlistview,
	 * because the shared header is added to it.
	 */
	public void addChildView(View child) {
		contentLayout.addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LinearLayout rlHead = (LinearLayout) contentLayout.findViewById(R.id.head_customerlistview);

		rlHead.addView(headView);

	}

	/**
	 * 拉动刷新的接口 当搜索拖动时候调用 初始化后重设
	 */
	public interface RefreshListener {
		/**
		 * 
		 * 方法描述：onRefresh()响应拉动状态的listener
		 * 
		 * @see RefreshScrollView
		 */
		public void onRefresh();

	}

	/**
	 * onPulling and onRelease receive the current y, the start y, and the divisor 3 that the
	 * header padding uses.
	 */
	public interface PullMoveListener {

		public void onTouch();

		public void onPulling(int tempY, int startY, int ration);

		public void onRelease(int tempY, int startY, int ration);

		public void onRefreshing(int headContentHeight);

		public void onReset();
	}

	/**
	 * The two remaining state codes, kept distinct from DONE (3), REFRESHING (2) and LOADING (4).
	 */
	private static final int RELEASE_TO_REFRESH = 0;

	private static final int PULL_To_REFRESH = 1;

}
