/*
 * Process-wide lazily created holder of the step job period, which reads -1 until setStepJobPeriod
 * stores a value.
 */
package com.taobao.alijk.step;

public class JobConfig  {

    private static JobConfig instance;
    /**
     * -1 marks that no period has been set yet.
     */
    private long alijkStepJobPeriod = -1;

    public static JobConfig getInstance(){
        if(instance == null){
            instance = new JobConfig();
        }
        return instance;
    }

    public void setStepJobPeriod(long interval) {
        this.alijkStepJobPeriod = interval;
    }

    public long getStepJobPeriod() {
        return alijkStepJobPeriod;
    }
}
