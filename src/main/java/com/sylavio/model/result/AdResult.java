package com.sylavio.model.result;

import com.sylavio.model.entity.AdInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the /ads endpoints: the ads of one slot.
 */
public class AdResult implements Serializable {
    private List<AdInfo> data;

    public List<AdInfo> getData() {
        return data;
    }
}
