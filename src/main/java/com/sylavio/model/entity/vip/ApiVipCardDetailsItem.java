package com.sylavio.model.entity.vip;

import java.io.Serializable;

/**
 * One entry of VipApi.GetCardDetailsResult. No member is read yet.
 */
public class ApiVipCardDetailsItem implements Serializable {
}
