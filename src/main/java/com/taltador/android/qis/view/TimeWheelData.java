/*
 * Builds the date and hour lists for a two-wheel time picker, covering up to 30 days from the
 * PickTimeVO's first day. Each day maps to a weekday slot of the VO's weekly schedule. Days whose
 * slot has no times are left out of every list, so date index k and hour list k refer to the same
 * day. The getters turn a pair of wheel positions into a date-and-hour string, a display string or
 * a millisecond value.
 */
package com.taltador.android.qis.view;

import com.taltador.android.qis.vo.PickTimeVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeWheelData {
	
	private List<String> dateDisplay, dateValueDisplay;
	private List<Date> dateList;
	private List<Integer> weekList;
	private List<List<String>> hourDisplay;
	private List<List<Long>> timeLongDisplay;
	
	private static SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US);
	public static final String[] WEEK_SHORT = new String[]{"Sun","Mon","Tues","Wed","Thur","Fri","Sat"};
	public static final String[] MONTH_SHORT = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
	private final int MAX_DAYS = 30, WEEK_DAYS = 7;
	
	public TimeWheelData(PickTimeVO data) {
		initData(data);
	}
	
	private void initData(PickTimeVO vo){
		dateDisplay = new ArrayList<String>();
		dateValueDisplay = new ArrayList<String>();
		dateList = new ArrayList<Date>();
		weekList = new ArrayList<Integer>();
		hourDisplay = new ArrayList<List<String>>();
		timeLongDisplay = new ArrayList<List<Long>>();

		Date firstDay = vo.getFirstDay();
		
		//生成日期数据
		for(int i=0;i<MAX_DAYS;i++){
			// Day i uses weekday slot (arrayX + i) mod 7: with arrayX 5, day 3 reads slot 1.
			int mod = (vo.getArrayX()+i) % WEEK_DAYS;
			ArrayList<PickTimeVO.TimeListVO> tl = vo.getCateringTimeArray().get(mod);
			if(tl==null || tl.size()<=0){
				continue;
			}
			Date d;
			int w;
			String s;
			Calendar c = Calendar.getInstance();
			c.setTime(firstDay);
			c.add(Calendar.DATE, i);
			d = c.getTime();
			// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 makes Sunday index "Sun" in
			// WEEK_SHORT.
			w = c.get(Calendar.DAY_OF_WEEK)-1;
			s = WEEK_SHORT[w]+" "+ MONTH_SHORT[c.get(Calendar.MONTH)] + " " + c.get(Calendar.DAY_OF_MONTH);
			dateList.add(d);
			weekList.add(w);
			dateDisplay.add(s);
			dateValueDisplay.add(sdFormat.format(d));
			
		}
		
		//生成时间数据
		for(int i=0;i<MAX_DAYS;i++){
			int mod = (vo.getArrayX()+i) % WEEK_DAYS;
			ArrayList<PickTimeVO.TimeListVO> tl = vo.getCateringTimeArray().get(mod);
			if(tl==null || tl.size()<=0){
				continue;
			}
			
			List<String> hl = new ArrayList<String>();
			List<Long> tLongList = new ArrayList<Long>();
			int div = (vo.getArrayX()+i) / WEEK_DAYS;
			
			// Only the first day starts at arrayY, which drops the earlier times in that day's
			// slot.
			for(int j=(i==0?vo.getArrayY():0); j<tl.size(); j++){
				hl.add(tl.get(j).getDisplayHour());
				// Slot times repeat weekly, so each full week past the slot row adds a week of
				// milliseconds. With arrayX 5 and day 3, div is 8/7 = 1, so 604,800,000 is added.
				Long l = Long.parseLong(tl.get(j).getMilSec())+((long) WEEK_DAYS*24*60*60*1000*div);
				tLongList.add(l);
			}
			hourDisplay.add(hl);
			timeLongDisplay.add(tLongList);
		}
	}
	
	public String getSelectTime(int dateIndex,int hourIndex){
		String s = "";
		try{
			// An out-of-range index is swallowed and gives an empty string; getSelectTimeLong does
			// the same and returns 0.
			s = dateValueDisplay.get(dateIndex) + " " +hourDisplay.get(dateIndex).get(hourIndex);
		}catch(Exception e){
		}
		return s;
	}
	
	public long getSelectTimeLong(int dateIndex,int hourIndex){
		long l = 0;
		try{
			l = timeLongDisplay.get(dateIndex).get(hourIndex);
		}catch(Exception e){				
		}
		return l;
	}
	
	public String getSelectTimeDisplay(int dateIndex,int hourIndex){
		// This lookup sits outside the try, so a bad dateIndex throws instead of returning an
		// empty string.
		Date d = dateList.get(dateIndex);
		if(d==null) return "";
		
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String s = "";
		try{
			s = MONTH_SHORT[c.get(Calendar.MONTH)] +" "+c.get(Calendar.DAY_OF_MONTH)
				+", "+ c.get(Calendar.YEAR) + " " +hourDisplay.get(dateIndex).get(hourIndex);
		}catch(Exception e){
		}
		return s;
	}
	
	public List<String> getDateDisplay() {
		return dateDisplay;
	}
	
	public List<String> getDateValueDisplay() {
		return dateValueDisplay;
	}

	public List<String> getHourDisplay(int index){
		return hourDisplay.get(index);
	}
	
	
}
