/*
 * Simulates a progress bar while a contact sync runs. A ProgressTicker thread raises a tick by one
 * every sleepInterval, up to 98, and reports it through updateProgress; adjustSleepInterval then
 * speeds or slows the pace by comparing that value with the real one given to setProgress.
 * updateSleepInterval seeds the pace from a time estimate built from the checksum results and the
 * CONTACT_SYNC_RULE preference, so the setters should be called before it. start2 works only once
 * because a Thread cannot be restarted, and stop ends the ticker for good.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.progress;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.SyncCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

/**
 * 进度条模拟增长；
 */
public class ProgressEstimator {
	/**
	 * Milliseconds between ticks; the estimate thread and adjustSleepInterval write it, and the
	 * ticker reads it.
	 */
	private int sleepInterval = 1000;
	/**
	 * Real progress from setProgress, compared with currentProgress, which holds the last
	 * simulated value sent to the listener.
	 */
	private int reportedProgress;
	private int currentProgress;

	private ContactChecksumResult contactChecksum;
	private SyncCheckResult portraitChecksum;
	private ProgressListener2 progressListener;
	private int estimatedTime;
    private ProgressTicker ticker;
	private Context context = ContextUtil.getContext();
	
	private ContactDataOperator contactOperator;
 
	public ProgressEstimator(ProgressListener2 listener) {
		assert(context != null);
		contactOperator = ContactDaoFactory.createDao();
		progressListener = listener;
        ticker = new ProgressTicker();
	}

    public void start2() {
		ticker.start();
	}
	
    public void stop() {
        ticker.terminate();
    }

    public void pause() {
        ticker.pause();
    }
    
    public void resume() {
        ticker.resumeTicking();
    }
	
