/*
 * Foreground service that keeps a step-count notification up and answers step queries from bound
 * clients over a Messenger. onCreate posts the notification through startForeground, and onBind
 * hands out a new Messenger that wraps SportHandler. A TYPE_GET_STEP message records its replyTo
 * and asks StepCounter for today's steps. The result rewrites the notification and is sent back as
 * TYPE_GET_STEP or TYPE_SERVER_STEP_RETURN, with the count in arg1. clientMessenger is a single
 * shared field, so replies go to the most recent sender.
 */
package com.taobao.alijk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.taobao.alijk.sport.center.R;
import com.taobao.alijk.step.StepCounter;
import com.taobao.diandian.util.TaoLog;

public class SportService extends Service {
    private static final String TAG = "SportService";
    /**
     * startForeground and notify both use this id, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static final int ALIJK_STEP_NOTIFICATION = 1121;

    public static final int TYPE_RUNNING_BY_STEP = 1;
    public static final int TYPE_RUNNING_BY_GPS = 2;
    public static final int TYPE_RUNNING_BY_SENSOR = 3;
    public static final int TYPE_GET_STEP = 4;
    public static final int TYPE_SERVER_STEP_RETURN = 5;

    private Messenger clientMessenger;

    private void updateStepToForeGround(int step) {
        // A count of -1 is shown as 0, which getNotification turns into the generic helper text
        // with an empty ticker.
        if (step == -1) {
            step = 0;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotification(step);
        notificationManager.notify(ALIJK_STEP_NOTIFICATION, notification);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    private Notification getNotification(int step) {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String content;
        if (step == 0) {
           content = "您的步数小助手";
        } else {
            content = "您今天已经走了" + step + "步!";
        }
        String ticker;
        if (step == 0) {
            ticker = "";
        } else {
            String stepStr = String.valueOf(step);
            ticker = "今日步数" + stepStr;
        }
        // Notification.Builder.build needs API 16. Older devices fall back to the plain
        // constructor, which sets only the icon, text and time, with no title, large icon or
        // content intent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new Notification.Builder(this)
                .setContentTitle("示例运动中心")

                .setContentText(content)

                .setSmallIcon(R.drawable.ic_launcher)

                .setContentIntent(pendingIntent)

                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))

                .setTicker(ticker)

                .build() : new Notification(R.drawable.ic_launcher, content,

                System.currentTimeMillis());
    }

    private void startForegroundService( ) {
        Notification notification = getNotification(0);
        startForeground(ALIJK_STEP_NOTIFICATION, notification);
    }

    private void initService() {
        TaoLog.Logi(TAG, "initService");
        startForegroundService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaoLog.Logi(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after killing it. Nothing else
        // happens here because setup is done in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaoLog.Logi(TAG, "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        TaoLog.Logi(TAG, "onBind");
        // Each bind creates its own handler on the thread that runs onBind, which for a service is
        // the main thread.
        Messenger messenger = new Messenger(new SportHandler());
        return messenger.getBinder();
    }

    class SportHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            TaoLog.Logi(TAG, "handle message");
            switch (msg.what) {
                // Message 0 only registers the reply target, so later step callbacks know where to
                // send results.
                case 0:
                {
                    clientMessenger = msg.replyTo;
                    break;
                }
                case TYPE_GET_STEP:
                {
                    try {
                        // If the sender set no replyTo, the field becomes null and results only
                        // update the notification.
                        clientMessenger = msg.replyTo;
                        // The callbacks may fire later, and they use whatever clientMessenger
                        // holds at that moment, not necessarily this message's sender.
                        StepCounter.getInstance().getStepsByDay(new StepCounter.GetStepsListener() {
                            @Override
                            public void onStepsGet(int step) {
                                updateStepToForeGround(step);
                                if (clientMessenger != null) {
                                    Message message = Message.obtain();
                                    message.what = TYPE_GET_STEP;
                                    message.arg1 = step;

                                    try {
                                        // A failed send, for example to a client whose process has
                                        // died, is dropped without logging.
                                        clientMessenger.send(message);
                                    } catch (Exception e){
                                    }
                                }
                            }

                            @Override
                            public void onServerStepsReturn(int step) {
                                if (clientMessenger != null) {
                                    Message message = Message.obtain();
                                    message.what = TYPE_SERVER_STEP_RETURN;
                                    message.arg1 = step;

                                    try {
                                        clientMessenger.send(message);
                                    } catch (Exception e){
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while starting the StepCounter query are logged, and
                        // no reply is sent.
                        TaoLog.Logi(TAG, e.toString());
                    }

                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
