package com.meltara.clientcommon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds the callback only weakly, so queued messages do not keep its owner reachable.
 */
public class WeakReferenceHandler extends Handler
{
	private WeakReference<IHandlerCallback> mReference = null;

	public WeakReferenceHandler(IHandlerCallback callback)
	{
		mReference = new WeakReference<IHandlerCallback>(callback);
	}
	
	public WeakReferenceHandler(Looper looper, IHandlerCallback callback)
	{
		super(looper);
		mReference = new WeakReference<IHandlerCallback>(callback);
	}
	
	public WeakReferenceHandler()
	{}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Null without a callback or once it has been collected; the message is then dropped silently.
		IHandlerCallback cb = null == mReference ? null : mReference.get();
		if (null != cb)
		{
			cb.handleMessage(msg);
		}
	}
	
	/**
	 * 消息处理回调
	 *
	 */
	public interface IHandlerCallback
	{
		/**
		 * 消息处理
		 * @param msg
		 */
		void handleMessage(Message msg);
	}
}
