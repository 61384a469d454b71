/*
 * Hosts four editor activities (EditReminderActivity, EditRememberActivity, EditCountdownActivity,
 * EditPasttimeActivity) as pages of one ViewPager, each started through a LocalActivityManager and
 * shown by its window's decor view, with four text tabs and a sliding underline image above them.
 * onCreate reads the id from the launching intent and looks up the stored row's "type", and that
 * type decides which page opens, which page receives the real id, and which ReminderUtils delete
 * call the action bar runs. The fields selectedPage, reminderType and menuNeedsRefresh are shared
 * by the tab listeners, the page listener and the menu callbacks. initCursor has to run before
 * initViewPager, because the initial cursor jump and the PageChangeListener offsets read
 * cursorOffset and cursorWidth.
 */
package com.lenovo.android.calendar.remember;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.reminder.EditReminderActivity;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	
	Context context = null;
	LocalActivityManager localActivityManager = null;	
	ViewPager viewPager = null;
	TextView customedText, rememberText,countdownText, pasttimeText;
	TabHost tabHost = null;
	private ImageView cursorImage;
	/**
	 * Left margin, in pixels, between a tab's left edge and the underline, so that the underline
	 * is centred in its quarter of the screen; set by initCursor.
	 */
	private int cursorOffset = 0;
	private int cursorWidth ;
	/**
	 * Index of the page shown most recently, updated only in onPageSelected; the cursor animation
	 * uses it as its starting point and onPrepareOptionsMenu uses it to decide on the delete item.
	 */
	private int selectedPage = 0;
	/**
	 * Id of the row being edited as passed in the intent; -1 means nothing can be deleted, so the
	 * delete item and dialog stay off.
	 */
	private long reminderId = -1L;
	private long createTime = -1L;
	/**
	 * Stored type of the row: 1, 4, 5 and 6 select pages 0 to 3, and 0 means no row was found, so
	 * every page opens empty.
	 */
	private int reminderType = 0;
	/**
	 * Set to 1 after the first page change, so that onPrepareOptionsMenu rebuilds the menu only
	 * from then on and the menu from onCreateOptionsMenu stands until that point.
	 */
	private int menuNeedsRefresh = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_main);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		context=this;
		localActivityManager = new LocalActivityManager(this, true);
		// The manager's create step must run before initViewPager starts the child activities
		// below; the saved bundle lets it restore their state.
		localActivityManager.dispatchCreate(savedInstanceState);
		Bundle intentExtras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras is dereferenced at once; a
		// missing "id" reads as 0.
		reminderId = intentExtras.getLong("id");
		createTime = intentExtras.getLong("add_MainReminder_extra_key_create_time");		
		Cursor cursor = null;
		try {
			// Fetches the single row at APP_EVENT/<id>; if the query fails or returns no row, the
			// exception is printed and reminderType stays 0, so the screen behaves as if it were
			// creating a new item.
			cursor = context.getContentResolver().query(Uri.parse(CalendarContract2.EventUris.APP_EVENT + "/" + reminderId), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {					
				reminderType = cursor.getInt(cursor.getColumnIndex("type"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
		// initCursor must come first: the jump animation in initViewPager reads cursorImage,
		// cursorOffset and cursorWidth.
		initCursor();
		initTabViews();
		initViewPager();
	}

	// The embedded activities follow this screen's life, as in an ActivityGroup: the last one
	// started is the one resumed.
	@Override
	protected void onResume() {
		super.onResume();
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the child activities whether the host is going away for good or only
		// pausing.
		localActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localActivityManager.dispatchDestroy(isFinishing());
	}
	
	// init the tab views
	private void initTabViews() {
		// Looks up the four tab labels and wires each to a TabClickListener whose index is the
		// page it opens, then colours the labels to match the page that initViewPager will select.
		customedText = (TextView) findViewById(R.id.textcustomed);
		rememberText = (TextView) findViewById(R.id.textremember);
		countdownText = (TextView) findViewById(R.id.textcountdown);
		pasttimeText = (TextView) findViewById(R.id.textpasttime);
		customedText.setOnClickListener(new TabClickListener(0));
		rememberText.setOnClickListener(new TabClickListener(1));	
		countdownText.setOnClickListener(new TabClickListener(2));	
		pasttimeText.setOnClickListener(new TabClickListener(3));	
		//进去的时候是创建状态下,进入的是自定义提醒,否则是对应的选中的提醒
		if(reminderType==0||reminderType==1){
			// Types 0 and 1 mark the first tab, and 4, 5 and 6 mark the second, third and fourth;
			// any other value leaves the colours from the layout.
			customedText.setTextColor(0xff191919);
			rememberText.setTextColor(0xff757575);
			countdownText.setTextColor(0xff757575);
			pasttimeText.setTextColor(0xff757575);
		}else if(reminderType==4){
			customedText.setTextColor(0xff757575);
		    rememberText.setTextColor(0xff191919);
		    countdownText.setTextColor(0xff757575);
			pasttimeText.setTextColor(0xff757575);
		}else if(reminderType==5){
			customedText.setTextColor(0xff757575);
		    rememberText.setTextColor(0xff757575);
		    countdownText.setTextColor(0xff191919);
			pasttimeText.setTextColor(0xff757575);
		}else if(reminderType==6){
			customedText.setTextColor(0xff757575);
		    rememberText.setTextColor(0xff757575);
		    countdownText.setTextColor(0xff757575);
			pasttimeText.setTextColor(0xff191919);
		}
	}
	// init the view pager
	@SuppressWarnings("deprecation")
	private void initViewPager() {
		// Builds one page per editor, always in the same order as the tabs. Only the editor that
		// matches reminderType gets the real id and the intent's create time; every other editor
		// gets id -1 and a rounded start time.
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		Bundle intentExtras = getIntent().getExtras();		
		Time now = new Time();
		now.setToNow();
		// Rounds the current time up to the next half hour: 10:17 becomes 10:30, 10:45 becomes
		// 11:00, and exactly 10:30 stays 10:30. Seconds are cleared below.
		if (now.minute<=30){
			now.minute=30;
		} else {
			  now.hour = now.hour +1;
			  now.minute = 0;
		}
		now.second=0;
		final ArrayList<View> viewlist = new ArrayList<View>();
		// No stored row: all four editors open in create mode and all receive the create time
		// passed by the caller, not the rounded time.
		if (reminderType == 0) {			
			Intent intent1=new Intent(context,EditReminderActivity.class);
			intent1.putExtra("id", Long.parseLong("-1"));
			intent1.putExtra("add_reminder_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));
			viewlist.add(startTabActivity("A", intent1));
			Intent intent2=new Intent(context,EditRememberActivity.class);
			intent2.putExtra("id", Long.parseLong("-1"));
			intent2.putExtra("add_remember_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));	
			viewlist.add(startTabActivity("B", intent2));
			Intent intent3=new Intent(context,EditCountdownActivity.class);
			intent3.putExtra("id", Long.parseLong("-1"));
			intent3.putExtra("add_countdown_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));
			viewlist.add(startTabActivity("C", intent3));
			Intent intent4=new Intent(context,EditPasttimeActivity.class);
			intent4.putExtra("id", Long.parseLong("-1"));
			intent4.putExtra("add_pasttime_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));		
			viewlist.add(startTabActivity("D", intent4));
		} else {		
			// Editing an existing row: for example, with type 5 only the countdown page gets the
			// id and the caller's time, while the other three pages get -1 and the rounded time.
			Intent intent1=new Intent(context,EditReminderActivity.class);	
			if(reminderType==1){
				intent1.putExtra("id", intentExtras.getLong("id"));
				intent1.putExtra("add_reminder_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));		
			}else{
				intent1.putExtra("id", Long.parseLong("-1"));
				intent1.putExtra("add_reminder_extra_key_create_time", now.toMillis(true));		
			}			
			viewlist.add(startTabActivity("A", intent1));
			Intent intent2=new Intent(context,EditRememberActivity.class);	
			if(reminderType==4){
				intent2.putExtra("id", intentExtras.getLong("id"));
				intent2.putExtra("add_remember_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));		
				
			}else{
				intent2.putExtra("id", Long.parseLong("-1"));
				intent2.putExtra("add_remember_extra_key_create_time", now.toMillis(true));		
			}		
			viewlist.add(startTabActivity("B", intent2));
			Intent intent3=new Intent(context,EditCountdownActivity.class);	
			if(reminderType==5){
				intent3.putExtra("id", intentExtras.getLong("id"));
				intent3.putExtra("add_countdown_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));		
				
			}else{
				intent3.putExtra("id", Long.parseLong("-1"));
				intent3.putExtra("add_countdown_extra_key_create_time", now.toMillis(true));		
			}	
			viewlist.add(startTabActivity("C", intent3));
			Intent intent4=new Intent(context,EditPasttimeActivity.class);
			if(reminderType==6){
				intent4.putExtra("id", intentExtras.getLong("id"));
				intent4.putExtra("add_pasttime_extra_key_create_time", intentExtras.getLong("add_MainReminder_extra_key_create_time"));					
			}else{
				intent4.putExtra("id", Long.parseLong("-1"));
				intent4.putExtra("add_pasttime_extra_key_create_time", now.toMillis(true));		
			}	
			viewlist.add(startTabActivity("D", intent4));
		}
		// Each page is a child activity's decor view started above, so all four children exist
		// before the pager shows them.
		viewPager.setAdapter(new ListPagerAdapter(viewlist));	
		
		if (reminderType == 1) {
			viewPager.setCurrentItem(0);
		} else if (reminderType == 4) {	
			viewPager.setCurrentItem(1);
			// A zero-length translate animation with fill-after moves the underline straight to
			// the selected tab; one tab step is cursorOffset * 2 + cursorWidth, so page 2 lies two
			// steps from the start.
			Animation animation = new TranslateAnimation(cursorOffset, cursorOffset * 2 + cursorWidth , 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(0);
			cursorImage.startAnimation(animation);
		} else if (reminderType == 5) {			
			viewPager.setCurrentItem(2);
			Animation animation = new TranslateAnimation(cursorOffset, (cursorOffset * 2 + cursorWidth) * 2, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(0);
			cursorImage.startAnimation(animation);
		} else if (reminderType == 6) {
			viewPager.setCurrentItem(3);
			Animation animation = new TranslateAnimation(cursorOffset,(cursorOffset * 2 + cursorWidth) * 3, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(0);
			cursorImage.startAnimation(animation);
		}
		// Registered after the initial setCurrentItem, so that first jump goes through the
		// zero-length animation above and not through onPageSelected.
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	/**
	 * 初始化动画，这个就是页卡滑动时，下面的横线也滑动的效果，在这里需要计算一些数据
	 */
	private void initCursor() {
		cursorImage = (ImageView) findViewById(R.id.cursor);
		float density = context.getResources().getDisplayMetrics().density;
		// Turns 100 into a pixel width by dividing by the density, rounded to nearest: with
		// density 2.0 this gives (int)(50 + 0.5) = 50.
		cursorWidth = (int)(100f / density + 0.5f);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);     
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Centres the underline within one quarter of the screen: with a width of 1080 and
		// cursorWidth 50, (270 - 50) / 2 = 110.
		cursorOffset = (screenW / 4 - cursorWidth) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		Log.e("dev7", "*******aaa" + screenW);
		Log.e("dev7", "*******bbb" + cursorOffset);
		Log.e("dev7", "*******bbb" + cursorWidth);
		matrix.postTranslate(cursorOffset, 0);
		cursorImage.setImageMatrix(matrix);// 将横线初始位置设置为偏移量处
	}
	
	/**
	 * 头标点击监听
	 */
	public class TabClickListener implements View.OnClickListener {
		/**
		 * Page index this listener opens, from 0 to 3, in the same order as the labels and the
		 * pager pages.
		 */
		private int tabIndex = 0;
		public TabClickListener(int ind) {
			tabIndex = ind;
		}
		/**
		 * Recolours the labels at once, then moves the pager; the pager's own page listener then
		 * animates the underline and recolours the labels again.
		 */
		public void onClick(View v) {
			if (tabIndex == 0) {
				customedText.setTextColor(0xff191919);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff757575);
			} else if (tabIndex == 1) {
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff191919);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff757575);
			} else if (tabIndex == 2) {
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff191919);
				pasttimeText.setTextColor(0xff757575);
			} else if (tabIndex == 3) {
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff191919);
			}
			viewPager.setCurrentItem(tabIndex);
		}
	}
			
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once, when the listener is built, from the values initCursor set. With offset
		 * 110 and width 50, one step is 110 * 2 + 50 = 270, a quarter of 1080 pixels, so pages 2
		 * and 3 sit at 540 and 810.
		 */
		int offset1 = cursorOffset * 2 + cursorWidth;// 页卡1 -> 页卡2 偏移量
		int offset2 = offset1 * 2;// 页卡1 -> 页卡3 偏移量
		int offset3 = offset1 * 3;
		public void onPageScrollStateChanged(int arg0) {
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		/**
		 * Chooses a 300 ms underline slide from the previous page's position to the new one and
		 * marks the new tab. Both the tab colours and the from-position read selectedPage before
		 * it is overwritten below, so the assignment has to stay after the switch.
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:	
					if (selectedPage== 1) {
							animation = new TranslateAnimation(offset1, 0, 0, 0);						
					} else if (selectedPage == 2) {		
						    animation = new TranslateAnimation(offset2, 0, 0, 0);						
					} 
					else if ( selectedPage == 3) {					
						animation = new TranslateAnimation(offset3, 0, 0, 0);						
				} else if (selectedPage == 0) {					
					// Staying on page 0 starts the slide at cursorOffset, which is where the image
					// matrix from initCursor draws the underline.
					animation = new TranslateAnimation(cursorOffset, 0, 0, 0);						
			    }				
				customedText.setTextColor(0xff191919);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff757575);
				break;
				
			case 1:
				if (selectedPage == 0) {
					animation = new TranslateAnimation(cursorOffset, offset1, 0, 0);					
				} 
				else if (selectedPage == 2) {			
					animation = new TranslateAnimation(offset2, offset1, 0, 0);					
				}
				else if (selectedPage == 3) {		
					animation = new TranslateAnimation(offset3, offset1, 0, 0);					
				}
				else if (selectedPage == 1) {					
					animation = new TranslateAnimation(offset1, offset1, 0, 0);					
				}
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff191919);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff757575);
				break;
				
			case 2:	
				if (selectedPage == 0) {
					animation = new TranslateAnimation(cursorOffset, offset2, 0, 0);
				} 
				else if (selectedPage == 1) {			
					animation = new TranslateAnimation(offset1, offset2, 0, 0);
				}
				else if (selectedPage == 3) {		
					animation = new TranslateAnimation(offset3, offset2, 0, 0);					
				}
				else if (selectedPage == 2) {					
					animation = new TranslateAnimation(offset2, offset2, 0, 0);					
				}
				
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff191919);
				pasttimeText.setTextColor(0xff757575);
				break;
				
			case 3:
				if (selectedPage == 2) {
					animation = new TranslateAnimation(offset2, offset3, 0, 0);
				} 
				else if (selectedPage == 1) {			
					animation = new TranslateAnimation(offset1, offset3, 0, 0);
				}
				else if (selectedPage == 0) {		
					animation = new TranslateAnimation(cursorOffset, offset3, 0, 0);					
				}
				else if (selectedPage == 3) {					
					animation = new TranslateAnimation(offset3, offset3, 0, 0);					
				}
				
				customedText.setTextColor(0xff757575);
				rememberText.setTextColor(0xff757575);
				countdownText.setTextColor(0xff757575);
				pasttimeText.setTextColor(0xff191919);
				break;
				
			// Reached only for an index outside 0 to 3, which the four-page adapter does not
			// produce; it sends the underline back to the first tab and keeps the current colours.
			default:
				if (selectedPage == 1) {
					animation = new TranslateAnimation(offset1, 0, 0, 0);
				} 
				else if (selectedPage == 2) {			
					animation = new TranslateAnimation(offset2, 0, 0, 0);
				}
				else if (selectedPage == 3) {		
					animation = new TranslateAnimation(offset3, 0, 0, 0);					
				}
				else if (selectedPage == 0) {					
					animation = new TranslateAnimation(cursorOffset, 0, 0, 0);					
				}
				break;
			}
			selectedPage = arg0;
			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(300);
				cursorImage.startAnimation(animation);
			}
			// Flags the menu for a rebuild so that the delete item follows the page now shown.
			menuNeedsRefresh = 1;
	        invalidateOptionsMenu();
		}
	}
	/**
	 * Starts (or brings back) the child activity under the given key and returns its window's
	 * decor view to use as a pager page.
	 */
	private View startTabActivity(String id, Intent intent) {
		return this.localActivityManager.startActivity(id, intent).getDecorView();
	}
	/**
	 * Serves a fixed list of views that is built up front. Pages are added to and removed from the
	 * pager on demand but never re-created, and nothing is saved or restored across state changes.
	 */
	public class ListPagerAdapter extends PagerAdapter {
		List<View> views = new ArrayList<View>();
		public ListPagerAdapter(ArrayList<View> theviews) {
			views = theviews;
		}
		/**
		 * Detaches the page view from the pager only; the child activity that owns it keeps
		 * running.
		 */
		public void destroyItem(ViewGroup pViewPager, int pPosition, Object pObject) {
			((ViewPager) pViewPager).removeView(views.get(pPosition));
		}
		public int getCount() {
			return views.size();
		}
		/**
		 * Returns the view itself as the page key, which is why isViewFromObject below compares by
		 * identity.
		 */
		public Object instantiateItem(View pViewPager, int pPosition) {
			((ViewPager) pViewPager).addView(views.get(pPosition));
			return views.get(pPosition);
		}
		public boolean isViewFromObject(View pView, Object pObject) {
			return (pView == pObject);
		}
		public void restoreState(Parcelable pState, ClassLoader pLoader) {
		}
		public Parcelable saveState() {
			return null;
		}
		public void finishUpdate(View pView) {
		}
	}
	
	 @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	        // Returning false when reminderId is -1 tells the framework not to show the menu, so a
	        // new item has no delete action.
	        boolean result = true;
	        if (reminderId != -1L) {
	            MenuInflater inflater = getMenuInflater();
	            inflater.inflate(R.menu.actionbar_delete, menu);
	        } else {
	            result = false;
	        }
	        return result;
    }
	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
         // The Up arrow behaves like the back key.
         if (itemId == android.R.id.home) {
        	onBackPressed();
        }else if (itemId == R.id.action_delete) {
				showDeleteDialog();
            } else {
            	result = super.onOptionsItemSelected(item);
		}
        return result;
    }
	 
	 private void showDeleteDialog() {
		 // Shows a confirm dialog. OK runs the delete that matches the stored type and then closes
		 // the screen; the other button does nothing beyond closing the dialog.
		 if (reminderId != -1L) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.confirm_dialog_title));
				builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Types 4, 5 and 6 each have their own delete call; every other type,
						// including 1, goes to deleteReminder.
						if (reminderType == 4) {
							ReminderUtils.deleteRemember(MainActivity.this, reminderId);
						} else if (reminderType == 5) {
							ReminderUtils.deleteCountdown(MainActivity.this, reminderId);
						} else if (reminderType == 6) {
							ReminderUtils.deletePasttime(MainActivity.this, reminderId);
						} else {
							ReminderUtils.deleteReminder(MainActivity.this, reminderId);
						}
						finish();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.discard_label), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
	 }	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	        // Rebuilt only after a page change. The delete item appears only when the page shown
	        // is the one that matches the stored type: for example, a type 4 row shows delete on
	        // page 1 and on no other page.
	        if (menuNeedsRefresh == 1) {
	            menu.clear();
	            MenuInflater inflater = getMenuInflater();
	            if (reminderId != -1L) {
	                if (selectedPage == 0 && reminderType == 1) {
	                    inflater.inflate(R.menu.actionbar_delete, menu);
	                } else if (selectedPage == 1 && reminderType == 4) {
	                    inflater.inflate(R.menu.actionbar_delete, menu);
	                } else if (selectedPage == 2 && reminderType == 5) {
	                    inflater.inflate(R.menu.actionbar_delete, menu);
	                } else if (selectedPage == 3 && reminderType == 6) {
	                    inflater.inflate(R.menu.actionbar_delete, menu);
	                }
	            }
	        }
	        return super.onPrepareOptionsMenu(menu);
    }
}
