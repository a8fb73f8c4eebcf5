package com.sylavio.model.entity.vip;

import java.io.Serializable;

/**
 * One VIP card (ticket), as listed in VipApi card and package results. No member is read yet.
 */
public class ApiVipCardListItem implements Serializable {
}
