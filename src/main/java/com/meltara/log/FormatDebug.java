/*
 * Tagged debug logging that is gated by a global static flag and a per-instance flag, and both
 * must be on. Messages go through an IWriter, by default logcat at debug level. Ones over 3000
 * characters are split into numbered chunks between begin and end markers. Tags and optional
 * method-and-line prefixes come from walking the current stack to the first frame outside this
 * class. Static helpers append a tagged line, or a throwable's message and frames, to a file.
 */
package com.meltara.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 日志工具类,要避免打印大日志
 */
public class FormatDebug
{
	/**
	 * Static, so enabling it through any instance turns on output for all of them; it starts off.
	 */
	private static boolean sIsDebugGlobal = false;
	private boolean mIsDebugLocal = true;
	//logcat 最大打印日志的长度
	private static final int LOG_MAX = 3000;
	private final String TAG;

	interface IWriter
	{
		void write(String tag, String log);
	}
	
	private static final IWriter sDefaultWriter = new IWriter() {
		@Override
		public void write(String tag, String log) {
			Log.d(tag, log);
		}
	};

	public FormatDebug()
	{
		this.TAG = closelyCallOuterClassName();
	}
	
	public FormatDebug(String tag)
	{
		TAG = tag;
	}
	
	public <T> FormatDebug(Class<T> clazz)
	{
		this.TAG = clazz.getSimpleName();
	}
	
	public FormatDebug(Object thiz)
	{
		this.TAG = thiz.getClass().getSimpleName();
	}

	/**
	 * 最临近调用点的外部类的名字
	 * @return
	 */
	public static String closelyCallOuterClassName()
	{
		StackTraceElement e = closelyCallStackTraceElement();
		String className = e.getClassName();
		// Keeps the text between the last dot and the first dollar sign: com.x.Outer$Inner gives
		// Outer, and a name with no dot or no dollar keeps that end whole.
		int begin = className.lastIndexOf('.');
		int end = className.indexOf('$');
		if(-1 == begin)
		{
			begin = 0;
		}
		else
		{// 跳过点
			begin = begin + 1;
		}
		if(-1 == end)
		{
			end = className.length();
		}
		return className.substring(begin, end);
	}
	
	private static StackTraceElement closelyCallStackTraceElement()
	{
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		//sCurCallCounts 不管调用多少级,只保留1级距离
		int sCurCallCounts = 0;
		StackTraceElement e = null;
		// Frames are scanned from the top, and frames before the first one of this class are
		// passed over because the count is still zero. The first frame of another class after at
		// least one of this class is the caller. If there is no such frame, the last frame is
		// returned.
		for (int i = 0; i < elements.length; i++)
		{
			e = elements[i];
			if(TextUtils.equals(FormatDebug.class.getName(), e.getClassName()))
			{
				sCurCallCounts++;
			}
			else
			{
				if(sCurCallCounts > 0)
				{
					break;
				}
			}
		}
		return e;
	}
	
	public void enableGlobalDebug(boolean enable)
	{
		sIsDebugGlobal = enable;
	}

	public void enableLocalDebug(boolean enable)
	{
		this.mIsDebugLocal = enable;
	}

	public void debug(final String log)
	{
		debug(TAG, log, sDefaultWriter, false);
	}
	
	/**
	 * 打印调用这个方法的函数名和行号
	 * @param log
	 */
	public void debug2(final String log)
	{
		debug(TAG, log, sDefaultWriter, true);
	}
	
	public void debug3(String format, Object... args)
	{
		this.debug(TAG, String.format(format, args), sDefaultWriter, false);
	}

	public void debug(final String tag, final String log) {
		debug(tag, log, sDefaultWriter, false);
	}

	public void debug(String tag, String log, IWriter writer, boolean prefixCallFunName) {
		if (!sIsDebugGlobal) {
			return;
		}
		if (!mIsDebugLocal) {
			return;
		}
		if(prefixCallFunName)
		{
			StackTraceElement e = FormatDebug.closelyCallStackTraceElement();
			// Resolved from inside debug, so the prefix names the first method outside this class,
			// giving for example foo()<42>  message.
			log = e.getMethodName() + "()" + "<" + e.getLineNumber() + ">  " + log;
		}
		int len = log.length();
		if(len < LOG_MAX + 1)
		{
			writer.write(tag, log);
		}
		else
		{
			String szline = null;
			int beginIndex = 0;
			int line = 0;
			writer.write(tag, "max length ==begin==");
			// A 7000-character log gives chunks 0-3000 and 3000-6000 here, then 6000-7000 as
			// line[2]; a 6000-character one leaves 3000-6000 for the remainder branch as line[1].
			while(beginIndex + LOG_MAX < len)
			{
				szline = "line[" + line + "]: ";
				writer.write(tag, szline + log.substring(beginIndex, beginIndex + LOG_MAX));
				beginIndex = beginIndex + LOG_MAX;
				line++;
			}
			if(beginIndex < len)
			{
				szline = "line[" + line + "]: ";
				writer.write(tag, szline + log.substring(beginIndex, len));
			}
			writer.write(tag, "max length ==end==");
		}
	}
	
	public void debug2file(String log)
	{
		// Only the global flag is checked here, not the local one.
		if(!sIsDebugGlobal)
		{
			return;	
		}
		debug2file("/sdcard/log1.txt", TAG, log);
	}
	
	public static void debug2file(String path, String tag, String log)
	{
		// Appends, creating the file first if needed; the tag and log are joined by three spaces
		// and encoded with the default charset.
		File f = new File(path);
		if(!f.exists())
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		FileOutputStream os = null;
		BufferedOutputStream buf = null;
		try
		{
			os = new FileOutputStream(path, true);
			buf = new BufferedOutputStream(os);
			String format = tag + "   " + log;
			buf.write(format.getBytes());
			buf.write('\n');
			buf.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(null != buf)
				{
					buf.close();
					buf = null;
				}
				if(null != os)
				{
					os.close();
					os = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 将错误栈信息保存在指定的文件中
	 * @param path
	 * @param thr
	 */
	public static void saveThrowable2File(String path, Throwable thr)
	{
		File f = new File(path);
		if(!f.exists())
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		FileOutputStream os = null;
		BufferedOutputStream buf = null;
		try
		{
			os = new FileOutputStream(path, true);
			buf = new BufferedOutputStream(os);
			if(null != thr.getMessage())
			{
				buf.write(thr.getMessage().getBytes());
			}
			else
			{
				buf.write("error message null".getBytes());
			}
			buf.write('\n');
			buf.flush();
			// Only this throwable's own frames are written, one per line; causes are not.
			StackTraceElement[] elements = thr.getStackTrace();
			for (StackTraceElement e : elements)
			{
				buf.write(e.toString().getBytes());
				buf.write('\n');
				buf.flush();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(null != buf)
				{
					buf.close();
					buf = null;
				}
				if(null != os)
				{
					os.close();
					os = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
