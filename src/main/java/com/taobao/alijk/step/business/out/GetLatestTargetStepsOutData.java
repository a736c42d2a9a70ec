/*
 * Reply holder for the latest target steps, kept as raw text.
 */
package com.taobao.alijk.step.business.out;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class GetLatestTargetStepsOutData implements IMTOPDataObject {
    public String result;
}
