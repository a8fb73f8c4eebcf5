package com.privonix.smartdns.rtt;

import com.privonix.smartdns.SmartDnsConfig;

/**
 * Round-Trip estimator interface. Can be used to dynamically calculate
 * timeout values
 */
public interface RttEstimator {
	/**
	 * Returns the current estimated value of round-trip time.
	 * 
	 * @return the current estimated value of round-trip time.
	 */
	public long getRtt();

	/**
	 * Updates the current estimate of the round-trip time based at the end of
	 * round-trip with measured round-trip value from the specified round-trip
	 * sample. The calculation depends on the implementation.
	 * 
	 * @param sample
	 *            {@link SmartDnsConfig.RttSample} containing new round-trip value
	 */
	public void updateRtt(SmartDnsConfig.RttSample sample);

	/**
	 * Sets the current value of round-trip time.
	 * 
	 * @param rtt
	 */
	public void setRtt(long rtt);
}
