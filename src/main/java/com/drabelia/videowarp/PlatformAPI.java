/*
 * Declares the calls the shared code makes on the host platform: picking or recording a video,
 * trimming it with frame decoding into a texture handle, PCM audio playback with time and speed
 * control, processing and export with progress and status values, and sharing, analytics and store
 * hooks. Many entries come as setter/getter pairs or progress getters, so the implementation holds
 * that state and the caller reads it back by polling.
 */
package com.drabelia.videowarp;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public interface PlatformAPI {

    public void notificationAddVideo();

    public void clearInternalPaths();

    public void removeTmpSourceCameraMovies();

    public void sendExitEvent();
    
    public String getVersionAsString();

    public String getOSVersion();
    
    public void setOpenGLDrawDone(boolean draw);
    
    public boolean getOpenGLDrawDone();
    
    /**
     * A plain Object return can serve as a Java monitor, for synchronized blocks or wait/notify
     * around the draw-done flag that the two methods above set and read.
     */
    public Object getOpenGLDrawSync(); 

    /**
     * Sets if audio wrapping is allowed
     * @param allowWrapping
     */
    public void setAllowWrapping(boolean allowWrapping);

    /**
     * Sets the background of the camera screen
     * @param colours
     */
    public void setDefaultCameraBackground(String colours);

    public void setDefaultGalleryBackground(String colours);

    /**
     * Sets the source video bitRate in the process
     * @param bitRate
     */
    public void setSourceVideoBitRate(int bitRate);

    /**
     * Returns the screen resolution
     * @return
     */
    public String getScreenResolution();

    /**
     * process audio / visual
     */
    public void processVideo(String videoPath);
    public int getCurrentState();
    public void setCurrentState(int state);
    public void startPCMplayback();
    public void stopPCMplayback();

    
    /** Audio player functionality */
    public void audioPlayerDispose();
    public void audioPlayerStop();
    public void audioPlayerPlay(float start, float end);
    public void audioPlayerAudible(boolean audible);
    public boolean audioPlayerIsPlaying();
    
    /** PCMPlayer states */
    public boolean wrappedBegin();
    /**
     * Together with wrappedBegin, these report whether playback crossed the start or the end of
     * the source; PresetEffects.getSourceTimeFloat takes the same two facts as sourceBeginWrapped
     * and sourceEndWrapped.
     */
    public boolean wrappedEnd();
    /**
     * The time and speed setters match the two meanings of PresetEvent.pcmSpeedOrTime, which its
     * time flag chooses between.
     */
    public void setPCMTime(float time, boolean update);
    public float getPCMTime();
    public void setPCMSpeed(float speed, boolean reset);
    public float getPCMSpeed();
    
    /** Starts picking a video from the gallery */
    public void getVideoFromGalleryInitiate();
    
    /** Starts recording a video with the camera */
    public void getVideoFromCameraInitiate();
    
    /** gets the camera photo orientation */
    public int getCameraPhotoOrientation();
    
    /** returns the path of the selected video **/
    public String getVideoResult();
    
    /** Video trimmer */
    public void trimmerRun(String sourceFilePath);
    public void trimmerStop(boolean accepted, float begin, float end);
    public void trimmerSetSize(int width, int height);
    public int trimmerDecodeFrame(boolean seek, float timeSeconds, int textureHandle);
    public float trimmerGetBegin();
    public float trimmerGetEnd();
    public Vector2 trimmerGetOrigSize();
    public boolean trimmerIsAcceptedResult();
    /**
     * Presentation time and duration come back as long counts, while the begin and end values
     * above are float seconds.
     */
    public long trimmerGetLastFramePresentationUs();
    public long trimmerGetDurationUs();
    
    
    /**
     * Declared to throw IOException, so callers must handle a failure to create the file.
     */
    public File createVideoFile() throws IOException;
    public void setNumFramesExtracted(int numFrames);
    /**
     * Matches the pcmBufferLenghtInSeconds parameter that PresetEffects scales its running times
     * and ramps by.
     */
    public float getPCMbufferLenghtInSeconds();
    
    /**
     * Exports the video
     */
    public void exportVideo(Array<RecordingTimeStamp> recordingTimeStamps, PresetEffects presetEffects, 
    		Array<String> shaderSymbolArray, ConcurrentHashMap<String, Float> shaderControls, 
    		Texture kernelFxTexture, Texture noiseTexture);
    /**
     * Export reports through a float progress and two int codes, status and detail, which can be
     * both set and read through this interface, so callers poll them after exportVideo.
     */
    public float getExportProgress();
    public void setExportStatus(int status);
    public int getExportStatus();
    public void setExportStatusDetails(int detailStatus);
    public int getExportStatusDetails();
    public void setProcessVideoStatus(int status);
	public int getProcessVideoStatus();
	public float getProcessVideoProgress();
	
	/**
	 * 
	 * Video caching
	 */
    public String getVideoCacheFramePath();
    public float getFrameExtractorProgress();

	
	/**
	 * Sharing
	 */
    public void shareImage(String title, String message, int[] rgbaData, int width, int height, boolean showDialog);
    public void shareSocial(String url, String message);
    public void initGoogleAnalytics();
    public void sendLoadEvent();
    public void sendShareEvent();

    public void sendStatusEvent(String label, String status);
    public void sendScreenEvent(String screen);
    public void sendFeatureEvent(String label, String feature);
    public void sendErrorEvent(String label, String error);
    
    
    /**
     * Store related methods
     */
    public void promoteInStore(String productId);
    public void rateInStore();
    public void galleryAddVideo();
    public void openWebPage(String link);
    
}
