/*
 * Formats epoch-millisecond times as Chinese display strings, either through the shared
 * SimpleDateFormat constants or as relative labels. formatRelative, formatDayLabel and formatClock
 * each work out today's local midnight from the current clock and pass it, with the time, to
 * dayDiff. dayDiff buckets the gap into 0 to 4, and each caller switches on that bucket to pick
 * its text. isSameDay and the plain format helpers need only a single Calendar or a single format
 * call.
 */
package com.sylavio.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * <b>DateUtil</b> 是用于处理日期的工具类。
 */
public class DateUtil {
	
	/**
	 * Each pattern uses the default locale and time zone. The methods below share these instances
	 * instead of building a formatter per call.
	 */
	public final static SimpleDateFormat compactDate = new SimpleDateFormat("yyyyMMdd");
	public final static SimpleDateFormat slashDate = new SimpleDateFormat("yyyy/MM/dd");
	public final static SimpleDateFormat slashDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public final static SimpleDateFormat chineseDate = new SimpleDateFormat("yyyy年MM月dd日");
	public final static SimpleDateFormat chineseTime = new SimpleDateFormat("HH时mm分");
	public final static SimpleDateFormat time = new SimpleDateFormat("HH:mm");
	public final static SimpleDateFormat chineseMonthDay = new SimpleDateFormat("MM月dd日");
   	public final static SimpleDateFormat chineseMonthDayShort = new SimpleDateFormat("M月dd日");
	public final static SimpleDateFormat chineseMonthDayTime = new SimpleDateFormat("M月d日  HH:mm");
	public final static SimpleDateFormat shortMonthDay = new SimpleDateFormat("MM/dd");
	public final static SimpleDateFormat chineseDateTimeSeconds = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	public final static SimpleDateFormat chineseDateTimeYear = new SimpleDateFormat("yyyy年M月d日 HH:mm");
	public final static SimpleDateFormat nextYearDateTime = new SimpleDateFormat("明年M月d日 HH:mm");
	
	public final static SimpleDateFormat chineseDateTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	public final static SimpleDateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public final static SimpleDateFormat compactDateTime = new SimpleDateFormat("yyyyMMddHHmm");

	public final static SimpleDateFormat chineseYearMonth = new SimpleDateFormat("yyyy年MM月");
	public final static SimpleDateFormat chineseYearMonthShort = new SimpleDateFormat("yyyy年M月");
	public final static SimpleDateFormat yearMonth = new SimpleDateFormat("yyyy-MM");
	public final static SimpleDateFormat compactYearMonth = new SimpleDateFormat("yyyyMM");
	public final static SimpleDateFormat monthDay = new SimpleDateFormat("MM-dd");
	
	/**
	 * Declared as DateFormat, so it cannot be passed to format(long, SimpleDateFormat) without a
	 * cast.
	 */
	public final static DateFormat dashedDateTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");	

	
	  /**
     * 智能显示时间 .
     * <p>
     * 
     * 根据时间间隔显示不同的文字。
     * </p>
     * 
     * @param millis
     *            时间
     * @return 特定格式的时间
     */
    public static String formatRelative(long millis, boolean... showTime) {
        // Only showTime[0] is read. A missing or false flag leaves out the hour and minute.
        StringBuffer sb = new StringBuffer();
        
        
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        
	        Calendar now = Calendar.getInstance();
	        now.setTimeInMillis(new Date().getTime());
	        int minute = now.get(Calendar.MINUTE);
	        int hour = now.get(Calendar.HOUR_OF_DAY);
	        int seconds = now.get(Calendar.SECOND);
	        int mili = now.get(Calendar.MILLISECOND);        
	        // Subtracting the elapsed hours, minutes, seconds and milliseconds gives today's local
	        // midnight; for example 14:30:05.250 minus those parts is 00:00:00.000 of the same
	        // day.
	        long midnight = now.getTimeInMillis() - (hour)*60*60*1000 - (minute)*60*1000 - seconds*1000 - mili;
	        
	        Calendar today = Calendar.getInstance();
	        today.setTimeInMillis(midnight);
	        
	        // Any time at or after midnight, including times in the future, falls into bucket 0.
	        int diff = dayDiff(millis,midnight);
    
        int year = day.get(Calendar.YEAR);
        // A year other than the current one is prefixed as the year number, 年 and a space, ahead
        // of whatever label follows.
        if (year != now.get(Calendar.YEAR)) {
            sb.append(year).append("年 ");
        }
        int month = day.get(Calendar.MONTH);
        int date = day.get(Calendar.DAY_OF_MONTH);
        String _date;
        // Only the day is zero-padded: a single-digit day gains a leading 0, while month + 1 is
        // appended as is.
        if (date < 10) _date = "0" + date;
        else _date = "" + date;
        
        switch (diff) {
        	case 0: // 今天
                long delta = now.getTimeInMillis() - millis;
                
                // Under one minute, including negative deltas from future times, gives 刚刚. Longer
                // gaps use whole minutes or hours by integer division; for example 125 minutes
                // gives 125/60 = 2 and so 2小时前.
                if (delta < 1 * DateUtils.MINUTE_IN_MILLIS) {
                	sb.append("刚刚");
                } else if (delta >= 1 * DateUtils.MINUTE_IN_MILLIS && delta < 60*DateUtils.MINUTE_IN_MILLIS) {
                	sb.append(delta/DateUtils.MINUTE_IN_MILLIS);
                	sb.append("分钟前");
                } else if (delta >= 60*DateUtils.MINUTE_IN_MILLIS && delta < 24*60*DateUtils.MINUTE_IN_MILLIS) {
                	sb.append(delta/(60*DateUtils.MINUTE_IN_MILLIS));
                	sb.append("小时前");
                }
                break;
                
        	case 1:
        		if (showTime!=null && showTime.length>0&&showTime[0]) {
        		  sb.append("昨天 ").append(day.get(Calendar.HOUR_OF_DAY)).append("时").append(day.get(Calendar.MINUTE)).append("分");
        		} else sb.append("昨天 ");
        		break;
        		
        	case 2:
        	// Buckets 2, 3 and 4 all print month and padded day, so anything older than yesterday
        	// gets a date here, however old.
        	case 3:
        	case 4:
        		if (showTime!=null && showTime.length>0&&showTime[0]) {
        		  sb.append(month + 1).append("月").append(_date).append("日").append(" ").append(day.get(Calendar.HOUR_OF_DAY)).append("时").append(day.get(Calendar.MINUTE)).append("分");
        		} else sb.append(month + 1).append("月").append(_date).append("日");
        		break;
                
	        default:
	        	
		            break;
        }
        
        return sb.toString();
    }
    
