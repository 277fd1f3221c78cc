// Stand-in for IjkPlayer's IjkMediaPlayer (not served by any registry): the members VideoFragment
// calls, handing on to android.media.MediaPlayer, whose events drive the listeners.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();

    // IjkPlayer loads its native libraries here; MediaPlayer needs none.
    public static void loadLibrariesOnce(Object libLoader) {
    }

    // IjkPlayer's native profiler has no counterpart in MediaPlayer.
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null
                : (mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        player.setOnInfoListener(listener == null ? null
                : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null
                : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void resetListeners() {
        setOnPreparedListener(null);
        setOnBufferingUpdateListener(null);
        setOnInfoListener(null);
        setOnErrorListener(null);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    /**
     * The long is cast to int for MediaPlayer, so positions past Integer.MAX_VALUE ms wrap around.
     * IjkMediaPlayer instead hands the long on to its native player.
     */
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public void reset() {
        player.reset();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
}
