/*
 * Environment queries an implementation supplies; getProcessAlias also forms APProcessPrivateSP's
 * file name.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

public interface LoggingUtilsInterface {

    public String getProcessAlias();

    public void flushLog();

    public boolean isMeizuDevice();

    public boolean isSamsungDevice();

    public boolean isXiaomiDevice();

    public boolean isMainProcess();

    public boolean isExtProcess();
}
