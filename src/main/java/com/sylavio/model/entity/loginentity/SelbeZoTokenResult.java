/*
 * Carries one token string in the public selbezoToken field.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class SelbeZoTokenResult implements Serializable {
    public String selbezoToken;
}
