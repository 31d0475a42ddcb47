/*
 * Maps a numbered preset effect to playback control for a PCM buffer: each getSourceTimeFloat call
 * turns the current target time into a PresetEvent holding either a speed or, for jump effects, a
 * source position as a fraction of its length, and flags when the effect has run through and
 * restarted. Effects 0 to 10 are fixed speeds; 11 to 15 vary speed or jump, using a timer fed by
 * the gap between successive target times. initialize() rewinds that state and rebuilds the Random
 * from a stored seed, so duplicate() and every reset replay the same random sequence.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

public class PresetEffects {

	/**
	 * Selects the switch case in every method and the entry in getEffectName's table; only 0 to 15
	 * have behaviour.
	 */
	int effectNum;
	float pcmBufferLenghtInSeconds;
	/**
	 * Accumulates timeDiff for effects 12 to 14; cleared by initialize() and, for 12 and 14, each
	 * time a jump fires.
	 */
	float timer;
	
	/**
	 * -1 means no call has happened since initialize(), so the first call after construction or a
	 * reset gets timeDiff 0.
	 */
	float previousTargetTime;
	float timeDiff;
	
	float speed;
	/**
	 * Speed state for End and back: starts at 0.75, is scaled on every call and flips sign when
	 * the source wraps at its end.
	 */
	float speedMem;
	
	float direction;
	
	Random random;
	
	long randomSeed;
	
	
	public PresetEffects(int effectNum, float pcmBufferLenghtInSeconds){
		this.effectNum = effectNum;
		this.pcmBufferLenghtInSeconds = pcmBufferLenghtInSeconds;
		// Seeds from the clock, so separately built instances produce different random jumps;
		// duplicate() is the way to repeat one.
		randomSeed = System.currentTimeMillis();
		initialize();
		
	}
	
	public PresetEffects(int effectNum, float pcmBufferLenghtInSeconds, long randomSeed){
		this.effectNum = effectNum;
		this.pcmBufferLenghtInSeconds = pcmBufferLenghtInSeconds;
		this.randomSeed = randomSeed;
		initialize();
	}
	
	/**
	 * Recreates the object with same random seed value.
	 * @return
	 */
	public PresetEffects duplicate(){
		return new PresetEffects(effectNum, pcmBufferLenghtInSeconds, randomSeed);
	}
	
	public void initialize(){
		previousTargetTime = -1;
		timer = 0.0f;
		// A fresh Random from the same seed restarts the sequence, so after each reset the jumps
		// repeat in the same order.
		random = new Random(randomSeed);
		speedMem = 0.75f;
	}
	

        /**
         * Returns the source speed or time for the given target time
         * @param targetTime
         * @param sampledCurrentSourceTime
         * @param sourceTotalLenghtSeconds
         * @param sourceBeginWrapped
         * @param sourceEndWrapped
         * @return
         */
	public PresetEvent getSourceTimeFloat(float targetTime, float sampledCurrentSourceTime, float sourceTotalLenghtSeconds, boolean sourceBeginWrapped, boolean sourceEndWrapped){

            // Defaults returned for unknown effect numbers: value -1 as a speed, with no time jump
            // and no reset.
            float value = -1;
            boolean time = false;
            boolean reset = false;

            // timeDiff is the target time elapsed since the previous call; calls at 1.00 and 1.02
            // give 0.02, which the timer-based cases add up.
            if(previousTargetTime == -1){
                previousTargetTime = targetTime;
                timeDiff = 0;
            }else{
                timeDiff = targetTime - previousTargetTime;
                previousTargetTime = targetTime;
            }

            switch (effectNum) {
            // Fixed-speed effects return their speed on each call; once the source wraps past its
            // end they reinitialize and return 0 with reset set.
            case 0: // 1x
                    value = 1;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 1: // 0.5x
                    value = 0.5f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 2: // 0.75x
                    value = 0.75f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 3: // 0.85x
                    value = 0.85f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 4: // 1x
                    value = 1.0f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 5: // 1.25x
                    value = 1.25f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 6: // 1.5x
                    value = 1.5f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 7: // 2x
                    value = 2.0f;
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            // Reverse speeds finish on a wrap past the beginning instead, matching their start
            // near 1 in getSourceStartTimeFloat.
            case 8: // -0.75
                    value = -0.75f;
                    if(sourceBeginWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 9: // -1x
                    value = -1;
                    if(sourceBeginWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 10: // -1.5x
                    value = -1.5f;
                    if(sourceBeginWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }
                    break;
            case 11: // Up and Down
                    if(sourceEndWrapped){
                            reset = true;
                            initialize();
                            value = 0;
                    }else if(targetTime < pcmBufferLenghtInSeconds/2){
                            value = 0.5f + MathUtils.lerp(0, 1, (targetTime) / (pcmBufferLenghtInSeconds/2));
                    }else{
                            value = 1.5f - MathUtils.lerp(0, 1, (targetTime - pcmBufferLenghtInSeconds/2) / (pcmBufferLenghtInSeconds/2));
                    }
                    break;
            case 12: // Random jumper
            	Gdx.app.debug("Random Jumber", "targetTime: "+targetTime+"previousTargetTime: "+previousTargetTime+" timer: "+timer+", timeDiff:"+timeDiff);
            	// Finishes when target time reaches the full source length; otherwise, each time
            	// the timer passes 0.25 s, it returns a random position in [0,1) with time set,
            	// and speed 1 between jumps.
            	if(targetTime >= sourceTotalLenghtSeconds){
                            reset = true;
                            initialize();
                            value = 0;
                    }else{                    	
                    	timer += timeDiff;
                    	if(timer > 0.25f){
                    		timer = 0;
                    		time = true;
                    		value = random.nextFloat();
                    	}else{
                    		value = 1;
                    	}
                    }
                    break;
            case 13: // vibrato
            	if(sourceEndWrapped){
                    reset = true;
                    initialize();
                    value = 0;
            	}else if(targetTime >= pcmBufferLenghtInSeconds){
            		reset = true;
			initialize();
			value = 0;
                }else{
		    timer += timeDiff;
		    // Speed wobbles 10% around 1x at 6 cycles per second; timer 1/24 s gives sin(π/2)=1,
		    // so the speed is 1.1.
		    value = 1 + 0.1f * MathUtils.sin(timer * 6 * 2 * MathUtils.PI);
                }
                break;
            case 14: // Loop shortly back
            	if(sourceEndWrapped){
            		reset = true;
			initialize();
                    value = 0;
            	}else{
		    timer += timeDiff;
                    	// Every 0.5 s jumps back 0.25 s, converting the sampled position (a
                    	// fraction of the source) to seconds and back; position 0.5 of a 10 s
                    	// source gives (5-0.25)/10 = 0.475.
                    	if(timer > 0.5f){
				timer = 0;
				time = true;
				value = (sampledCurrentSourceTime * sourceTotalLenghtSeconds - 0.25f) / sourceTotalLenghtSeconds;
                    	}else{
				value = 1;
                    	}
                }
                break;
            case 15: // End and back
            	if(sourceBeginWrapped){
                    reset = true;
                    initialize();
                    value = 0;
                }else{
                	// Reaching the end reverses direction by negating speedMem; the per-call
                	// scaling then grows forward speed by 0.5% and shrinks reverse speed by 0.5%
                	// in magnitude, so 100 forward calls take 0.75 to about 1.235. Only a wrap
                	// past the beginning ends this effect.
                	if(sourceEndWrapped){
                		speedMem = -speedMem;
                	}
                	if(speedMem > 0){
                		speedMem *= 1.005f;
                	}else{
                		speedMem *= 0.995f;
                	}
                	value = speedMem;
                }
                break;            

            default:
                    break;	
            }
            
            return new PresetEvent(value, time, reset);
	}
	
	/**
	 * At what point to start the replay
	 * @return
	 */
	public float getSourceStartTimeFloat(){
		
		float startTimeFloat = 0.0f;
		
		switch (effectNum) {
        case 0: // 1x
              break;
        case 1: // 0.5x
        	break;
        case 2: // 0.75x
        	break;
        case 3: // 0.85x
        	break;
        case 4: // 1x
        	break;
        case 5: // 1.25x
        	break;
        case 6: // 1.5x
        	break;
        case 7: // 2x
        	break;
        case 8: // -0.75
        	// Reverse effects start just below the end, as a fraction of the source length, so
        	// there is material to play backwards.
        	startTimeFloat= 0.99999f;
        	break;
        case 9: // -1x
        	startTimeFloat= 0.99999f;
        	break;
        case 10: // -1.5x
        	startTimeFloat = 0.99999f;
        	break;
        case 11: // Up and Down
        	break;
        case 12: // Random jumper
        	// Draws from the same seeded Random as getSourceTimeFloat, so calling this shifts
        	// which values later jumps get; duplicate() reproduces a run only if calls come in the
        	// same order.
        	startTimeFloat = random.nextFloat();
        	break;
        case 13: // Vibrato
        	break;
        case 14: // Loop shortly back
        	break;
        case 15: // End and back
        	break;

        default:
              break;	
        }
		return startTimeFloat;
	}
	
	/**
	 * Returns how long the playing should last before transition to next effect, based on the
	 * original length of the pcm-buffer. Returns 0 for unknown effects.
	 * @return
	 */
	public float getEstimatedRunningTime(){
		
		float runningTimeSeconds = 0;
        switch (effectNum) {
        case 0: // 1x
        	// Duration is the buffer length divided by the absolute speed; a 4 s buffer runs 8 s
        	// at 0.5x and 2 s at 2x.
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.0f;
         break;
        case 1: // 0.5x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 0.5f;
        	break;
        case 2: // 0.75x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 0.75f;
        	break;
        case 3: // 0.85x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 0.85f;
        	break;
        case 4: // 1x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.0f;
        	break;
        case 5: // 1.25x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.25f;
        	break;
        case 6: // 1.5x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.5f;
        	break;
        case 7: // 2x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 2.0f;
        	break;
        case 8: // -0.75x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 0.75f;
        	break;
        case 9: // -1x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.0f;
        	break;
        case 10: // -1.5x
        	runningTimeSeconds = pcmBufferLenghtInSeconds / 1.5f;
        	break;
        case 11: // Up and Down
        	// Up and Down averages 1x over the buffer, so it lasts the buffer length; Loop shortly
        	// back and End and back get 1.5 times that.
        	runningTimeSeconds = pcmBufferLenghtInSeconds;
        	break;
        case 12: // Random jumper
        	runningTimeSeconds = pcmBufferLenghtInSeconds;
        	break;
        case 13: // Vibrato
        	runningTimeSeconds = pcmBufferLenghtInSeconds;
        	break;
        case 14: // Loop shortly back
        	runningTimeSeconds = pcmBufferLenghtInSeconds * 1.5f;
        	break;
        case 15: // End and back
        	runningTimeSeconds = pcmBufferLenghtInSeconds * 1.5f;
        	break;        

        default:
             break;	
        }
		return runningTimeSeconds;
	}
	
	public boolean allowWrapping(){
		// Only Random jumper and effect numbers outside 0 to 15 allow wrapping, through the
		// default case.
		boolean wrap = false;
        switch (effectNum) {
        case 0: // 1x
            break;
        case 1: // 0.5x
        	break;
        case 2: // 0.75x
        	break;
        case 3: // 0.85x
        	break;
        case 4: // 1x
        	break;
        case 5: // 1.25x
        	break;
        case 6: // 1.5x
        	break;
        case 7: // 2x
        	break;
        case 8: // -0.75x
        	break;
        case 9: // -1x
        	break;
        case 10: // -1.5x
        	break;
        case 11: // Up and Down
        	break;
        case 12: // Random jumper
        	wrap = true;
        	break;
        case 13: // Vibrato
        	break;
        case 14: // Loop shortly back
        	break;
        case 15: // End and back
        	break;        

        default:
        	wrap = true;
             break;	
        }
		return wrap;
	}
		
	/**
	 * Returns the name of the effect
	 * @return name as a string
	 */
	public String getEffectName(){
		String[] effectNames = {"1x", "0.5x", "0.75x", "0.85x", "1x", "1.25x", "1.5x", "2x", "-0.75x", "-1x", "-1.5x", "Speed-up-and-down", "Random-jumper", "Vibrato", "Loop-shortly-back", "End-and-back"};
		// An effectNum outside 0 to 15 throws ArrayIndexOutOfBoundsException here.
		return effectNames[effectNum];
	}
	
}
