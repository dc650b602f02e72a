/*
 * Parses the pickup or delivery time response, and the caller's arguments choose which time layout
 * is built. parseVO runs basicParse first and reads time data only when the response succeeds; for
 * respCode "1" it records only isShowContinue. parseTimeVO copies the counters and flags, then
 * builds one of three layouts: a catering grid with a derived firstDay, per-date lists for advance
 * orders, or a flat list. It ends by setting isInvalidTime from the shape of the result body. The
 * nested TimeListVO and DateTimeListVO hold single slots and per-day groups, and they share this
 * class's static date formats.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.qis.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class PickTimeVO extends Response {

	/*1：满足成为reward的点数要求
	0：暂未满足成为reward的点数要求*/
	public static final int REACH_POINT_ARRIVED = 1;
	public static final int REACH_POINT_NOT_ARRIVED = 0;
	/*是否显示ASAP按钮 ( 1：显示   0：不显示)*/
	public static final int YES_Show_ASAP_Btn = 1;
	public static final int NO_Show_ASAP_Btn = 0;
	public static final int YES_IS_CONTINUE = 1;
	public static final int NO_IS_CONTINUE = 0;
	// 当前时间
	private String currentTime;
	// 当前的点数
	private int point;
	/**
	 * Copied from the response as an integer and compared with the REACH_POINT_* values; no other
	 * value is rejected.
	 */
	private int isReachPointArrived;
	private int pointsOfPerDollar;
	//1：显示ASAP按钮 0：不显示ASAP按钮
	private int isShowASAPBtn;
	
	// reward列表 LoyaltyRewadrListVO
	private ArrayList<LoyaltyRewadrListVO> rewardList;
	// 当前星期值
	private int currentWorkWeek;
	// 当前日期处于(currentWorkWeek行、7列)的某行(arrayX)
	private int arrayX;
	// 当前日期处于(arrayX、currentWorkWeek行)的列(arrayY)
	private int arrayY;
	/**
	 * Raw flag copied by parseTimeVO, handled the same way as isShowASAPBtn.
	 */
	private int isShowSyncBtn;
	/**
	 * Set only when source is 1 and allowAdvancedOrder is false; on every other path it stays
	 * null.
	 */
	private ArrayList<TimeListVO> menuTimeList;
	// 2dim
	private ArrayList<ArrayList<TimeListVO>> cateringTimeArray;

	
	/**
	 * Static formats shared by every instance and the nested parsers. sdFormat parses displayTime,
	 * sdFormat2 renders its time of day (a slot at "... 11:30 AM" gives "11:30 AM"), and sdFormat4
	 * renders or parses the date part.
	 */
	private static SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a",Locale.US);//响应中 的displayTime
	private static SimpleDateFormat sdFormat1 = new SimpleDateFormat("MM-dd",Locale.US);
	private static SimpleDateFormat sdFormat2 = new SimpleDateFormat("h:mm a",Locale.US);
	private static SimpleDateFormat sdFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
	private static SimpleDateFormat sdFormat4 = new SimpleDateFormat("yyyy-MM-dd",Locale.US);//提前订单的标题
	
	/**
	 * True when the result body is null or empty, or when its single entry carries the "Invalid
	 * Time." showDate; false in every other case parseTimeVO reaches.
	 */
	private boolean isInvalidTime;
	/* cateringTimeArray[arrayX][arrayY]的displayTime对应的日期
	 */
	private Date firstDay;
	
	private boolean isShowContinue;//respCode为1且响应中含isShowContinue时为true
	
	/**
	 * Always false after a successful parse, because only the respCode "1" branch of parseVO sets
	 * isShowContinue.
	 */
	public boolean isNeedContinue(){
		return isShowContinue;
	}
	
	/**
	 * Set only when source is not 2 and allowAdvancedOrder is true, taking precedence over the
	 * flat menu list.
	 */
	private ArrayList<DateTimeListVO> dateTimeList;
	
	public ArrayList<DateTimeListVO> getDateTimeList() {
		return dateTimeList;
	}
	public void setDateTimeList(ArrayList<DateTimeListVO> dateTimeList) {
		this.dateTimeList = dateTimeList;
	}
	
	/**
	 * 解析取餐/送餐时间响应
	 */
	public static PickTimeVO parseVO(Object result,boolean allowAdvancedOrder,int source){
		
		// The result must be a JSONObject, or the cast throws. When the response neither succeeds
		// nor has respCode "1", only the basicParse fields are set.
		PickTimeVO pt = new PickTimeVO();
		JSONObject jObj = (JSONObject) result;
		basicParse(pt, jObj);
		if(pt.isSuccess()){
			parseTimeVO(pt,jObj,allowAdvancedOrder,source);
		}else if("1".equals(pt.getRespCode())){
			// Only the key's presence matters; its value is never read, so even "isShowContinue":
			// 0 makes isNeedContinue true.
			if(jObj.containsKey("isShowContinue")){
				pt.isShowContinue = true;
			}else{
				pt.isShowContinue = false;
			}
		}
		return pt;
	}
	
	//isShowSyncBtn,isShowASAPBtn
	private static void parseTimeVO(PickTimeVO vo,JSONObject jObj,boolean allowAdvancedOrder,int source){
		// The list parsers below read the result body through vo itself, not through jObj, so they
		// depend on what basicParse stored on vo.
		vo.setCurrentTime(getStringValue("currentTime", jObj));
		vo.setPoint(getIntValue("point", jObj));
		vo.setIsReachPointArrived(getIntValue("isReachPointArrived", jObj));
		vo.setPointsOfPerDollar(getIntValue("pointsOfPerDollar", jObj));
		
		vo.setCurrentWorkWeek(getIntValue("currentWorkWeek", jObj));
		vo.setArrayX(getIntValue("arrayX", jObj));
		vo.setArrayY(getIntValue("arrayY", jObj));
		
		vo.setIsShowSyncBtn(getIntValue("isShowSyncBtn", jObj));
		vo.setIsShowASAPBtn(getIntValue("isShowASAPBtn", jObj));
		
		
		vo.setRewardList(LoyaltyRewadrListVO.parseRewardList(jObj));
		
		// The branches are checked in order. With source 2 the grid is built even if
		// allowAdvancedOrder is true, and source 1 with allowAdvancedOrder true gives
		// dateTimeList, not menuTimeList.
		if(source==2){
			ArrayList<ArrayList<TimeListVO>> l = TimeListVO.parseCateringTimeArray(vo);
			vo.setCateringTimeArray(l);
			
			try{
				// The first 10 characters of the anchor slot's displayTime are its "yyyy-MM-dd"
				// part, so firstDay is midnight of that day in the default time zone. An index
				// outside the grid, or a shorter or missing string, throws; the exception is
				// printed and firstDay stays null.
				String ymd = l.get(vo.getArrayX()).get(vo.getArrayY()).getDisplayTime().substring(0,10);
				Date d2 = sdFormat4.parse(ymd);
				vo.setFirstDay(d2);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else if(allowAdvancedOrder){
			
			vo.dateTimeList = DateTimeListVO.parseDateTimeList(vo);
			
		}else if(source==1){
			vo.setMenuTimeList(TimeListVO.parseMenuTimeList(vo));
		}
		
		// The invalid-time check runs on every successful parse, whatever layout was built above.
		// A body with several entries keeps the false set here.
		JSONArray  arry = vo.getResultBody();
		vo.isInvalidTime = false;
		if(arry!=null&&arry.size()>0){
			if(arry.size()==1){
				try{
					// Nested shape: the single entry must itself be an array of exactly one
					// object. An array of two objects is left as valid, and a non-array entry
					// jumps to the catch.
					JSONArray  arrayDeep =(JSONArray) arry.get(0);
					if(arrayDeep!=null&&arrayDeep.size()==1){
						JSONObject ooo = (JSONObject)arrayDeep.get(0);
						if(ooo!=null){
							String oShowDate = getStringValue("showDate", ooo);
							if("Invalid Time.".equals(oShowDate)){
								vo.isInvalidTime = true;
							}
						}
					}
				}
				catch(Exception e){
					// Flat shape: the single entry is read directly as an object. If this cast
					// also fails, the error is ignored and the time stays valid.
					try{
						JSONObject ooo =(JSONObject) arry.get(0);
						if(ooo!=null){
							String oShowDate = getStringValue("showDate", ooo);
							if("Invalid Time.".equals(oShowDate)){
								vo.isInvalidTime = true;
							}
						}
					}
					catch(Exception e2){
					}
					
				}
			}
		}else{
			// A null or empty body counts as invalid, even though the layout parsers then return
			// empty lists.
			vo.isInvalidTime=true;
		}
	}
	
	////////////////////////////////////GET SET/////////////////////////////////////////////////////
	
	
	
	public boolean isInvalidTime() {
		return isInvalidTime;
	}
	public void setInvalidTime(boolean isInvalidTime) {
		this.isInvalidTime = isInvalidTime;
	}
	public int getIsShowASAPBtn() {
		return isShowASAPBtn;
	}
	public void setIsShowASAPBtn(int isShowASAPBtn) {
		this.isShowASAPBtn = isShowASAPBtn;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public ArrayList<LoyaltyRewadrListVO> getRewardList() {
		return rewardList;
	}
	public void setRewardList(ArrayList<LoyaltyRewadrListVO> rewardList) {
		this.rewardList = rewardList;
	}
	public String getCurrentTime() {
		return currentTime;
	}
	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}
	public int getCurrentWorkWeek() {
		return currentWorkWeek;
	}
	public void setCurrentWorkWeek(int currentWorkWeek) {
		this.currentWorkWeek = currentWorkWeek;
	}
	public int getArrayX() {
		return arrayX;
	}
	public void setArrayX(int arrayX) {
		this.arrayX = arrayX;
	}
	public int getArrayY() {
		return arrayY;
	}
	public void setArrayY(int arrayY) {
		this.arrayY = arrayY;
	}
	public Date getFirstDay() {
		return firstDay;
	}
	public void setFirstDay(Date firstDay) {
		this.firstDay = firstDay;
	}
	public int getIsShowSyncBtn() {
		return isShowSyncBtn;
	}
	public void setIsShowSyncBtn(int isShowSyncBtn) {
		this.isShowSyncBtn = isShowSyncBtn;
	}
	public ArrayList<TimeListVO> getMenuTimeList() {
		return menuTimeList;
	}
	public void setMenuTimeList(ArrayList<TimeListVO> menuTimeList) {
		this.menuTimeList = menuTimeList;
	}
	public ArrayList<ArrayList<TimeListVO>> getCateringTimeArray() {
		return cateringTimeArray;
	}
	public void setCateringTimeArray(ArrayList<ArrayList<TimeListVO>> cateringTimeArray) {
		this.cateringTimeArray = cateringTimeArray;
	}
	
	public int getIsReachPointArrived() {
		return isReachPointArrived;
	}
	public void setIsReachPointArrived(int isReachPointArrived) {
		this.isReachPointArrived = isReachPointArrived;
	}
	
	public int getPointsOfPerDollar() {
		return pointsOfPerDollar;
	}
	public void setPointsOfPerDollar(int pointsOfPerDollar) {
		this.pointsOfPerDollar = pointsOfPerDollar;
	}
	
	//////////////////////////////////////TimeListVO///////////////////////////////
	public static class TimeListVO extends Response{
		// displayTime对应的毫秒数milsec
		private String milSec;
		// 显示时间，格式如 yyyy-MM-dd h:mm a
		private String displayTime;
		// 由displayTime转换出的时刻，比如：11:30 AM
		private String displayHour;
		
		/**
		 * Leaves displayHour null; only parseCateringTimeArray and parseDateTimeList fill it.
		 */
		public TimeListVO(String milSec,String displayTime){
			this.milSec = milSec;
			this.displayTime = displayTime;
		}
		
		/**
		 * catering 中 时间列表
		 */
		public static ArrayList<ArrayList<TimeListVO>> parseCateringTimeArray(Response object){
			// Each body element must be an array of slot objects, forming one row per element. Any
			// other failure, including a null body, ends parsing and returns the rows completed so
			// far; the row in progress is dropped.
			JSONArray  arry = object.getResultBody();
			ArrayList<ArrayList<TimeListVO>> result = new ArrayList<ArrayList<TimeListVO>>();
			try{
				for(int i = 0; i<arry.size(); i++){
					ArrayList<TimeListVO> deepList = new ArrayList<TimeListVO>();
					JSONArray  arrayDeep =(JSONArray) arry.get(i);
					for (int j = 0; j < arrayDeep.size(); j++) {
						JSONObject jObj = (JSONObject) arrayDeep.get(j);
						String milSec = getStringValue("milSec", jObj);
						String displayTime = getStringValue("displayTime", jObj);
						TimeListVO tp = new TimeListVO(milSec,displayTime);
						try {
							// A displayTime that does not match sdFormat keeps its slot but leaves
							// displayHour null.
							Date date = sdFormat.parse(displayTime);
							tp.setDisplayHour(sdFormat2.format(date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						deepList.add(tp);
					}
					result.add(deepList);
				}
				return result;
			}catch(Exception e){
				
			}
			
			return result;
		}
		
		/**
		 * delivery/pickup 时间列表
		 */
		public static ArrayList<TimeListVO> parseMenuTimeList(Response object){
			// Expects a flat array of slot objects and computes no displayHour. On a failure the
			// slots read so far are returned.
			ArrayList<TimeListVO> result = new ArrayList<TimeListVO>();
			JSONArray  arry = object.getResultBody();
			try{
				for (int i = 0; i < arry.size(); i++) {
					JSONObject jObj = (JSONObject) arry.get(i);
					String milSec = getStringValue("milSec", jObj);
					String displayTime = getStringValue("displayTime", jObj);
					TimeListVO tp = new TimeListVO(milSec,displayTime);
					result.add(tp);
				}
				return result;
			}catch(Exception e){
				
			}
			
			return result;
		}

		public String getMilSec() {
			return milSec;
		}
		public void setMilSec(String milSec) {
			this.milSec = milSec;
		}
		public String getDisplayTime() {
			return displayTime;
		}
		public void setDisplayTime(String displayTime) {
			this.displayTime = displayTime;
		}
		public String getDisplayHour() {
			return displayHour;
		}
		public void setDisplayHour(String displayHour) {
			this.displayHour = displayHour;
		}
	}
	
	public static class DateTimeListVO extends Response{
		/**
		 * 如2017-03-27
		 * 跟时间一起parse
		 */
		private String displayDate;
		private List<TimeListVO> timeList;
		public String getDisplayDate() {
			return displayDate;
		}
		public void setDisplayDate(String displayDate) {
			this.displayDate = displayDate;
		}
		public List<TimeListVO> getTimeList() {
			return timeList;
		}
		public void setTimeList(List<TimeListVO> timeList) {
			this.timeList = timeList;
		}
		
		/**
		 * Builds one DateTimeListVO per inner array of the body, the same two-level shape that
		 * parseCateringTimeArray reads. A failure returns the days completed so far and drops the
		 * day in progress.
		 */
		public static ArrayList<DateTimeListVO> parseDateTimeList(Response object){
			JSONArray  arry = object.getResultBody();
			ArrayList<DateTimeListVO> lst = new ArrayList<DateTimeListVO>();
			//2dim
			try{
				for(int i = 0; i<arry.size(); i++){
					DateTimeListVO vo = new DateTimeListVO();
					ArrayList<TimeListVO> deepList = new ArrayList<TimeListVO>();
					JSONArray  arrayDeep =(JSONArray) arry.get(i);
					for (int j = 0; j < arrayDeep.size(); j++) {
						JSONObject jObj = (JSONObject) arrayDeep.get(j);
						String milSec = getStringValue("milSec", jObj);
						String displayTime = getStringValue("displayTime", jObj);
						TimeListVO tp = new TimeListVO(milSec,displayTime);
						try {
							Date date = sdFormat.parse(displayTime);
							tp.setDisplayHour(sdFormat2.format(date));
							// displayDate comes from the first slot whose time parses. If none
							// parse, or the inner array is empty, it stays null while timeList may
							// still hold unparsed slots.
							if(StringUtil.isEmpty(vo.displayDate)){
								vo.displayDate = sdFormat4.format(date);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						deepList.add(tp);
					}
					vo.timeList = deepList;
					lst.add(vo);
				}
				return lst;
			}catch(Exception e){
				
			}
			
			return lst;
			
		}
	}
}
