/*
 * A translucent dialog holding a date wheel and an hour wheel, both fed by TimeWheelData. Moving
 * the date wheel swaps in that date's hour adapter and resets the hour wheel to its first item.
 * The selection getters read the current position of both wheels. Tapping outside the content
 * dismisses the dialog, and Done notifies the finish listener before closing.
 */
package com.taltador.android.qis.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.taltador.android.qis.order.R;
import com.taltador.android.qis.vo.PickTimeVO;

public class TimeWheelDialog extends Dialog implements View.OnClickListener{
	
	private WheelView wvDate;
	private WheelView wvHour;
	private ListWheelAdapter[] c_adapters;
	private TimeWheelData data;
	private int textsize;
	private int dateLen,hourLen;
		
	public OnFinishListener finishListener;
	
	public TimeWheelDialog(Activity context, PickTimeVO data) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.data = new TimeWheelData(data);
		
		//获取屏幕尺寸进行调整字体相对大小
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenwidth = metric.widthPixels;
		// Text size scales with screen width: a 1080-pixel screen gives 54, which makes dateLen
		// 432 and hourLen 594.
		textsize = screenwidth/20;
		dateLen = textsize * 8;
		hourLen = textsize * 11;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_time_wheel);
		initView();
	}
	
	private void initView(){
		//点击外部区域关闭对话框
		findViewById(R.id.layout_other).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		//////////////////初始化WheelView
		wvDate = (WheelView) findViewById(R.id.wvDate);
		wvDate.setAdapter(new ListWheelAdapter(data.getDateDisplay(),dateLen));
		wvDate.setVisibleItems(7);
		wvDate.setCurrentItem(0);
		wvDate.TEXT_SIZE = textsize;

		wvHour = (WheelView) findViewById(R.id.wvHour);
		wvHour.setVisibleItems(7);
		// The hour wheel starts on date 0's hours, matching the date wheel's first item.
		wvHour.setAdapter(getCityAdapter(0));
		wvHour.setCurrentItem(0);
		wvHour.TEXT_SIZE = textsize;

		wvDate.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				wvHour.setAdapter(getCityAdapter(newValue));
				wvHour.setCurrentItem(0);
			}
		});
		wvHour.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
		
		findViewById(R.id.btnDone).setOnClickListener(this);
	}
	
	/**
	 * Hour adapters are created lazily, one per date index, and then reused. The cache array is
	 * sized once from the date count, which TimeWheelData fixes at construction.
	 */
	private ListWheelAdapter getCityAdapter(int index){
		if(c_adapters==null){
			c_adapters = new ListWheelAdapter[data.getDateDisplay().size()];
		}
		if(c_adapters[index]==null){
			c_adapters[index] = new ListWheelAdapter(data.getHourDisplay(index),hourLen);
		}
		return c_adapters[index];
	}
	
	public String getSelectTime(){
		return data.getSelectTime(wvDate.getCurrentItem(), wvHour.getCurrentItem());
	}
	
	public String getSelectTimeDisplay(){
		return data.getSelectTimeDisplay(wvDate.getCurrentItem(), wvHour.getCurrentItem());
	}
	
	public long getSelectTimeLong(){
		return data.getSelectTimeLong(wvDate.getCurrentItem(), wvHour.getCurrentItem());
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnDone){
			// The listener runs before dismiss, so it can read the selection through the getters
			// while the dialog is still showing.
			finishListener.finish();
			dismiss();
		}
	}
	
	public void setOnFinishListener(OnFinishListener l){
		finishListener = l;
	}
	
}
