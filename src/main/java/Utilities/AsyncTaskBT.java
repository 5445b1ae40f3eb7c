/*
 * Watchdog that cancels an AsyncTask if it is still pending or running once a delay has passed;
 * run() only schedules the check on a Handler, so the task itself must be started separately.
 */
package Utilities;

import android.os.AsyncTask;
import android.os.Handler;

public class AsyncTaskBT implements Runnable {
	
	AsyncTask<Void, Void, String> mAT;
	int time;
	Handler mHandler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING) {
				mAT.cancel(true);				
			}
		}
	};
	
	public AsyncTaskBT(AsyncTask<Void, Void, String> at, int ti){
		this.mAT = at;
		this.time = ti;
	}
	
	public void setTime(int ti){
		this.time = ti;
	}
	
	public void setAsyncTask(AsyncTask<Void, Void, String> at){
		this.mAT = at;
	}

	@Override
	public void run() {
		// The delay is read when run() is called, but mAT is read only when the check fires, so
		// setAsyncTask after run() changes which task gets cancelled.
		mHandler.postDelayed(runnable, time);
	}

}
