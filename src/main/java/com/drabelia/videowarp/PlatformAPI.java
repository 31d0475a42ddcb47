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
    
    public Object getOpenGLDrawSync(); 

    /**
     * Sets if audio wrapping is allowed
     * @param warp
     */
    public void setAllowWrapping(boolean warp);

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
    public void processVideo(String message);
    public int getCurrentState();
    public void setCurrentState(int state);
    public void startPCMplayback();
    public void stopPCMplayback();

    
    /** Audio player functionality */
    public void audioPlayerDispose();
    public void audioPlayerStop();
    public void audioPlayerPlay(float time, float speed);
    public void audioPlayerAudible(boolean audible);
    public boolean audioPlayerIsPlaying();
    
    /** PCMPlayer states */
    public boolean wrappedBegin();
    public boolean wrappedEnd();
    public void setPCMTime(float time, boolean wrapped);
    public float getPCMTime();
    public void setPCMSpeed(float speed, boolean interpolate);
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
    public void trimmerRun(String message);
    public void trimmerStop(boolean accepted, float begin, float end);
    public void trimmerSetSize(int width, int height);
    public int trimmerDecodeFrame(boolean trashPrevious, float resizeK, int returnTextureHandle);
    public float trimmerGetBegin();
    public float trimmerGetEnd();
    public Vector2 trimmerGetOrigSize();
    public boolean trimmerIsAcceptedResult();
    public long trimmerGetLastFramePresentationUs();
    public long trimmerGetDurationUs();
    
    
    public File createVideoFile() throws IOException;
    public void setNumFramesExtracted(int numFrames);
    public float getPCMbufferLenghtInSeconds();
    
    /**
     * Exports the video
     */
    public void exportVideo(Array<RecordingTimeStamp> data, PresetEffects presetEffects, 
    		Array<String> imagePathArray, ConcurrentHashMap<String, Float> markers, 
    		Texture logo, Texture alphaMap);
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
    public void shareImage(String path, String message, int[] rgbaData, int width, int height, boolean flipX);
    public void shareSocial(String provider, String message);
    public void initGoogleAnalytics();
    public void sendLoadEvent();
    public void sendShareEvent();

    public void sendStatusEvent(String provider, String status);
    public void sendScreenEvent(String provider);
    public void sendFeatureEvent(String provider, String feature);
    public void sendErrorEvent(String provider, String error);
    
    
    /**
     * Store related methods
     */
    public void promoteInStore(String productId);
    public void rateInStore();
    public void galleryAddVideo();
    public void openWebPage(String link);
    
}
