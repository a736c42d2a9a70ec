/*
 * Reply holder for the app upload, carrying the stored total.
 */
package com.taobao.alijk.step.business.out;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class UploadStepToJkOutData implements IMTOPDataObject {
    public String actualSteps;//服务器实际存储总步数
}
