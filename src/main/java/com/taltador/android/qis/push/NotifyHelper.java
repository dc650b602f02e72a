package com.taltador.android.qis.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.PageContainer;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.vo.PushResponseInfo;
import com.taltador.android.qis.service.PushService;
import com.taltador.android.qis.vo.MsgCountVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class NotifyHelper {

    public static boolean moreHasCoupon = false;
    public static boolean moreHasNews = false;

    public static void setMoreHasCouponOrNews(boolean moreHasCoupon, boolean moreHasNews){
        NotifyHelper.moreHasCoupon = moreHasCoupon;
        NotifyHelper.moreHasNews = moreHasNews;
    }

    public static int COUPON_COUNT = 0;

    public static int BULLETION_COUNT = 0;

    public static boolean isPush = false;

    public static String message = "";

    public static String INTENT_TAG = "qis.notice.broadcast";

    public static String TYPE_NEWS = "news";

    public static String TYPE_COUPON = "coupon";

    public static String TYPE_ORDER = "order";

    public static int NOTIFY_ID_NEW = TYPE_NEWS.hashCode();
    public static int NOTIFY_ID_COUPON = TYPE_COUPON.hashCode();

    /**
     * 刷新通知
     */
    public static void refreshNotify() {
        PageContainer.setCouponBadgeCount(COUPON_COUNT);
        PageContainer.setNewsBadgeCount(BULLETION_COUNT);

        PageContainer.setMoreBadgeCount((moreHasCoupon ? COUPON_COUNT : 0) + (moreHasNews ? BULLETION_COUNT : 0));
    }

    public static int tempCouponCount = 0;

    public static int tempBulletionCount = 0;

    /**
     * 清空优惠券的消息数
     */
    public static void clearCouponCount(Context context) {
        if (COUPON_COUNT != 0) {
            tempCouponCount = COUPON_COUNT;
            COUPON_COUNT = 0;
            clearMsgCount(context, "coupon");
            refreshNotify();
        }
    }

    /**
     * 清空新闻的消息数
     */
    public static void clearNewsCount(Context context) {
        if (BULLETION_COUNT != 0) {
            tempBulletionCount = BULLETION_COUNT;
            BULLETION_COUNT = 0;
            clearMsgCount(context, "news");
            refreshNotify();
        }
    }

    public static boolean NeedNotify = true;

    /**
     * 通知
     *
     * @param stu
     * @param context
     */
    public static void notify(PushResponseInfo stu, Context context) {
        if (TYPE_NEWS.equals(stu.getMsgType())) {
            notifyNews(stu, context);
            setBroadcast(stu, context);
        } else if (TYPE_ORDER.equals(stu.getMsgType())) {
            notifyOrder(stu, context);
            setBroadcast(stu, context);
        } else if (TYPE_COUPON.equals(stu.getMsgType())) {
            notifyCoupon(stu, context);
            setBroadcast(stu, context);
        }

    }

    public static void clearWhenLogoOut() {
        BULLETION_COUNT = 0;
        COUPON_COUNT = 0;
        refreshNotify();
    }

    private static void notifyNews(PushResponseInfo stu, Context context) {
        //增加提醒数
        BULLETION_COUNT = BULLETION_COUNT + 1;
        initMsgCount(context);//重新获取所有的数

        try {
            Intent i = new Intent(context, Class.forName("com.taltador.android.qis.qisNewsDetailAct"));
            i.putExtra("bulletinId", stu.getMsgId());
            i.putExtra("where", "push");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pt = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            App.showNofityQis(stu.getTitle(), stu.getTitle(), stu.getContent(), context, pt, NOTIFY_ID_NEW, stu.isSound(), stu.isVibration());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void initMsgCount(Context context) {
        RESTfulClient.getInstance().getClientProxy(PushService.class).getMsgCount(ServerConfig.getMacAddress(context), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                MsgCountVO vo = MsgCountVO.parseAll(result);
                if (vo.isSuccess()) {
                    BULLETION_COUNT = vo.getNewsNum();
                    COUPON_COUNT = vo.getCouponNum();
                    refreshNotify();
                }
            }

            @Override
            public void error(Exception e, Object id) {
            }
        });
    }

    private static void clearMsgCount(Context context, final String type) {
        RESTfulClient.getInstance().getClientProxy(PushService.class).clearMsgCount(ServerConfig.getMacAddress(context), type, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                Response resp = Response.parse(result);
                if (resp.isSuccess()) {
                    if (NotifyHelper.TYPE_NEWS.equals(type)) {
                        NotifyHelper.BULLETION_COUNT = 0;
                        refreshNotify();
                    } else if (NotifyHelper.TYPE_ORDER.equals(type)) {
                    } else if (NotifyHelper.TYPE_COUPON.equals(type)) {
                        NotifyHelper.COUPON_COUNT = 0;
                        refreshNotify();
                    }
                }
            }

            @Override
            public void error(Exception e, Object id) {
            }
        });
    }

    private static void notifyCoupon(PushResponseInfo stu, Context context) {
        //增加提醒数
        COUPON_COUNT = COUPON_COUNT + 1;
        initMsgCount(context);//重新获取所有数

        try {
            Intent i = new Intent(context, Class.forName("com.taltador.android.qis.CouponDetailsActivity"));
            i.putExtra("extra_coupon_id", stu.getMsgId());
            i.putExtra("where", "push");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pt = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            App.showNofityQis(stu.getTitle(), stu.getTitle(), stu.getContent(), context, pt, NOTIFY_ID_COUPON, stu.isSound(), stu.isVibration());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void notifyOrder(PushResponseInfo stu, Context context) {
    }

    /**
     * 发送广播
     *
     * @param stu
     * @param context
     */
    private static void setBroadcast(PushResponseInfo stu, Context context) {
        Intent intent = new Intent(INTENT_TAG);
        intent.putExtra("title", stu.getTitle());
        intent.putExtra("msgId", stu.getMsgId());
        intent.putExtra("msgType", stu.getMsgType());
        intent.putExtra("content", stu.getContent());
        intent.putExtra("allMsg", stu.getAllMsg());
        context.sendBroadcast(intent);
    }

    private static void playSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {

        }
    }


}
