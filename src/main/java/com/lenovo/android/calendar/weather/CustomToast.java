/*
 * Shows a short message as a popup strip across the top of an activity and also sends the text to
 * the accessibility service so a screen reader can speak it. showToast builds and displays the
 * popup at once, records it in a static per-activity list and posts a delayed message to a static
 * Handler. About 3000 ms later that handler dismisses the popup if it is still showing and removes
 * it from its owner's list. ToastMessage carries the owner and the popup inside that message so
 * the handler can find the right list.
 */
package com.lenovo.android.calendar.weather;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.weather.utlis.DensityUtil;
import com.lenovo.weather.utlis.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomToast {
	/**
	 * Popups currently listed for each activity. showToast adds to a list and the dismiss handler
	 * removes from it; the handler looks up the list by the owner carried in the message.
	 */
	public static HashMap<Activity, ArrayList<PopupWindow>> activityPopups = new HashMap<Activity, ArrayList<PopupWindow>>();
	/**
	 * Message code 1 carries a ToastMessage. Each toast posts its own message, so several toasts
	 * can be on screen together and each closes on its own timer.
	 */
	static Handler dismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ToastMessage msgObj = (ToastMessage) msg.obj;
				PopupWindow popupWindow = msgObj.popup;
				if (popupWindow != null) {
					try {
						// Only a popup that is still showing is dismissed and taken off its
						// owner's list. An exception from dismiss, for example once the owner's
						// window has gone, is logged instead of escaping the handler.
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
							ArrayList<PopupWindow> popWindows = activityPopups.get(msgObj.owner);
							if (popWindows != null) {
								popWindows.remove(popupWindow);
							}
						}
					} catch (Exception e) {
					    Logging.d("CustomToast dismiss error", e);
					}
				}
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * strID is resolved through the owner's resources before the String overload runs. A null
	 * owner does nothing.
	 */
	public static void showToast(Activity owner, int strID) {
		if (owner != null) {
			String message = owner.getResources().getString(strID);
			showToast(owner, message);
			announceToAccessibility(owner, message);
		}
	}

	public static void showToast(Activity owner, String message) {
		if (owner != null) {
			try {
				// createPopup already shows the window, so it is visible before it is listed. Any
				// exception during creation or display is logged, and then no dismissal is
				// scheduled.
				PopupWindow pw = createPopup(owner, message);
				ArrayList<PopupWindow> popWindows = activityPopups.get(owner);
				if (popWindows == null) {
					popWindows = new ArrayList<PopupWindow>();
					activityPopups.put(owner, popWindows);
				}
				popWindows.add(pw);
				Message msg = dismissHandler.obtainMessage(1);
				msg.obj = new ToastMessage(owner, pw);
				dismissHandler.sendMessageDelayed(msg, 3000);
		        announceToAccessibility(owner, message);
			} catch (Exception e) {
			    Logging.d("CustomToast show error", e);
			}
		}
	}

	/**
	 * The popup spans the full default display width and is DensityUtil.dip2px(owner, 70) pixels
	 * tall. It is neither focusable nor touchable, so it takes no focus and touches reach the
	 * activity underneath. It is anchored with Gravity.TOP at offset 0,0.
	 */
	private static PopupWindow createPopup(Activity owner, String message) {
		PopupWindow window = new PopupWindow(owner);
		WindowManager wm = (WindowManager) owner.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		window.setWidth(width);
		window.setHeight(DensityUtil.dip2px(owner, 70));
		window.setBackgroundDrawable(null);
		window.setAnimationStyle(R.style.AnimationCustomToast);
		window.setFocusable(false);
		window.setTouchable(false);
		View contentView = LayoutInflater.from(owner).inflate(R.layout.custom_toast, null);
		TextView text = (TextView) contentView.findViewById(R.id.toast_content);
		text.setText(message);
		window.setContentView(contentView);
		window.showAtLocation(contentView, Gravity.TOP, 0, 0);
		return window;
	}
	
	 /**
     * 向无障碍服务发送文本，以便朗读
     */  
    public static void announceToAccessibility(Context context, CharSequence content) {
        if(context == null){
            return;
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With a null context, or with accessibility turned off, nothing is sent. Otherwise a
        // hover-enter event carrying the text is sent to the service.
        if(accessibilityManager.isEnabled()){
            AccessibilityEvent accessibilityEvent = AccessibilityEvent
                    .obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            List<CharSequence> text = accessibilityEvent.getText();
            text.add(content);
            accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }

	/**
	 * Pairs a popup with its owner so the delayed message can reach the owner's list.
	 */
	private static class ToastMessage {
		Activity owner;
		PopupWindow popup;

		public ToastMessage(Activity owner, PopupWindow popup) {
			this.owner = owner;
			this.popup = popup;
		}
	}
}
