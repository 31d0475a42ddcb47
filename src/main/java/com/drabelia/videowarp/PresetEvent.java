/*
 * Holds one preset step: a speed, or a position when time is set, plus a reset flag.
 */
package com.drabelia.videowarp;

class PresetEvent{
	
	public float pcmSpeedOrTime;
	public boolean time;
	boolean reset;
	
	public PresetEvent(float _speedOrTime, boolean _time, boolean _reset){
		pcmSpeedOrTime = _speedOrTime;
		time = _time;
		reset = _reset;
	}
}
