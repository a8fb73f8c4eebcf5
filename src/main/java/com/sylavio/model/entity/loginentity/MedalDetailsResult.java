/*
 * Pairs one Medal with the text held in toNextMedalScoreDesc.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class MedalDetailsResult implements Serializable {
    public Medal medal;
    public String toNextMedalScoreDesc;
}
