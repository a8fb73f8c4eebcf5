package com.privonix.smartdns.rtt;

import com.privonix.smartdns.SmartDnsConfig;

public class DefaultRttEstimator implements RttEstimator {
	
	/** smoothing estimate of RTT, defaulting to one second */
	public long rtt = 1000;
	/** smoothing factor for EWMA */
	public float smoothing = 0.7F;
	
	@Override
	public long getRtt() {
		return rtt;
	}
	
	@Override
	public void updateRtt(SmartDnsConfig.RttSample sample) {
		rtt = (long)(smoothing * rtt + (1 - smoothing) * sample.rtt);
	}

	@Override
	public void setRtt(long rtt) {
		this.rtt = rtt;
	}

}
