/*
 * Screen for browsing the log files in the directory given by LogUtils.logWriteDir. It has a file
 * list and a WebView pane that shows one file's lines as escaped HTML, and item clicks and the
 * back key swap the two layouts. findLogFiles keeps mLogFiles and mLogList index-aligned and
 * rebuilds both on create and after deletion, so a list position maps to a file. The buttons open
 * a delete confirmation, open a meta-data dialog, or only log.
 */
package com.meltara.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.meltara.szcommon.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatActivity extends FragmentActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private static final String TAG = FormatDebug.closelyCallOuterClassName();
	private final static FormatDebug D = new FormatDebug(TAG);
	private View mLayoutLogFiles = null;
	private View mLayoutDisplayLog = null;
	private ListView mLogView = null;
	private WebView mWebView = null;
	/**
	 * Files in list order; empty while mLogList holds a single status message.
	 */
	private List<File> mLogFiles = new ArrayList<File>();
	private List<String> mLogList = new ArrayList<String>();
	private BaseAdapter mLogAdapter = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated layout uses this theme.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		setContentView(R.layout.activity_logcat);
		// initUi must run first: findLogFiles notifies mLogAdapter, which initUi creates.
		initUi();
		findLogFiles();
	}
	
	private void initUi(){ 
		//初始化
		mLogView = this.findViewById(R.id.lv_logcat);
		mLogAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLogList);
		mLogView.setAdapter(mLogAdapter);
		mLogView.setOnItemClickListener(this);
		
		mWebView = this.findViewById(R.id.wv_display_logcat);
		mLayoutLogFiles = this.findViewById(R.id.layout_show_log_files);
		mLayoutDisplayLog = this.findViewById(R.id.layout_display_logcat);
		
		//按钮初始化
		findViewById(R.id.btn_clean_files).setOnClickListener(this);
		findViewById(R.id.btn_send_log).setOnClickListener(this);
		findViewById(R.id.btn_umeng_meta).setOnClickListener(this);
	}
	
	private void findLogFiles()
	{
		//路径检查
		mLogFiles.clear();
		mLogList.clear();
		String logPath = LogUtils.logWriteDir(this);
		File logDir = null == logPath ? null : new File(logPath);
		// A missing, absent or unwritable directory, a failed listing and an empty one each show
		// one status row with no matching file.
		if(null == logDir || !logDir.exists() || !logDir.canWrite())
		{
			mLogList.add("没有发现崩溃日志目录");
			mLogAdapter.notifyDataSetChanged();
			return;
		}
		File[] childs = logDir.listFiles();
		if(null == childs)
		{
			mLogList.add("获取崩溃日志文件列表失败");
			mLogAdapter.notifyDataSetChanged();
			return;
		}
		int size = childs.length;
		if(0 == size)
		{
			mLogList.add("崩溃文件存储数量: " + size);
			mLogAdapter.notifyDataSetChanged();
			return;
		}
		File f = null;
		// Inserting at index 0 reverses the listing order and numbers rows from 1: for files f0,
		// f1, f2 the list reads 1 f2, 2 f1, 3 f0.
		for(int i = 0; i < size; i++)
		{
			f = childs[i];
			mLogFiles.add(0, f);
			mLogList.add(0, (size - i) + "  " + f.getAbsolutePath());
		}
		mLogAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( event.getAction() != KeyEvent.ACTION_DOWN)
		{
			return super.dispatchKeyEvent(event);
		}
		//按下返回键
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mLayoutDisplayLog.getVisibility() == View.VISIBLE)
		{
			// Back pressed while a log is shown swaps back to the file list and consumes the
			// event.
			mLayoutDisplayLog.setVisibility(View.INVISIBLE);
			mLayoutLogFiles.setVisibility(View.VISIBLE);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_clean_files)
		{
			D.debug("clean logs");
			showDeleteLogDialog();
		}
		else if(view.getId() == R.id.btn_send_log)
		{
			// This button only writes a debug line.
			D.debug("send log");
		}
		else if(view.getId() == R.id.btn_umeng_meta)
		{
			showUmengMetaDialog();
		}
	}
	
	private void showUmengMetaDialog(){
		StringBuilder meta = new StringBuilder();
		try {
			Bundle data = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(null != data)
			{
				for(String key : data.keySet())
				{
					if(key.startsWith("UMENG"))
					{
						// Matching entries are joined as key: value with newlines between them. A
						// missing package or no match gives the fallback message.
						meta.append(meta.length() == 0 ? "" : "\n").append(key).append(": ").append(data.get(key));
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logcat_umeng_meta);
		builder.setMessage(meta.length() == 0 ? "没有发现友盟meta-data" : meta.toString());
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}
	
	private void showDeleteLogDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否删除崩溃日志?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteLogFiles();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void deleteLogFiles()
	{
		String logPath = LogUtils.logWriteDir(this);
		File logDir = null == logPath ? null : new File(logPath);
		if(null == logDir || !logDir.exists() || !logDir.canWrite())
		{
			return;
		}
		File[] childs = logDir.listFiles();
		if(null == childs)
		{
			return;
		}
		for(File f : childs)
		{
			// File.delete removes only files and empty directories; its result is not checked, and
			// the list is rebuilt afterwards.
			f.delete();
		}
		findLogFiles();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String s = "";
		// Status rows have no file: with an empty mLogFiles, position 0 gives -1 < 0, and the
		// WebView shows this message without switching panes.
		if(mLogFiles.size() - 1 < position)
		{
			s = "out of bound, mLogFiles size: " + mLogFiles.size() + ", position: " + position;
			mWebView.loadData(s, "text/html", "utf-8");
			return;
		}
		File f = mLogFiles.get(position);
		if(!f.exists()) 
		{
			// A file gone since listing leaves the panes unchanged.
			return;
		}
		InputStream is = null;
		InputStreamReader sReader = null;
		BufferedReader reader = null;
		try {
			is = new FileInputStream(f);
			// Decoded as UTF-8; each line becomes one paragraph.
			sReader = new InputStreamReader(is, "utf-8");
			reader = new BufferedReader(sReader);
			StringBuilder builder = new StringBuilder();
			builder.append("<html><body>");
			String line = null;
			while((line = reader.readLine()) != null)
			{
				builder.append("<p>");
				// 转义日志内容,避免被当作 HTML 解析
				builder.append(TextUtils.htmlEncode(line));
				builder.append("</p>");
			}
			builder.append("</body></html>");
			s = builder.toString();
		} catch (IOException e) {
			// On a read error s stays empty, so a blank page is still loaded and the panes switch.
			e.printStackTrace();
		}
		finally {
			try {
				if(null != reader) {
					// Closing the reader also closes the wrapped streams, so the later closes do
					// nothing.
					reader.close();
					reader = null;
				}
				if(null != sReader) {
					sReader.close();
					sReader = null;
				}
				if(null != is) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mWebView.loadData(s, "text/html", "utf-8");
		mLayoutDisplayLog.setVisibility(View.VISIBLE);
		mLayoutLogFiles.setVisibility(View.INVISIBLE);
	}
}
