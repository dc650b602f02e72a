package com.taltador.android.qis.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.taltador.android.qis.R;

public class SFProgressDialog extends Dialog {
    private ImageView ivProgress;
    private AnimationDrawable anim;
    private AnimationDrawable progressAnim;

    public SFProgressDialog(Context context) {
        super(context, R.style.sfProgressDialog);
        this.setCanceledOnTouchOutside(false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ivProgress = (ImageView) findViewById(R.id.ivProgress);
        // The ivProgress image in the layout must be an AnimationDrawable, or this cast fails.
        anim = (AnimationDrawable) ivProgress.getDrawable();
        progressAnim = anim;
        setOnDismissListener(new OnDismissListener() {    
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopAnim();
            }
        });
        
        setOnCancelListener(new OnCancelListener() {         
            @Override
            public void onCancel(DialogInterface dialog) {
                stopAnim();
            }
        });
        setOnShowListener(new OnShowListener() {         
            @Override
            public void onShow(DialogInterface dialog) {
                // anim is null after any dismiss or cancel, so the drawable is put back on the
                // image view before a dialog shown again animates.
                if(anim == null){
                    anim = progressAnim;
                    ivProgress.setImageDrawable(anim);
                }
                if(anim != null){
                    anim.start();
                }
            }
        });
    }
    
    /**
     * Unhooks the drawable from its callback and the image view; runs at most once per showing,
     * since anim is then null until the dialog is shown again.
     */
    private void stopAnim(){
      if(anim != null){
        if(anim.isRunning()){
         anim.stop();
        }
        anim.setCallback(null);
        ivProgress.setImageDrawable(null);
        ivProgress.setBackgroundDrawable(null);
        anim = null;
      }
    }
}
