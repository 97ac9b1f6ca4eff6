/*
 * Shows short popup notifications over the activity's surface view, stacked up from the bottom,
 * with at most eight on screen and up to eight more waiting in a queue. show fills one instance's
 * popup and either puts it in the first free slot of a shared static array or appends it to the
 * queue. close dismisses it, shifts later slots down, moves the oldest queued notification into
 * the last slot and repositions every popup. A timer drains a progress bar and closes the popup
 * when the given seconds run out, and button presses are reported to native code.
 */
package com.beldara.mobile.gui;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldara.mobile.R;
import com.nvidia.devtech.NvEventQueueActivity;

import java.nio.charset.Charset;
import java.util.LinkedList;

public class Notification {
	/**
	 * Waiting notifications in arrival order; created together with the slot array on the first
	 * show and capped at eight entries.
	 */
	public static LinkedList<Notification> mQueuedNotifications = null;
	private PopupWindow mWindow = null;
	private NvEventQueueActivity mActivity = NvEventQueueActivity.getInstance();
	private View mView = null;
	/**
	 * Seconds before auto-close; -1 means no timer.
	 */
	private int mDuration = -1;
	private CountDownTimer mTimer = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Slot array shared by all instances; index 0 is the lowest popup, and close keeps occupied
	 * slots packed from index 0.
	 */
	public static Notification[] mNotifications = null;
	private static final int MAX_QUEUED_NOTIFICATIONS = 8;
	/**
	 * Counts shown plus queued notifications: raised in show before queuing and lowered only when
	 * a notification leaves a slot.
	 */
	public static int mActiveNotifications = 0;
	public static final int MAX_NOTIFICATIONS = 8;

	public static final int NOTIFICATION_CLOSE = 0;
	public static final int NOTIFICATION_TRADE = 1;
	public static final int NOTIFICATION_ACTION = 2;
	public static final int NOTIFICATION_ENTEREXIT_HOUSE = 3;
	public static final int NOTIFICATION_GIVEMONEY = 4;
	public static final int NOTIFICATION_TAKEMONEY = 5;
	public static final int NOTIFICATION_ERROR = 6;
	public static final int NOTIFICATION_SUCCESS = 7;

	public static Notification newInstance() {
		return new Notification();
	}

