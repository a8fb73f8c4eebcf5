package com.sylavio.model.entity.vip;

import java.io.Serializable;

/**
 * A VIP privilege, as listed in the VipApi privilege results. No member is read yet.
 */
public class ApiVipInfo implements Serializable {
}
