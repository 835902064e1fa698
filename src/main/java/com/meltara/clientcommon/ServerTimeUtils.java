package com.meltara.clientcommon;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Stores a server timestamp with the local clock reading taken when it was saved. Server time is
 * later estimated as the saved remote value plus the local time elapsed since then.
 */
public class ServerTimeUtils
{
	/* 盐值对应的字符串 */
	private static final String SEEDS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/* 随机盐长度 */
	private static final int SALT_LENGTH = 6;

	public static final String ITEM_CUSTOM_VOD_REMOTE_TIMESTAMP = "item_custom_vod_remote_timestamp";
	public static final String ITEM_CUSTOM_VOD_LOCAL_TIMESTAMP = "item_custom_vod_local_timestamp";


	/**
	 * <b>保存服务器的时间戳</b>
	 * <p>
	 * 从我们服务器返回的时间戳保存到本地，越快越好。减少误差
	 * 
	 * @param remoteTS 从服务器返回的时间戳
	 */
	public static void saveServerTime(Context context,long remoteTS){
		Prefs prefs = Prefs.getInstance(context);
		// The local clock is read right after the remote value is saved, so the pair stays as
		// close together as possible. Both go to store 3.
		prefs.save(3, ITEM_CUSTOM_VOD_REMOTE_TIMESTAMP, remoteTS);
				
		long localTS = System.currentTimeMillis();
		prefs.save(3, ITEM_CUSTOM_VOD_LOCAL_TIMESTAMP, localTS);
	}

	/**
	 * <b>生成随机盐 6位</b>
	 * <p>
	 * Tips: 推荐使用private修饰，如外部调用，请注意该方法所返回的随机盐与生成的校验值是对应的
	 */
	public static String genSalt()
	{
		// 6 characters drawn from a 36-character set give 36^6 = 2,176,782,336 possible salts.
		StringBuilder ret = new StringBuilder(SALT_LENGTH);
		SecureRandom rand = new SecureRandom();
		for (int i = 0; i < SALT_LENGTH; i++)
		{
			/* 取SEEDS字符集长度作为上限索引 */
			int position = rand.nextInt(SEEDS.length());
			ret.append(SEEDS.charAt(position));
		}
		return ret.toString();
	}

	/**
	 * 有时间戳得到个校准后的时间戳
	 * it is calibration remote timestamp
	 * @param context
	 * @return
	 */
	public static long getCustomVodRequestTimestamp(Context context){
		
		/*
		 *  获取差值计算得到的远程时间戳
		 *  
		 *  typically we calculate this value ,and save it here,
		 *  and then the local verify code is come from this timestamp,
		 *  not current timestamp.
		 */
		
		/*
		 * 先获取自定义服务器返回的时间戳
		 * fetch custom vod timestamp
		 */
		long remoteTimestamp = (long)
				Prefs.getInstance(context).get(3, ITEM_CUSTOM_VOD_REMOTE_TIMESTAMP, -1L);
		// 如果没有取得，则使用当前系统的时间戳
		if ( remoteTimestamp == -1 ){
			// -1 is the sentinel both for never saved and for cleared by cleanCalibrationTime.
			return System.currentTimeMillis();
		}
		
		
		long localTimestamp = (long)Prefs.getInstance(context).get(3, ITEM_CUSTOM_VOD_LOCAL_TIMESTAMP, -1L);
		if ( localTimestamp == -1 ){
			return System.currentTimeMillis();
		}
		
		
		//当前系统的真实时间戳
		long currentTS = System.currentTimeMillis();
		
		/*
		 * 异常情况下，如果用户本地时间调小，则使用本地时间
		 * if user modify time duting the internet , the value of curTimestamp may be small than localTS
		 */
		if ( currentTS < localTimestamp ){
			return currentTS;
		}
		// Example: remote 1,000,000, local 400,000, now 400,500 gives 1,000,500.
		return calcCurrentRemoteTimeStamp(remoteTimestamp,localTimestamp,currentTS);
	}
	
	/**
	 * calculate to access server time stamp
	 * @param remoteTimestamp
	 * @param localTimestamp
	 * @return
	 */
	private static long calcCurrentRemoteTimeStamp(long remoteTimestamp , long localTimestamp , long currentTS){
		//计算时间差
		long timeSpan = currentTS - localTimestamp;
		return remoteTimestamp + timeSpan;
	}

	/**
	 * get request verify code
	 * @param salt
	 * @param time
	 * @param key
	 * @return
	 */
	public static String calcCheckSum(String salt,long time,String key){
		// Concatenated as salt, key, then the time as decimal digits. Changing this order changes
		// the digest.
		return MD5Utils.getStringMD5(salt + key + time);
	}

	/**
	 * <b> 注意:该时间戳经过服务器时间校准</b>
	 * 获取当前时间
	 * @param context 上下文变量
	 * @return  时间戳
	 */
	public static long getCurrentTime(Context context){
		return getCustomVodRequestTimestamp(context);
	}

	/**
	 * 是否经过服务器校准过
	 * @param context 上下文
	 * @return true:校准过, false:未校准过
	 */
	public static boolean isTimeCalibration(Context context){
		boolean isCalibration = true;

		Prefs prefs = Prefs.getInstance(context);
		long remoteTimestamp = (long)prefs.get(3, ITEM_CUSTOM_VOD_REMOTE_TIMESTAMP, -1L);
		// Any non-positive value counts as uncalibrated here, while getCustomVodRequestTimestamp
		// treats only -1 as missing.
		if (remoteTimestamp <= 0) isCalibration = false;

		long localTimestamp = (long)prefs.get(3, ITEM_CUSTOM_VOD_LOCAL_TIMESTAMP, -1L);
		if (localTimestamp <= 0) isCalibration = false;
		return isCalibration;
	}

	/**
	 * 清除校准时间
	 * @param context 上下文变量
	 *
	 */
	public static void cleanCalibrationTime(Context context){
		Prefs prefs = Prefs.getInstance(context);
		// Clearing writes the -1 sentinel that the readers check for, rather than removing the
		// keys.
		prefs.save(3, ITEM_CUSTOM_VOD_REMOTE_TIMESTAMP, -1L);
		prefs.save(3, ITEM_CUSTOM_VOD_LOCAL_TIMESTAMP, -1L);
	}

}