	public static int dpToPx(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * time is in seconds; -1 means no countdown, and then tapping the body does not close the
	 * popup either.
	 */
	public void show(int type, String title, String text, String firstButtonText, String secondButtonText, int time) {

		if (mNotifications == null) {
			mQueuedNotifications = new LinkedList<Notification>();
			mNotifications = new Notification[MAX_NOTIFICATIONS];

			for (int i = 0; i < MAX_NOTIFICATIONS; ++i)
				mNotifications[i] = null;
		}

		int freeSlot = getFirstFreeSlot();
		// When every slot and the queue are full, the call is dropped silently, for example a
		// seventeenth notification while sixteen are open or waiting.
		if (freeSlot == -1 && mQueuedNotifications.size() >= MAX_QUEUED_NOTIFICATIONS)
			return;

		// The popup and its view are built once per instance, so calling show again on the same
		// instance refills the same popup.
		if (mWindow == null) {

			LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mView = layoutInflater.inflate(R.layout.notification, null, false);

			mWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
					dpToPx(50.f, mActivity),
					true);
			mWindow.setAnimationStyle(R.style.PopupWindowAnimationNotification);
			mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		mDuration = time;

		Button firstBut = mView.findViewById(R.id.not_first_button);
		Button secondBut = mView.findViewById(R.id.not_second_button);

		LinearLayout root = mView.findViewById(R.id.dw_root);

		View notView = mView.findViewById(R.id.not_view);
		ImageView notIcon = mView.findViewById(R.id.not_icon);

		TextView notTitle = mView.findViewById(R.id.not_title);
		TextView notText = mView.findViewById(R.id.not_text);

		firstBut.setVisibility(View.GONE);
		secondBut.setVisibility(View.GONE);

		mProgressBar = mView.findViewById(R.id.not_progress);

		if (mDuration != -1) {
			// Progress is kept in milliseconds: time 5 gives a maximum and start value of 5000,
			// which startCountdown later counts down.
			mProgressBar.setMax(mDuration * 1000);
			mProgressBar.setProgress(mDuration * 1000);
		}

		notTitle.setText(title);
		notText.setText(text);

		// Types outside the listed ones leave the icon and colours as the layout or an earlier
		// call set them.
		switch (type) {
			case NOTIFICATION_TRADE:
				notIcon.setImageResource(R.drawable.notify_trade);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_yellow));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_yellow));
				break;

			case NOTIFICATION_ACTION:
				notIcon.setImageResource(R.drawable.notify_action);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_yellow));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_yellow));
				break;

			case NOTIFICATION_ENTEREXIT_HOUSE:
				notIcon.setImageResource(R.drawable.notify_enterexithouse);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_yellow));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_yellow));
				break;

			case NOTIFICATION_GIVEMONEY:
				notIcon.setImageResource(R.drawable.notify_money);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_red));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_red));

				break;

			case NOTIFICATION_TAKEMONEY:
				notIcon.setImageResource(R.drawable.notify_money);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_green));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_green));
				break;

			case NOTIFICATION_ERROR:
				notIcon.setImageResource(R.drawable.notify_error);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_red));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_red));
				break;

			case NOTIFICATION_SUCCESS:
				notIcon.setImageResource(R.drawable.notify_succes);
				root.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_window_green));
				notView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.background_notification_green));
				break;

			case NOTIFICATION_CLOSE:
				close(0);
				return;
		}

		// Text of one character or fewer leaves the button hidden. A pressed button tells the engine
		// its id (first 1, second 0) and the title in windows-1251.
		byte[] titleBytes = title.getBytes(Charset.forName("windows-1251"));
		if (firstButtonText.length() > 1) {
			firstBut.setVisibility(View.VISIBLE);
			firstBut.setText(firstButtonText);
			firstBut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					view.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.button_click));
					NotfButtonItnteraction(1, titleBytes, titleBytes.length);
					close(1);
				}
			});
		}

		if (secondButtonText.length() > 1) {
			secondBut.setVisibility(View.VISIBLE);
			secondBut.setText(secondButtonText);
			secondBut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					view.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.button_click));
					NotfButtonItnteraction(0, titleBytes, titleBytes.length);
					close(1);
				}
			});
		}

		// Tapping the body closes only timed notifications, after a 100 ms delay so the click
		// animation starts first; untimed ones need a button.
		root.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (time != -1) {
					view.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.button_click));
					mView.postDelayed(new Runnable() {
						public void run() {
							close(1);

						}
					}, 100);
				}
			}
		});

		mWindow.setTouchable(true);
		mWindow.setFocusable(false);
		mWindow.setOutsideTouchable(false);

		mActiveNotifications++;

		// A queued notification is not shown yet; close later shows it and starts its countdown.
		if (freeSlot == -1) {
			mQueuedNotifications.addLast(this);
			return;
		}

		ViewTreeObserver viewTreeObserver = mProgressBar.getViewTreeObserver();
		// The countdown waits for the first layout pass, and the listener removes itself, so it
		// starts once per show.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mProgressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				startCountdown();
			}
		});

		int yPosition = getYPosForNotification(freeSlot);

		mNotifications[freeSlot] = this;
		// With BOTTOM gravity, y is the offset above the bottom edge, so higher slots sit higher
		// on screen.
		mWindow.showAtLocation(mActivity.GetSurfaceView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yPosition);
	}

	public void startCountdown() {

		// Any running timer is cancelled first, so a refilled notification never has two timers.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mDuration == -1) {
			return;
		} else {
			// Counts down from the bar's current progress in 100 ms steps; from 5000 that is about
			// fifty ticks before onFinish sets the bar to zero and closes.
			mTimer = new CountDownTimer(mProgressBar.getProgress(), 100) {
				public void onTick(long millisUntilFinished) {
					mProgressBar.setProgress((int) millisUntilFinished);
				}

				public void onFinish() {
					mProgressBar.setProgress(0);
					close(1);
				}
			};

			mTimer.start();
		}
	}

	public void close(int type) {
		// Any type other than NOTIFICATION_CLOSE also dismisses the popup and frees its slot;
		// NOTIFICATION_CLOSE only stops the timer.
		if (mTimer != null)
			mTimer.cancel();

		if (type != NOTIFICATION_CLOSE) {
			close();
		}
	}

	native void NotfButtonItnteraction(int id, byte[] title, int titleLength);

	/**
	 * Returns the lowest empty index, or -1 when all eight slots are taken.
	 */
	int getFirstFreeSlot() {
		for (int i = 0; i < mNotifications.length; ++i) {
			if (mNotifications[i] == null)
				return i;
		}

		return -1;
	}

	/**
	 * Slot 0 sits 10 dp up, and slot 2 gives 2 × 50 + 3 × 10 = 130 dp, each term converted and
	 * truncated to pixels on its own.
	 */
	int getYPosForNotification(int slot) {
		// 50 - Notification height, 10 - gap between notifications
		return dpToPx(50.f, mActivity) * slot + (slot + 1) * dpToPx(10.f, mActivity);
	}

	public void close() {

		if (mWindow != null)
			mWindow.dismiss();

		int removedNotification = -1;

		// Only the first matching slot is cleared; an instance that holds no slot, such as one
		// still queued, leaves removedNotification at -1.
		for (int i = 0; i < mNotifications.length; ++i) {
			if (mNotifications[i] == this) {
				mNotifications[i] = null;
				removedNotification = i;
				break;
			}
		}

		if (removedNotification != -1) {
			// Later slots shift down one place so occupied slots stay packed from index 0; for
			// example, closing slot 1 moves slots 2 to 7 into 1 to 6.
			for (int i = removedNotification; i < mNotifications.length - 1; ++i)
				mNotifications[i] = mNotifications[i + 1];

			mNotifications[mNotifications.length - 1] = null;

			// The freed last slot takes the oldest waiting notification, which is shown there and
			// starts its countdown.
			if (mQueuedNotifications.size() > 0) {

				mNotifications[mNotifications.length - 1] = mQueuedNotifications.getFirst();
				mQueuedNotifications.removeFirst();

				Notification n = mNotifications[mNotifications.length - 1];
				n.mWindow.showAtLocation(n.mActivity.GetSurfaceView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, n.getYPosForNotification(mNotifications.length - 1));
				n.startCountdown();
			}
		}

		// Every remaining popup moves to the height of its possibly new slot; -1 keeps the current
		// width and height.
		for (int i = 0; i < mNotifications.length; ++i) {
			Notification n = mNotifications[i];
			if (n != null)
				n.mWindow.update(0, getYPosForNotification(i), -1, -1);
		}

		if (removedNotification != -1) {
			// Lowered only when a slot was freed, and never below zero.
			if (mActiveNotifications > 0)
				mActiveNotifications--;
		}
	}

	/**
	 * Key identifiers in a fixed order; SIZE comes last, so its ordinal, 18, equals the number of
	 * keys before it.
	 */
	public enum ePadKeys {
		KEY_ACTION,
		KEY_CROUCH,
		KEY_FIRE,
		KEY_SPRINT,
		KEY_SECONDARY_ATTACK,
		KEY_JUMP,
		KEY_LOOK_RIGHT,
		KEY_HANDBRAKE,
		KEY_LOOK_LEFT,
		KEY_SUBMISSION,
		KEY_WALK,

		// Analogs.
		KEY_ANALOG_UP,
		KEY_ANALOG_DOWN,
		KEY_ANALOG_LEFT,
		KEY_ANALOG_RIGHT,

		KEY_YES,
		KEY_NO,
		KEY_CTRL_BACK,

		SIZE
	}
}
