/*
 * A track adapter registered with AudioTrackFactory under the name "vietmap", whose stream type
 * native code can switch through streamTypeChanged. A new stream type takes effect only when the
 * next track is created.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public class VietmapAudioTrackAdapter extends AndroidAudioTrackAdapter implements IFunctorCollection {
    private static final String logname = "VietmapAudioTrackAdapter";
    /**
     * The field is static, so streamTypeChanged affects every adapter created later.
     */
    private static int mStreamType = AudioManager.STREAM_MUSIC;

    @Override
    public void registerFunctors() {
        final AndroidGo ago = AndroidGo.getInstance();
        final AudioTrackFactory factory = AudioTrackFactory.getInstance();

        factory.register("vietmap", VietmapAudioTrackAdapter.class);

        ago.registerFunctor("android.vietmap.streamTypeChanged", this, "streamTypeChanged");
    }

    public void streamTypeChanged(int streamType) {
        mStreamType = streamType;
    }

    /**
     * Ignores the streamType argument and builds the AudioTrack on the stream type stored in the
     * static field, which defaults to STREAM_MUSIC.
     */
    @Override
    public void initFromFactory(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
        DebugLogger.D3(logname, "Initalizing VietmapAudioTrackAdapter");
        this.track = new AudioTrack(mStreamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }
}
