/*
 * Vertical drags are turned into a header height or a footer bottom margin, and on release past a
 * threshold the listener's onRefresh or onLoadMore is called. Each touch event goes through
 * trackPull once, either from dispatchTouchEvent or from onTouchEvent when no dispatch is running.
 * The refreshing and loading flags stay set until the host calls stopRefresh or stopLoadMore, and
 * while set they block repeat callbacks. Header state changes swap the hint text and turn an
 * arrow; footer state changes swap the hint and the progress view.
 */
package com.vallaren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaren.miniworld.R;
import com.vallaren.util.Utils;

/**
 * A ListView with a pull-down header that asks for a refresh and, once setPullLoadEnable(true)
 * is called, a footer that asks for more when tapped or pulled up at the end of the list.
 * Heights are set through LayoutParams, so the gestures work without animations running.
 */
public class NiuListView extends ListView {
	/** Moves are damped by this ratio before they resize the header or footer. */
	private static final float OFFSET_RATIO = 1.8f;
	/**
	 * These states are shared by header and footer. Only the header keeps its last state, in
	 * headerState.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	/**
	 * -1 means no gesture is under way. Raw screen Y is used, so the value does not move when the
	 * header resizes the list.
	 */
	private float lastY = -1;
	/**
	 * This is true only while super.dispatchTouchEvent runs, so an onTouchEvent reached from it
	 * skips trackPull and a move is not counted twice.
	 */
	private boolean dispatching;

	private View headerContainer;
	private TextView headerHint;
	private TextView headerTime;
	private ImageView headerArrow;
	private View headerProgress;
	/**
	 * Release past this height starts a refresh, and the header is held at this height while
	 * refreshing.
	 */
	private int headerHeight;
	private int headerState = STATE_NORMAL;
	private boolean refreshing;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private View footerProgress;
	/**
	 * The footer margin, in pixels, past which a release loads more: 50dp, e.g. 75 px at density
	 * 1.5.
	 */
	private int pullLoadDelta;
	private boolean footerAdded;
	private boolean pullLoadEnabled;
	private boolean loading;

	public NiuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		float density = context.getResources().getDisplayMetrics().density;

		View header = inflater.inflate(R.layout.xlistview_header, null);
		View headerContent = header.findViewById(R.id.xlistview_header_content);
		headerContainer = (View) headerContent.getParent();
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// The content is measured before it is attached. A zero result falls back to 60dp, e.g.
		// 120 px at density 2.
		Utils.measureView(headerContent);
		headerHeight = headerContent.getMeasuredHeight();
		if (headerHeight <= 0) {
			headerHeight = (int) (60 * density);
		}
		// Passing false makes the header not selectable as a list item.
		addHeaderView(header, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		// A tap on the footer starts the same load a far pull does, and passes the same guards.
		footerContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		pullLoadDelta = (int) (50 * density);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** Shows the load-more footer (added on first use) or hides its content. */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		// The footer is added only once, so repeated enables do not add a second copy. Disabling
		// hides only its content (GONE), and the view stays in the list.
		if (enable && !footerAdded) {
			addFooterView(footerView, null, false);
			footerAdded = true;
		}
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(STATE_NORMAL);
	}

	public void stopRefresh() {
		refreshing = false;
		// The header collapses and the flag clears, so the next far pull can refresh again.
		setHeaderVisibleHeight(0);
		setHeaderState(STATE_NORMAL);
	}

	public void stopLoadMore() {
		loading = false;
		setFooterState(STATE_NORMAL);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Seen here as well, because the list takes over a drag that began on a clickable row
		// without its onTouchEvent getting the first move.
		trackPull(ev);
		dispatching = true;
		try {
			return super.dispatchTouchEvent(ev);
		} finally {
			dispatching = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dispatching) {
			trackPull(ev);
		}
		return super.onTouchEvent(ev);
	}

	private void trackPull(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			// Moves are damped by the ratio, and a downward move is positive. For example, a 90 px
			// finger move changes the height by 50 px.
			float deltaY = (ev.getRawY() - lastY) / OFFSET_RATIO;
			lastY = ev.getRawY();
			int visible = getHeaderVisibleHeight();
			int margin = getFooterMargin();
			// The header resizes only with the list at its top, the header already open or the
			// finger moving down, and the footer not pulled.
			if (getFirstVisiblePosition() == 0 && (visible > 0 || deltaY > 0) && margin == 0) {
				setHeaderVisibleHeight((int) (visible + deltaY));
				// While refreshing, the header state is left at LOADING so the spinner stays up.
				if (!refreshing) {
					setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY
							: STATE_NORMAL);
				}
				// This keeps the list pinned at its top while the header grows.
				setSelection(0);
			} else if (pullLoadEnabled && getLastVisiblePosition() == getCount() - 1
					&& (margin > 0 || deltaY < 0)) {
				// An upward move (negative deltaY) grows the margin. For example, margin 0 and
				// deltaY -20 give 20.
				setFooterMargin((int) (margin - deltaY));
				if (!loading) {
					setFooterState(getFooterMargin() > pullLoadDelta ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL resets like UP but never triggers a refresh or a load.
			boolean release = (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
			lastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				if (release && !refreshing && getHeaderVisibleHeight() > headerHeight) {
					refreshing = true;
					setHeaderState(STATE_LOADING);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// While refreshing, the header stays open at headerHeight; otherwise it closes to
				// 0.
				setHeaderVisibleHeight(refreshing ? headerHeight : 0);
			}
			if (getFooterMargin() > 0) {
				// The threshold is read before the margin is reset to 0.
				boolean pulledFar = getFooterMargin() > pullLoadDelta;
				setFooterMargin(0);
				if (release && pulledFar) {
					startLoadMore();
				} else if (!loading) {
					setFooterState(STATE_NORMAL);
				}
			}
			break;
		default:
			break;
		}
	}

	private void startLoadMore() {
		// This guard prevents a second onLoadMore while one is running, and blocks loading while
		// the footer is disabled.
		if (!pullLoadEnabled || loading) {
			return;
		}
		loading = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		// Negative heights are clamped to 0, so pushing up past closed keeps the header shut.
		lp.height = Math.max(0, height);
		headerContainer.setLayoutParams(lp);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		footerContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Returning early on the same state keeps the arrow animation from restarting on every
		// move.
		if (state == headerState) {
			return;
		}
		if (state == STATE_LOADING) {
			headerArrow.clearAnimation();
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.INVISIBLE);
			boolean ready = state == STATE_READY;
			// The arrow turns only when entering or leaving READY. Going from LOADING to NORMAL
			// clears its animation instead, which resets the arrow.
			if (ready || headerState == STATE_READY) {
				// the arrow turns up when a release would refresh, and back down otherwise
				RotateAnimation turn = new RotateAnimation(ready ? 0 : -180, ready ? -180 : 0,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				turn.setDuration(180);
				// fillAfter keeps the arrow at its end angle after the turn.
				turn.setFillAfter(true);
				headerArrow.startAnimation(turn);
			} else {
				headerArrow.clearAnimation();
			}
			headerHint.setText(ready ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		headerState = state;
	}

	private void setFooterState(int state) {
		// Footer state is not stored, so every call sets both views and the hint again.
		footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}
}