	public void updateSleepInterval(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				float estimateTime = estimateTotalTime();
				// The cast applies to estimateTime alone, so the seconds are truncated before
				// scaling and then divided by the percent left. For example, 12.9 s at progress 20
				// gives 12*1000/80 = 150 ms, which the next adjustment raises to 200; a
				// currentProgress of 100 would divide by zero.
				estimatedTime = (int) estimateTime * 1000 / (100 - currentProgress);
				sleepInterval = estimatedTime;
			}
		}).start();
	}
	

	/**
	 * 估计传输的时间；（秒）
	 * @return (秒)
	 */
	private float estimateTotalTime() {
		return estimateContactTime() + estimatePortraitTime(); 
	}

	private float estimateContactTime(){
		return LightCostEstimate.estimate(countContacts(), countPortraits());
	}
	
	/**
	 * Sync type 1 counts every local contact. Otherwise rule 1 sums all six change lists, rule 2
	 * counts none and any other rule sums the three C-prefixed lists; a null checksum gives 0.
	 */
	private int countContacts() {
		int backupContacts = 0;
		if (contactChecksum != null) {
			if (contactChecksum.getSyncType() == 1) {
				backupContacts = contactOperator.count();
			} else {
				final int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
				switch (syncRule) {
				case 1:
					backupContacts = contactChecksum.getCAddCids().size()
							+ contactChecksum.getCDiffSids().size()
							+ contactChecksum.getCDelSids().size()
							+ contactChecksum.getSAddSids().size()
							+ contactChecksum.getSDiffSids().size()
							+ contactChecksum.getSDelSids().size();
					break;
				case 2:
					backupContacts = 0;
					break;
				default:
					backupContacts = contactChecksum.getCAddCids().size()
							+ contactChecksum.getCDiffSids().size()
							+ contactChecksum.getCDelSids().size();
					break;
				}
			}
		}
		return backupContacts;
	}

	/**
	 * Rule 1 adds the two C-prefixed id lists, the S diff array length and the S delete list; rule
	 * 2 gives 0, and other rules use only the two C-prefixed lists.
	 */
	private int countPortraits() {
		int backupPortraits = 0;
		if (portraitChecksum != null) {
			final int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 1:
				backupPortraits = portraitChecksum.getCDiffIds().size() +
		         portraitChecksum.getCAddIds().size() +
		         portraitChecksum.getSDiffArray().length() + 
		         portraitChecksum.getSDelIds().size();
				break;
			case 2:
				backupPortraits = 0;
				break;
			default:
				backupPortraits = portraitChecksum.getCDiffIds().size() +
				         portraitChecksum.getCAddIds().size();
				break;
			}
		}
		return backupPortraits;
	}

	private float estimatePortraitTime() {
		return HeavyCostEstimate.estimate(countContactsForCost(), countPortraitsForCost());
	}
	
	/**
	 * Rules are swapped from countContacts: rule 2 sums all six lists, rule 1 gives 0 and other
	 * rules sum the three S-prefixed lists; the sync type is not checked.
	 */
	private int countContactsForCost() {
		int backupContacts = 0;
		if (contactChecksum != null) {
			final int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 2:
				backupContacts = contactChecksum.getSDiffSids().size() +
						contactChecksum.getSDelSids().size() +
						contactChecksum.getSAddSids().size() +
						contactChecksum.getCDiffSids().size() + 
						contactChecksum.getCDelSids().size() + 
						contactChecksum.getCAddCids().size();
				break;
			case 1:
				backupContacts = 0;
				break;
			default:
				backupContacts = contactChecksum.getSDiffSids().size() +
						contactChecksum.getSDelSids().size() +
						contactChecksum.getSAddSids().size();
				break;
			}
		}
		return backupContacts;
	}
	
	/**
	 * Null lists and arrays count as 0. Rule 2 adds the C diff ids to the S diff and add arrays,
	 * rule 1 gives 0, and other rules count only the S arrays.
	 */
	private int countPortraitsForCost() {
		int backupPortraits = 0;
		if (portraitChecksum != null) {
			final int syncRule = Prefs.getInt("CONTACT_SYNC_RULE", 0);
			switch (syncRule) {
			case 2:
				backupPortraits = (portraitChecksum.getCDiffIds() 	== null ? 0 : portraitChecksum.getCDiffIds().size()) +
	                              (portraitChecksum.getSDiffArray() == null ? 0 : portraitChecksum.getSDiffArray().length()) + 
	                              (portraitChecksum.getSAddArray()  == null ? 0 : portraitChecksum.getSAddArray().length());
				break;
			case 1:
				backupPortraits = 0;
				break;
			default:
				backupPortraits = (portraitChecksum.getSDiffArray() == null ? 0 : portraitChecksum.getSDiffArray().length()) + 
	                              (portraitChecksum.getSAddArray()  == null ? 0 : portraitChecksum.getSAddArray().length());
				break;
			}
		}
		
		return backupPortraits;
	}
	/**
	 * 根据实际进度调整休眠间隔；
	 */
	private void adjustSleepInterval() {
		// At 1000 ms with currentProgress 30 and reportedProgress 15 the gap is 15, so the
		// interval grows to 1600; with reportedProgress 45 it shrinks to 600. A gap within 10
		// either way leaves it unchanged, and the result is clamped to 200–6000 ms.
		int tmpInternal = sleepInterval;
		if (currentProgress - reportedProgress > 10) {
			//过快；
			tmpInternal += 600;
		} else if (currentProgress - reportedProgress < -10) {
			//过慢；
			tmpInternal -= 400;
		}
		
		if (tmpInternal > 6*1000) {
			tmpInternal = 6*1000;
		}
		
		if (tmpInternal < 200) {
			tmpInternal = 200;
		}
		
		sleepInterval = tmpInternal;
	}

	public void setContactChecksum(ContactChecksumResult contactChecksumResult) {
		contactChecksum = contactChecksumResult;

	}
	
	public void setPortraitChecksum(SyncCheckResult portraitChecksumResponse) {
		portraitChecksum = portraitChecksumResponse;
	}

	public void setProgress(int progress) {
		reportedProgress = progress;
	}
	
	public void updateProgress(int curProgress){
		currentProgress = curProgress;
		if(progressListener != null){
			progressListener.onProgress(currentProgress, 100);
		}
	}

	public interface ProgressListener2 {
		public void onProgress(int currentProgress, int maxProgress);
	}

	/**
	 * 每个休眠间隔进度加一，最高到98；
	 */
    class ProgressTicker extends Thread {
        /**
         * Volatile, so pause, resume and terminate calls from other threads reach the loop.
         */
        volatile boolean ticking = true;
        volatile boolean alive = true;
        
        int tick = 0;

        @Override
        public void run() {
            // terminate takes effect once any sleep in progress ends; an interrupt is printed and
            // the loop carries on.
            while (alive) {
                if (ticking) {
                        // The first tick reports 1; once the tick reaches 98, each later tick
                        // reports 98 again.
                        tick += 1;
                        //最多到98；
                        tick = tick > 98 ? 98 : tick;
                        updateProgress(tick);
                        adjustSleepInterval();
                        try {
                            Thread.sleep(sleepInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
        
        public void terminate(){
            alive = false;
        }

        public void pause() {
            ticking = false;
        }
        
        public void resumeTicking() {
            ticking = true;
        }
    }

   
    /**
     * 轻操作的耗时模型；
     */
   private static class LightCostEstimate{
 	  private static final float CONTACT_FIXEDCOST = 8F;
 	    private static final float PER_100CONTACT_COST = 0.45F;
 	    private static final float PER_PORTRAIT_COST = 2.2F;
 	  
 	   /**
 	    * Integer division counts whole hundreds plus one block, so 250 contacts and 3 portraits
 	    * give (2+1)*0.45 + 3*2.2 + 8 = 15.95 s; with neither, the result is 0 and no fixed cost
 	    * applies.
 	    */
 	   public static float  estimate(int contactNumber,int portraitNumber){

 		    if (contactNumber <=0 && portraitNumber <= 0) {
 	            return 0;
 	        }
 	        float contactCost = 0;
 	        if (contactNumber > 0) {
 	            contactCost = (contactNumber / 100 + 1)  * PER_100CONTACT_COST;
 	        }
 	        float portraitCost = 0;
 	        if (portraitNumber > 0){
 	            portraitCost = portraitNumber * PER_PORTRAIT_COST;
 	        }
 	        return CONTACT_FIXEDCOST + contactCost + portraitCost;
 	   
 	   }
   }
   
   /**
    * 重操作的耗时模型；
    */
    private static class HeavyCostEstimate{
    	private static final float CONTACT_FIXEDCOST = 17F;
        private static final float PER_100CONTACT_COST = 4.8F;
        private static final float PER_PORTRAIT_COST = 1.8F;
    	
    	  /**
    	   * Same shape as the light model with larger fixed and per-hundred costs: 250 contacts
    	   * and no portraits give 17 + 3*4.8 = 31.4 s.
    	   */
    	  public static float  estimate(int contactNumber,int portraitNumber){
    		  
    		    if (contactNumber <=0 && portraitNumber <= 0) {
    	            return 0;
    	        }
    	        float contactCost = 0;
    	        if (contactNumber > 0) {
    	            contactCost = (contactNumber / 100 + 1)  * PER_100CONTACT_COST;
    	        }
    	        float portraitCost = 0;
    	        if (portraitNumber > 0){
    	            portraitCost = portraitNumber * PER_PORTRAIT_COST;
    	        }
    	        return  CONTACT_FIXEDCOST + contactCost + portraitCost;
    	   
    	   }
    }
}
