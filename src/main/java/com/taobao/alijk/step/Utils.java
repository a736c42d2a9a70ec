/*
 * Static helpers for the step code. They compute the next local midnight, draw a random delay,
 * build the JSON body that StepUploader sends, and format dates.
 */
package com.taobao.alijk.step;

import com.alibaba.fastjson.JSONObject;
import com.taobao.alijk.GlobalConfig;
import com.taobao.diandian.util.TaoLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Utils {
    private static final String TAG = Utils.class.getName();

	public static void StepUTCustomEvent(final String eventId, final boolean isStepOn) {
	}

	public static long getToNextDayMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long nextDay0mm = calendar.getTimeInMillis();
		return nextDay0mm;
	}

	/**
	 * Returns 0 for a bound of zero or less; otherwise a value from 0 to maxMillis - 1, returned
	 * as a long.
	 */
	public static long getRandomMillis(int maxMillis) {
		long result = 0;
		if (maxMillis > 0) {
			Random rand = new Random();
			result = rand.nextInt(maxMillis);
		}
		return result;
	}

	/**
	 * Example with 3200 steps and a target of 8000:
	 * {"<yyyy-MM-dd>":{"dataGenerationTime":"<yyyy-MM-dd
	 * HH:mm:ss>","actualSteps":3200,"expectSteps":8000}}. Both strings come from the same Date, so
	 * the key and the timestamp agree. If any step throws, the empty string is returned.
	 */
	public static String getUploadStepJSON(int count) {
		Date date = new Date();
		String param = "";

		try {
			Map<String, Object> map = new HashMap<>();
			map.put("dataGenerationTime", getDateString(date, "yyyy-MM-dd HH:mm:ss"));
			map.put("actualSteps", count);
			int targetSteps = StepSharePreferencesUtil.getTargetSteps(GlobalConfig.getApplication());
			// A target of 0, meaning none is stored, leaves expectSteps out of the body.
			if (targetSteps != 0) {
				map.put("expectSteps", targetSteps);
			}
			JSONObject valeJson = new JSONObject(map);
			JSONObject stepJsonObject = new JSONObject();
			stepJsonObject.put(getDateString(date, "yyyy-MM-dd"), valeJson);
			param = stepJsonObject.toJSONString();
		} catch (Exception exp) {
			TaoLog.Loge(TAG, exp.toString());
		}

		return param;
	}

	public static String getDateString(Date date, String format) {
		String dateString = "";
		// 创建日期格式类对象
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		dateString = sdf.format(date);

		return dateString;
	}
}
