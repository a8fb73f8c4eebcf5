/*
 * Holds one list of VfansMemberItem entries under items, as a serializable result.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class VfansMemberResult implements Serializable {
    public List<VfansMemberItem> items;
}
