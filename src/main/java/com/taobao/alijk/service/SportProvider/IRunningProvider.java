/*
 * Contract for a running tracker that can be started and stopped.
 */
package com.taobao.alijk.service.SportProvider;

public interface IRunningProvider {
    void start();
    void stop();
}
