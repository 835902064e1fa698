/*
 * Base for crash handlers: package-private final entry points run a subclass hook and, except for
 * safe mode, then save the throwable to a log file. Each entry point catches any Throwable, so a
 * failure while handling only prints its own trace. Saving shows a toast first and is throttled
 * through mLastTime, which all three saving paths share.
 */
package com.meltara.crash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.meltara.log.LogUtils;

import java.io.File;

/**
 * 异常捕获处理器
 */
public abstract class AbstractExceptionHandler {
	private Context mContext;
	private String mDeviceInfo;
	private Toast mToast;
	/**
	 * Time of the last accepted save; starting at 0 lets the first crash through.
	 */
	private long mLastTime = 0L;
	
	public AbstractExceptionHandler(Context context) {
		mContext = context;
		try {
			// Collected once and reused for every saved crash; stays null if collection throws.
			mDeviceInfo = LogUtils.getDeviceInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void uncaughtExceptionHappened(Thread thread, Throwable throwable) {
		try {
			onUncaughtExceptionHappened(thread, throwable);
			saveCrash2sdcard(throwable);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	final void bandageExceptionHappened(Throwable throwable) {
		try {
			onBandageExceptionHappened(throwable);
			saveCrash2sdcard(throwable);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other entry points, this one only runs its hook and writes no log.
	 */
	final void enterSafeMode() {
		try {
			onEnterSafeMode();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	final void mayBeBlackScreen(Throwable throwable) {
		try {
			onMayBeBlackScreen(throwable);
			saveCrash2sdcard(throwable);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 捕获未捕获异常
	 * @param thread
	 * @param ex
	 */
	protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable ex);
	
	/**
	 * 崩溃后勤处理
	 * @param ex
	 */
	protected abstract void onBandageExceptionHappened(Throwable ex);
	
	/**
	 * 进入安全模式
	 */
	protected abstract void onEnterSafeMode();
	
	/**
	 * 可能为黑屏异常捕获
	 * @param ex
	 */
	protected void onMayBeBlackScreen(Throwable ex)
	{}
	
	/**
	 * 保存错误栈信息到文件
	 * @param throwable
	 */
	private void saveCrash2sdcard(final Throwable throwable)
	{	
		long nowTime = System.currentTimeMillis();
		final long MAX_INTERVAL = 1500L;
		// Saves within 1.5 s of the last accepted one are dropped: after a save at 0 ms, a crash
		// at 1000 ms is skipped and one at 1600 ms is saved.
		if(nowTime - mLastTime < MAX_INTERVAL){
			return;
		}
		// Set before the directory checks, so a save that then cannot write still blocks the next
		// 1.5 s.
		mLastTime = nowTime;
		showToast();
		String writeDir = LogUtils.logWriteDir(mContext);
		if (null == writeDir)
		{
			return;
		}
		String logFileName = LogUtils.logFileName(mContext);
		File writeFile = new File(writeDir, logFileName);
		if (!writeFile.getParentFile().canWrite())
		{
			return;
		}
		LogUtils.writeStackTrace(mContext, writeFile, mDeviceInfo, throwable);
	}
	

	private void showToast(){
		// The crash may come on any thread: the toast is made and shown on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (null == mToast)
				{
					mToast = Toast.makeText(mContext, "很抱歉,程序出现异常,正在保存崩溃日志", Toast.LENGTH_LONG);
				}
				mToast.show();
			}
		});
	}
}
