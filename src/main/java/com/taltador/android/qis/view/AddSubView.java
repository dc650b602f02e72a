/*
 * A quantity stepper view that shows a single add icon while the count is zero or below, and a
 * minus/count/plus group once the count is positive. Every click goes through setNum, which caps
 * the count at MAX_NUM, updates the label and which group is visible, and reports changes or
 * overflow to an optional listener.
 */
package com.taltador.android.qis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.order.R;

public class AddSubView extends LinearLayout implements View.OnClickListener{
	
	private int num;
	private ImageView ivAdd;
	private View vOperate;
	private Button btnQuantitySubtract;
	private Button btnQuantityAdd;
	private TextView tvQuantityNum;
	private OnNumChangedListener listener;
	
	final int MAX_NUM = 100;

	public AddSubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view before initView runs, because initView looks up the
		// inflated children.
		LayoutInflater.from(context).inflate(R.layout.view_sub_add, this, true);
		initView();
	}
	
	public void initView(){
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		vOperate = findViewById(R.id.llSubAdd);
		btnQuantitySubtract = (Button) findViewById(R.id.btnQuantitySubtract);
		btnQuantityAdd = (Button) findViewById(R.id.btnQuantityAdd);
		tvQuantityNum = (TextView) findViewById(R.id.tvQuantityNum);
		
		ivAdd.setOnClickListener(this);
		btnQuantitySubtract.setOnClickListener(this);
		btnQuantityAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivAdd){			
			// The icon is visible only at zero or below, so tapping it starts the count at 1.
			setNum(1);
		}else if(v.getId() == R.id.btnQuantitySubtract){
			setNum(num - 1);
		}else if(v.getId() == R.id.btnQuantityAdd){
			setNum(num + 1);
		}
	}
	
	public int getNum(){
		return num;
	}
	
	public void setNum(int num){
		setNum(num,true);
	}
	
	/**
	 * Values above MAX_NUM leave the count untouched and only report overflow: at 100, tapping
	 * plus asks for 101, so onNumOverflow fires and the label stays at 100. Passing false for
	 * affectListener updates the view without any callback.
	 */
	public void setNum(int num, boolean affectListener){
		int beforeNum = this.num;
		
		if(num > MAX_NUM){
			if(affectListener && listener != null){
				listener.onNumOverflow();
			}
		}else{
			this.num = num;
			tvQuantityNum.setText(num + "");
			
			ivAdd.setVisibility(this.num > 0 ? View.GONE : View.VISIBLE);
			vOperate.setVisibility(this.num > 0 ? View.VISIBLE : View.GONE);
			
			if(affectListener && listener != null){
				listener.onNumChanged(beforeNum, num);
			}
		}
	}
	
	public OnNumChangedListener getOnNumChangedListener() {
		return listener;
	}
	public void setOnNumChangedListener(OnNumChangedListener listener) {
		this.listener = listener;
	}

	public static interface OnNumChangedListener{
		public void onNumChanged(int oldNum, int newNum);
		
		public void onNumOverflow();
	}
}
