/*
 * Static helpers that format the current time with fixed patterns, parse "yyyy-MM-dd
 * HH:mm:ss"-style strings into parts, milliseconds or minute differences, and render a duration as
 * styled text. Each call builds its own SimpleDateFormat, so no formatter is shared between
 * threads. Most patterns use Locale.CHINA, but compareDate, getYestedayDate, longToFormat and
 * formatToLong use the default locale. Parse failures are printed and returned as 0, false or 0L
 * instead of being thrown.
 */
package com.QuareTo.integrate.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.QuareTo.integrate.MyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTools
{
	/**
	 * A non-zero servesTime is subtracted in milliseconds from the device clock. For example, 5000
	 * gives the time five seconds ago and a negative value gives a later time; 0 gives the current
	 * time.
	 */
	public static String getCurrentDateTimeJ(long servesTime)// 得到当前日期和时间
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Date currentDate = new Date();
		if (servesTime == 0){
			return sdf.format(currentDate);
		}else{
			Date beforeDate = new Date(currentDate.getTime() - servesTime);
			return sdf.format(beforeDate);
		}
	}

	public static String getDate() // 得到日期
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.CHINA);
		return format.format(new Date());
	}

	public static String getDateTime() // 得到日期和时间
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return format.format(new Date());
	}

	public static String getYear()    //  获得系统年
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy", Locale.CHINA);
		return format.format(new Date());
	}

	public static String getMonth()    //  获得系统月
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"MM", Locale.CHINA);
		return format.format(new Date());
	}

	public static int getHour()    //  获得系统小时
	{
		SimpleDateFormat format = new SimpleDateFormat("HH", Locale.CHINA);
		// The two-digit "HH" text is parsed back into an int from 0 to 23.
		return Integer.parseInt(format.format(new Date()));
	}

	public static int getHourStr(String dataTime)    //  获得字符串时间小时
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Date date = null;
		int hour = 0;
		try {
			// An unparsable string returns 0, which cannot be told apart from midnight. getDayStr
			// also returns 0 on failure, a value no real day takes.
			date = sdf.parse(dataTime);
			SimpleDateFormat hourFormat = new SimpleDateFormat(
					"HH", Locale.CHINA);
			hour = Integer.parseInt(hourFormat.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return hour;
	}

	public static int getDayStr(String dataTime)    //  获得字符串时间日
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Date date = null;
		int day = 0;
		try {
			date = sdf.parse(dataTime);
			SimpleDateFormat dayFormat = new SimpleDateFormat(
					"dd", Locale.CHINA);
			day = Integer.parseInt(dayFormat.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	public static String getTime()    // 获得系统时分秒
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"HH:mm:ss", Locale.CHINA);
		return format.format(new Date());
	}

	public static String getTimeNoColon()    // 获得系统时分秒
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"HHmmss", Locale.CHINA);
		return format.format(new Date());
	}

	public static String getTimeNoSecond()    // 获得系统时分
	{
		SimpleDateFormat format = new SimpleDateFormat(
				"HH:mm", Locale.CHINA);
		return format.format(new Date());
	}


	public static String getDateAndTime() {
		return getDate() + " " + getTime();
	}

	public static String getDateAndTimeNoSecond() {
		return getDate() + " " + getTimeNoSecond();
	}


	/**
	 * 方法：判断两个日期大小
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean compareDate(String date1,String date2){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// DateFormat.parse reads only the leading text that matches, so trailing seconds are
			// ignored: 10:33:59 and 10:33:00 on the same day compare equal and return true. A
			// later date1 or an unparsable string returns false.
			if(sdf.parse(date1).getTime()<=sdf.parse(date2).getTime()) {
				return true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 方法：当前时间的前一天时间
	 * @return
	 */
	public static String getYestedayDate(){
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls back across month and year boundaries, so the first day of a month
		// yields the last day of the previous month.
		calendar.add(Calendar.DATE, -1);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Only the date part is yesterday; the time of day comes from a separate getTime call.
		String yestedayDate = format.format(calendar.getTime());
		//拼接一下
		return yestedayDate+" "+getTime();
	}

	/**
	 * 描述:毫秒转化成指定格式
	 * @param time 毫秒数
	 * @param  dataForm 返回时间的格式
	 * @return 指定格式的时间
	 */
	public static String longToFormat(long time,String dataForm) {
		String sTime = "";
		// An empty pattern returns "" before anything is formatted.
		if(StringUtils.isEmpty(dataForm)){
			return sTime;
		}
		MyLog.v("TimeUtil", "TimeUtil类longToFormat方法中得到数据为：" + time);
		// The catch covers only NumberFormatException. An invalid pattern makes the
		// SimpleDateFormat constructor throw IllegalArgumentException, which reaches the caller.
		sTime = "00:00";
		try {
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat(dataForm);
			sTime = sdf.format(date);

		} catch (NumberFormatException e) {
			MyLog.v("TimeUtil", "TimeUtil类longToFormat方法中解析时间失败");
			e.printStackTrace();
		}
		MyLog.v("TimeUtil", "TimeUtil类longToFormat方法中返回数据为：" + sTime);
		return sTime;
	}


	/**
	 * @param format 指定格式为类似“yyyy-MM-dd HH:mm:ss”
	 * @param formatDate 格式化时间 给定的时间格式为类似：2016-04-18 10:33:08
	 *  return 返回时间戳
	 * */
	public static Long formatToLong(String format ,String formatDate){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = null;
		Long millis =0L;
		try {
			// The text is read in the device's default time zone. A parse failure returns 0L, the
			// same value as the epoch itself.
			date = sdf.parse(formatDate);
			millis = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}

	/**
	 * Returns the difference in minutes as a fraction; for example, 10:00:00 to 10:01:30 gives
	 * 1.5. If either string is empty or does not match the pattern, it returns 0.
	 */
	public static double timeInterval(String startDate,String endDate) {
		double minutes =0;
		if (!"".equals(startDate)&&!"".equals(endDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss" , Locale.CHINA);
			Date start = null;
			Date end = null;
			try {
				start = sdf.parse(startDate);
				end = sdf.parse(endDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return minutes;
			}
			// An end time before the start time gives a negative count.
			minutes = (end.getTime() - start.getTime())/1000.0/60.0;
		}
		return minutes;
	}

	public static Spanned millsToHMS(long mills) {
		// Hours are not reduced modulo 24, so a 25-hour duration prints as 25.
		long hours = mills / (1000 * 60 * 60);
		String hhS, mmS, ssS;
		if (hours < 10) {
			hhS = "0" + hours;
		} else {
			hhS = String.valueOf(hours);
		}
		long minutes = (mills / (1000 * 60)) % 60;
		if (minutes < 10) {
			mmS = "0" + minutes;
		} else {
			mmS = String.valueOf(minutes);
		}
		long second = (mills / 1000) % 60;
		if (second < 10) {
			ssS = "0" + second;
		} else {
			ssS = String.valueOf(second);
		}
		// For example, 3723000 ms becomes 01小时02分钟03秒: 1 hour, then 62 minutes mod 60 = 2, then
		// 3723 seconds mod 60 = 3.
		String trainTime = hhS + "小时" + mmS + "分钟" + ssS + "秒";

		// The span offsets assume two-digit hours: characters 0–1 are hours, 2–3 小时, 4–5 minutes,
		// 6–7 分钟, 8–9 seconds and 10 秒. Digits are 35 px and labels 10 px. A duration of 100 hours
		// or more adds a digit and moves every later part one position.
		Spanned str = Html.fromHtml(trainTime);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(35), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(10), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(35), 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(10), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(35), 8, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((Spannable) str).setSpan(new AbsoluteSizeSpan(10), 10, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return str;
	}
}
