/*
 * A translucent dialog for editing a quantity with minus and plus buttons. It keeps the starting
 * value, steps a working copy, and on Done passes the new value to the listener only if it
 * differs. Cancel and Done both close the dialog.
 */
package com.taltador.android.qis.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.order.R;

public class ModifyQuantityDialog extends Dialog implements View.OnClickListener {
	
	private TextView tvQuantityNum;
	/**
	 * lastQuantity keeps the constructor value for the change check, and newQuantity is the value
	 * the buttons step.
	 */
	private int lastQuantity,newQuantity;
	private OnDoneListener listener;
	
	public ModifyQuantityDialog(Context context,  int quantity, OnDoneListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.lastQuantity = quantity;
		this.newQuantity = quantity;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_modify_quantity);
		initView();
	}
	
	private void initView(){
		tvQuantityNum = (TextView) findViewById(R.id.tvQuantityNum);
		tvQuantityNum.setText(newQuantity+"");
		findViewById(R.id.btnQuantitySubtract).setOnClickListener(this);
		findViewById(R.id.btnQuantityAdd).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnQuantitySubtract){
			// Minus steps down only while the value is above 1, and plus steps up only while it is
			// below 10; otherwise a toast is shown. For example, starting at 3, two plus taps give
			// 5, and Done reports 5.
			if(newQuantity > 1){
				newQuantity--;
				tvQuantityNum.setText(newQuantity+"");
			}else{
				App.toast(getContext().getString(R.string.alertQuantityLess));
			}
			
		}else if(v.getId()==R.id.btnQuantityAdd){
			if(newQuantity < 10){
				newQuantity++;
				tvQuantityNum.setText(newQuantity+"");
			}else{
				App.toast(getContext().getString(R.string.alertQuantityOverflow));
			}

		}else if(v.getId()==R.id.btnCancel){
			dismiss();
		}else if(v.getId()==R.id.btnDone){
			// An unchanged value only shows a toast, and the dialog closes either way.
			if(newQuantity == lastQuantity){
				App.toast(getContext().getString(R.string.alertQuantityNoChange));
			}else{
				if(listener!=null){
					listener.onDone(newQuantity);
				}
			}
			dismiss();
		}
	}
	
	public interface OnDoneListener{
		public void onDone(int newQuantity);
	}

}
