package com.alipay.mobilesdk.sportscore.api;

import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;

/**
 * 计步器上下文接口
 */
public interface SportsContext {

    /**
     * 立刻注册(触发)step counter <br>
     * 如果包含有步数数据先做保存再反注册
     * @param context
     * @param type    注册类型以备后续使用。如:getCurrentSteps
     */
    public void registerSensorQuickly(Context context, String type);

    /**
     * 判断当前机器是否支持计步器
     *
     * @param context
     */
    public boolean deviceSupport(Context context);

    /**
     * 设置ALERT状态
     *
     * @param context
     * @param stepAlarm true：开启；false：关闭
     */
    public void setAlert(Context context, boolean stepAlarm);

    /**
     * 是否有Alert
     *
     * @param context
     * @return true：开启；false：关闭
     */
    public boolean isAlert(Context context);

    /**
     * 取得上一次上传成功的标记
     *
     * @return true 上次上传成功
     */
    public boolean isLastUploadSuccess();

    /**
     * 立即上传运动量数据
     *
     * @param context
     */
    public void uploadSteps(Context context, String source);

    /**
     * 触发DB保存消息, 由于保存会经常触发需要使用限速保存模式 (如果没有注册会进行注册)
     *
     * @param context
     */
    public void flushStepInfo(Context context);

    /**
     * 立即获取当前步数
     *
     * @param context
     * @param listener 回调接口
     */
    public void getCurrentDailySteps(Context context, GetStepsListener listener);

    /**
     * 提供查询当前运动数据， 需要由CountService 定义锁进行绑定
     *
     * @param context
     */
    public APStepInfo getTodayFirstStepInfo(Context context);

    /**
     * 提供查询当前运动数据， 需要由CountService 定义锁进行绑定
     *
     * @param context
     */
    public APStepInfo getTodayLastStepInfo(Context context);

    /**
     * 触发同步最新的用户登录状态，主要是判断是否需要（重新）开启stepCounter功能
     * @param context
     */
    public void syncUserState(Context context);

    /**
     * 应该在主线程里面调用当前接口中的功能，为了开发者不用去focus了loop到底用事主线程还是子线程里面的。统一统一的使用这个吧,当然不用主线程也是可以的。
     *
     * @param runnable
     */
    public void executeOnMainStepThread(Runnable runnable);

    /**
     * 执行清理动作。<br>
     * 包含本地文件删除和对于计步器的反注册等<br>
     * -------------<br>
     * 实现计步器相关内容需要恢复到默认初始状态，主要指用于计步器历史记录数据的清空，ON/OFF状态的critical＋宝箱消息等。
     *
     * @param context
     */
    public void doClean(Context context, String type);
    
    /**
     * 触发计步器
     * @param context
     */
    public void triggerStepCounter(Context context, String type);

}