	/**
	 * Shows HH:mm for times in today's bucket, future ones included, and yyyy-MM-dd HH:mm for
	 * anything before midnight. Any exception yields an empty string.
	 */
	public static String formatClock(long millis) {
		String isoTime = "";
		try {
			//year, month, day, hour, minute, second, millisecond
	        Calendar now = Calendar.getInstance();
	        now.setTimeInMillis(new Date().getTime());
	        int minute = now.get(Calendar.MINUTE);
	        int hour = now.get(Calendar.HOUR_OF_DAY);
	        int seconds = now.get(Calendar.SECOND);
	        int mili = now.get(Calendar.MILLISECOND);
	        
	        long midnight = now.getTimeInMillis() - (hour)*60*60*1000 - (minute)*60*1000 - seconds*1000 - mili;
	        int diff = dayDiff(millis,midnight);
			
	        Date date = new Date(millis);
	        isoTime = time.format(date);
	        if (diff!=0) isoTime = isoDateTime.format(date);
        
		} catch (Exception e) {
			isoTime = "";
		}
		return isoTime;
	}
	
    /**
     * Unlike formatRelative, bucket 2 is labelled 前天, and there is no year prefix or time of day.
     * Buckets 3 and 4 give the month and the zero-padded day.
     */
    public static String formatDayLabel(long millis) {
        StringBuffer sb = new StringBuffer();
        
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(new Date().getTime());
        
        int minute = now.get(Calendar.MINUTE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int seconds = now.get(Calendar.SECOND);
        int mili = now.get(Calendar.MILLISECOND);        
        long midnight = now.getTimeInMillis() - (hour)*60*60*1000 - (minute)*60*1000 - seconds*1000 - mili;
        
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(midnight);
        
        int diff = dayDiff(millis,midnight);      
        
        int date = day.get(Calendar.DAY_OF_MONTH);
        int month = day.get(Calendar.MONTH);
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK); //1-7
        
        int hourOfDay = day.get(Calendar.HOUR_OF_DAY);//24 hour
        int minuteNum = day.get(Calendar.MINUTE);
        String dateStr = "";
        if (date < 10) dateStr = "0" + date;
        else dateStr = "" + date;        
        String minuteStr = "";
        if (minuteNum < 10) minuteStr = "0" + minuteNum;
        else minuteStr = "" + minuteNum;        
        
        switch (diff) {

        	case 0:
        		sb.append("今天");
        		break;
        	case 1:
        		sb.append("昨天 ");
        		break;
        	case 2:
        		sb.append("前天 ");
        		break;
        	case 3:
        	case 4:
        		sb.append(month + 1).append("月").append(dateStr).append("日");
        		break;
	        	
            default:
	        	
		            break;
        }
        return sb.toString();
    }
    
    /**
     * targetTime is the midnight passed by the callers above, and sourceTime is the time being
     * labelled. The gap is bucketed as 0 (not before target), 1 (up to 24h before), 2 (over 24h up
     * to 48h), 3 (over 48h up to 144h) and 4 (over 144h). For example, a time 70 hours before
     * midnight gives 3. The int products stay below the int maximum, so they do not overflow.
     */
    public static int dayDiff(long sourceTime,long targetTime) {
    	long diff = targetTime - sourceTime;
    	if (diff <= 0) {
    		return 0;
    	} else if (diff > 0 && diff <= 24*60*60*1000) {
    		return 1; //昨天
    	} else if (diff > 24*60*60*1000 && diff <= 2*24*60*60*1000) {
    		return 2; // 前天
    	} else if (diff > 6*24*60*60*1000) {
    		return 4; // more than six days
    	} else {
    		return 3; // within six days, shown as date
    	}
    }
        
	/**
	 * Formats with isoDateTime and returns an empty string if formatting throws.
	 */
	public static String formatIsoDateTime(long millis) {
		String isoTime = "";
		try {
			Date date = new Date(millis);
			isoTime = isoDateTime.format(date);
		} catch (Exception e) {
		}
		return isoTime;
	}
	
	/**
	 * A null format throws inside the try and gives an empty string.
	 */
	public static String format(long millis,SimpleDateFormat dateFormat) {
		String isoTime = "";
		try {
			Date date = new Date(millis);
			isoTime = dateFormat.format(date);
		} catch (Exception e) {
		}
		return isoTime;
	}
	
	/**
	 * playAt is unboxed for the Date constructor, so a null value throws NullPointerException.
	 */
	public static String formatMonthDay(Long playAt) {
		Date date = new Date(playAt);
		return chineseMonthDayShort.format(date);
	}

	/**
	 * Compares year and day of year in the default time zone, so two times on either side of local
	 * midnight differ even if they are minutes apart.
	 */
	public static boolean isSameDay(long millis1, long millis2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(millis1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(millis2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

}
