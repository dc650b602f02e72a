package com.taltador.android.qis.push.vo;

import android.os.Bundle;

import java.util.Map;

public class PushResponseInfo {

    public static final String RESPONSE = "response";

    public static final String BROADCAST = "broadcast";

//    { 	"title":"4s抢购", 	"msgId":"12",  	"msgType":"news",  	"content":"4s抢购信息",  	"allMsg":"10", 	"sound":true,  	"vibration":false }

    private String title;

    private String msgId;

    private String msgType;

    private String content;

    private int allMsg;

    private boolean sound;

    private boolean vibration;

    public static PushResponseInfo parse(Map<String, String> stringStringMap) {
        PushResponseInfo stu = new PushResponseInfo();
        try {
            stu.setTitle(stringStringMap.get("title"));

            stu.setMsgId(stringStringMap.get("msgId"));

            stu.setMsgType(stringStringMap.get("msgType"));

            stu.setContent(stringStringMap.get("content"));

            String allMsg = stringStringMap.get("allMsg");
            stu.setAllMsg(Integer.parseInt(allMsg));

            String sound = stringStringMap.get("sound");
            stu.setSound(Boolean.parseBoolean(sound));

            String vibration = stringStringMap.get("vibration");
            stu.setVibration(Boolean.parseBoolean(vibration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stu;
    }

    public static PushResponseInfo parse(Bundle bundle) {
        PushResponseInfo stu = new PushResponseInfo();
        try {
            stu.setTitle(bundle.getString("title"));

            stu.setMsgId(bundle.getString("msgId"));

            stu.setMsgType(bundle.getString("msgType"));

            stu.setContent(bundle.getString("content"));

            String allMsg = bundle.getString("allMsg");
            stu.setAllMsg(Integer.parseInt(allMsg));

            String sound = bundle.getString("sound");
            stu.setSound(Boolean.parseBoolean(sound));

            String vibration = bundle.getString("vibration");
            stu.setVibration(Boolean.parseBoolean(vibration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stu;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAllMsg() {
        return allMsg;
    }

    public void setAllMsg(int allMsg) {
        this.allMsg = allMsg;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }
}
