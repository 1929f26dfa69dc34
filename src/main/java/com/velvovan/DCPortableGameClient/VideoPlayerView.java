/*
 * Plays one video at a time on a SurfaceView and is driven from native code through static
 * methods; all state is static and shared by the current view and its MediaPlayer. setActivityRef
 * must run first: it stores the context and creates the Handler that every view-tree change is
 * posted to. openVideoPlayer posts the creation of a new view and swaps it into main_layout in
 * place of the view returned by CameraBaseView.getView(). Once the surface exists, surfaceCreated
 * builds the player and prepares it asynchronously, and the play, pause, stop and seek calls act
 * only after preparation. onPause saves the position and closes the player, and onResume reopens
 * the same URI and restores it.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Used to resolve content URIs and to find the layout that hosts the video view.
     */
    private static WeakReference<Context> ctx = null;
    /**
     * Bound to the looper of the thread that calls setActivityRef; posted runnables run there in
     * posting order.
     */
    private static Handler mHandler = null;
    private static VideoPlayerView mView = null;
    
    public static void setActivityRef(Context context) {
        ctx = new WeakReference<Context>(context);
        mHandler = new Handler();
    }
    
    public static Handler getVideoHandler(){
        return mHandler;
    }
    
    public static VideoPlayerView getView(){
        return mView;
    }
    
    private static SurfaceHolder mHolder = null;
    private static MediaPlayer mPlayer = null;
    
    /**
     * NotReady means there is no player or it is still preparing; the other three are set by
     * onPrepared and the control methods.
     */
    enum MediaPlayerState {
        MediaPlayer_NotReady,
        MediaPlayer_Prepared,
        MediaPlayer_Started,
        MediaPlayer_Paused
    }
    
    private static MediaPlayerState mPlayerState = MediaPlayerState.MediaPlayer_NotReady;
    private static Uri mediaUri = null;
    /**
     * Set by onPause only if the video was playing, and consumed in onPrepared so a reopened video
     * keeps playing.
     */
    private static boolean shouldResumePlay = false;
    /**
     * -1 means no saved position; a value of 0 or more makes onResume reopen the video and makes
     * onPrepared seek there.
     */
    private static int milliSecondPlayed = -1;
    /**
     * Width, height and position are recorded when the posted layout changes run, so the next view
     * opened gets the same layout.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    private static int viewPosX = 0;
    private static int viewPosY = 0;
    
    /**
     * Any previous view's player is released first, so only one player exists. Because this view
     * becomes mView at once, the old view's pending removal does not put the camera view back.
     */
    public VideoPlayerView(Context context) {
        super(context);
        if (mView != null) {
            closeVideoPlayer();
        }
        mView = this;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    /**
     * The position is read before closeVideoPlayer releases the player, and it stays at 0 or more
     * so onResume knows to reopen.
     */
    public static void onPause(){
        if (mPlayer != null) {
            milliSecondPlayed = mPlayer.getCurrentPosition();
            if (mPlayerState == MediaPlayerState.MediaPlayer_Started) {
                shouldResumePlay = true;
            }
            closeVideoPlayer();
        }
    }
    /**
     * mediaUri is set whenever a position was saved, because a player only exists after
     * openVideoPlayer has run.
     */
    public static void onResume(){
        if (milliSecondPlayed >= 0) {
            openVideoPlayer(mediaUri.toString());
        }
    }
    
    /**
     * Runs once the newly added view's surface exists and builds a fresh player each time,
     * including on reopen after onPause.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        mHolder = holder;
        
        try
        {
            mPlayer = new MediaPlayer();
            
            if (mediaUri.getPath() == null) {
                Uri fileUri = Uri.parse("file://" + mediaUri);
                File file = new File(fileUri.getPath());
                if (!file.exists()) {
                    closeVideoPlayer();
                    nativeOnVideoPlayerOpenFailed("File not found");
                    return;
                }
                
                mPlayer.setDataSource(fileUri.toString());
            } else {
                mPlayer.setDataSource(ctx.get(), mediaUri);
            }
            
            mPlayer.setLooping(true);
            if (holder != null) {
                mPlayer.setDisplay(holder);
            }
            
            // On reopen after onPause, the player seeks to the saved position and clears it; if
            // the video had been playing it starts again and is marked Started, with no second
            // "opened" callback. On a first open it reports "opened" and becomes Prepared.
            // Example: paused while playing at 12000 ms, the reopened player seeks to 12000 and
            // starts.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (milliSecondPlayed >= 0) {
                        mPlayer.seekTo(milliSecondPlayed);
                        milliSecondPlayed = -1;
                        if (shouldResumePlay) {
                            mPlayer.start();
                            mPlayerState = MediaPlayerState.MediaPlayer_Started;
                            shouldResumePlay = false;
                            return;
                        }
                    } else {
                        nativeOnVideoPlayerOpened();
                    }
                    mPlayerState = MediaPlayerState.MediaPlayer_Prepared;
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled. mPlayerState is left unchanged.
                    nativeOnVideoPlayerPlayFailed("Error code: " + what + " (" + extra + ")");
                    return true;
                }
            });
            // Returns immediately; the state stays NotReady until onPrepared runs, so control
            // calls made earlier are ignored.
            mPlayer.prepareAsync();
            
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
            // Each failure path releases the player and removes the view before reporting a reason
            // string to native code.
            closeVideoPlayer();
            nativeOnVideoPlayerOpenFailed("Illegal State");
        }
        catch(IOException e)
        {
            e.printStackTrace();
            closeVideoPlayer();
            nativeOnVideoPlayerOpenFailed("Cannot open file");
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
            closeVideoPlayer();
            nativeOnVideoPlayerOpenFailed("Illegal argument");
        }
        catch(SecurityException e) {
            e.printStackTrace();
            closeVideoPlayer();
            nativeOnVideoPlayerOpenFailed("Security Problem");
        }
        
    }
    
    /**
     * Player teardown is left to closeVideoPlayer and onPause rather than to surface destruction.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }
    
    public static void openVideoPlayer(final String uri){
        getVideoHandler().post(new Runnable() {
            public void run() {
                
                // mediaUri is set inside the runnable, before the new view exists, so
                // surfaceCreated reads the new URI.
                mediaUri = Uri.parse(uri);
                
                if (mView != null) {
                    closeVideoPlayer();
                }
                mView = new VideoPlayerView(ctx.get());
                
                // The remembered layout is re-applied through runnables posted behind this one;
                // with no stored size the view keeps the parameters from addView.
                if (viewWidth > 0 || viewHeight > 0) {
                    VideoPlayerView.setSize(viewWidth, viewHeight);
                }
                if (viewPosX != 0 || viewPosY != 0) {
                    VideoPlayerView.setPosition(viewPosX, viewPosY);
                }
                
                // The container is looked up by the resource name "main_layout" at run time and
                // cast to RelativeLayout.
                RelativeLayout mainView = ((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
                
                mainView.removeView(CameraBaseView.getView());
                // Index 0 places the video behind the container's other children.
                mainView.addView(mView, 0);
            }
        });
    }
    
    public static void closeVideoPlayer() {
        
        // The state reset and player release happen at once. Removing the view waits for the
        // handler. The camera view comes back only if no newer video view has taken this one's
        // place by then.
        mPlayerState = MediaPlayerState.MediaPlayer_NotReady;
        
        // With no player and no view, only the state is reset.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        
        if (mView != null) {
            final VideoPlayerView view = mView;
            getVideoHandler().post(new Runnable() {
                public void run() {
                    // The holder is cleared only after earlier posted work has run.
                    mHolder = null;
                    RelativeLayout mainView = ((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
                    mainView.removeView(view);
                    if (mView == view) {
                        mainView.addView(CameraBaseView.getView(), 0);
                        mView = null;
                    }
                }
            });
        }
    }
    
    public static void setSize(final int width, final int height) {
        if (mView != null) {
            getVideoHandler().post(new Runnable() {
                public void run() {
                    // mView is read when the runnable runs, so the size goes to whichever view is
                    // current then.
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                    // Parameters are null when the view is not yet attached, for example when
                    // called from openVideoPlayer before addView; MATCH_PARENT defaults are then
                    // overwritten.
                    if (param == null) {
                        param = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    param.width = width;
                    param.height = height;
                    mView.setLayoutParams(param);
                    
                    viewWidth = width;
                    viewHeight = height;
                }
            });
        }
    }
    
    public static void setPosition(final int x, final int y) {
        if (mView != null) {
            getVideoHandler().post(new Runnable() {
                public void run() {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                    if (param == null) {
                        param = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    // The position is measured from the parent's bottom-left corner. For example,
                    // setPosition(40, 100) puts the view 40 px from the left edge and 100 px above
                    // the bottom.
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    param.leftMargin = x;
                    param.bottomMargin = y;
                    mView.setLayoutParams(param);
                    
                    viewPosX = x;
                    viewPosY = y;
                }
            });
        }
    }
    
    public static void playVideo() {
        // Allowed from Prepared, Started or Paused. The native callback goes through mView because
        // native methods here are instance methods.
        if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady)
        {
            try
            {
                mPlayer.start();
                mPlayerState = MediaPlayerState.MediaPlayer_Started;
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
                mView.nativeOnVideoPlayerPlayFailed("Illegal State");
            }
        }
    }
    
    public static void pauseVideo()
    {
        // Pausing is refused before the first start; a repeated pause while already paused is
        // allowed.
        if (mPlayerState == MediaPlayerState.MediaPlayer_Started || mPlayerState == MediaPlayerState.MediaPlayer_Paused)
        {
            try
            {
                mPlayer.pause();
                mPlayerState = MediaPlayerState.MediaPlayer_Paused;
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
               mView.nativeOnVideoPlayerPlayFailed("Illegal State");
            }
        }
    }
    
    public static void stopVideo()
    {
        if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
            try {
                // "Stop" pauses and rewinds to 100 ms, leaving the player prepared so playVideo
                // can start it again. A player that never started is only rewound, since pause is
                // invalid before start.
                if (mPlayerState != MediaPlayerState.MediaPlayer_Prepared) {
                    mPlayer.pause();
                    mPlayerState = MediaPlayerState.MediaPlayer_Paused;
                }
                mPlayer.seekTo(100);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mView.nativeOnVideoPlayerPlayFailed("Illegal State");
            }
        }
    }
    
    public static void seekVideo(int milliSec)
    {
        if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
            try
            {
                // getVideoDuration returns -1 before preparation, so a seek happens only when the
                // player reports a positive duration.
                if (getVideoDuration() > 0) {
                    mPlayer.seekTo(milliSec);
                }
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
               mView.nativeOnVideoPlayerPlayFailed("Illegal State");
            }
        }
    }
    
    public static int getVideoPosition()
    {
        // Returns 0 when there is no player; it does not check whether the player has been
        // prepared.
        int curPosition = 0;
        
        if(mPlayer != null)
        {
            curPosition = mPlayer.getCurrentPosition();
        }
        return curPosition;
    }
    
    public static int getVideoDuration()
    {
        // -1 signals no player or a player not yet prepared; seekVideo relies on this.
        int curDuration = -1;
        
        if(mPlayer != null && mPlayerState != MediaPlayerState.MediaPlayer_NotReady)
        {
            curDuration = mPlayer.getDuration();
        }
        return curDuration;
    }
    
    // Native method
    private native void nativeOnVideoPlayerOpened();
    private native void nativeOnVideoPlayerPlayFailed(String reason);
    private native void nativeOnVideoPlayerOpenFailed(String reason);
}
