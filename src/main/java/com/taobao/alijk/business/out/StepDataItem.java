/*
 * One day's step figures from the step-statistics call; equality and hashing cover the four
 * numeric fields and ignore dataGenerationTime.
 */
package com.taobao.alijk.business.out;

public class StepDataItem {

    public int actualSteps;
    public int calorie;
    public double distance;
    public int expectSteps;
    public String dataGenerationTime = "";

    /**
     *  重写 equals
     * @param o StepDataItem
     * @return true ：两个 StepDataItem 相等
     *
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof StepDataItem) {
            StepDataItem stepDataItem = (StepDataItem) o;
            // distance is compared with ==, so only exactly equal doubles match.
            if(this.actualSteps == stepDataItem.actualSteps
                    && this.calorie == stepDataItem.calorie
                    && this.distance == stepDataItem.distance
                    && this.expectSteps == stepDataItem.expectSteps){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are concatenated as text, e.g. 1200, 50, 0.8, 10000 gives "1200500.810000", whose
        // String hash is returned.
        String hashCodeS = "" + this.actualSteps +this.calorie + this.distance + this.expectSteps;
        return hashCodeS.hashCode();
    }
}
