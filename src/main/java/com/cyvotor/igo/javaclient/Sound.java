/*
 * Streams PCM audio buffers from native code to an Android AudioTrack on a background player
 * thread, and keeps the stream volume in step between Android and native code on a 0–255 scale.
 * start waits until earlier playback has drained and then builds a new track through the factory.
 * playBuffer queues buffers; PlayerThread takes them one at a time, writes them to the track and
 * reports each through NNG.Sound_Finished, along with any control IDs that linkControlBuffer
 * attached. The queue, the current buffer and the track are read and changed while holding the
 * mPlayerLock monitor, which also wakes the thread. System volume broadcasts reach onReceive and
 * are passed on to native code, and setVolume skips the single broadcast that its own change
 * causes.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceBase;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Plays four roles: a broadcast receiver for volume-change intents, a receiver with a
 * register/unregister lifecycle, a functor collection that exposes getVolume/setVolume to native
 * code, and a listener that releases the track when the activity is destroyed.
 */
public final class Sound extends BroadcastReceiver implements IReceiver, IFunctorCollection, OnActivityDestroyedListener {
    private static final String logname = "Sound";
    /**
     * Top of the volume scale used by native code; volumes are mapped between 0..255 and
     * 0..mMaxVolume stream steps.
     */
    private static final int OS_MAX_VOLUME = 255;
    /**
     * Singleton. The constructor sets it and unregister clears it, so the next getInstance builds
     * a fresh object.
     */
    private static Sound instance;

    public final int mSoundStream; // value of Config.navigation_audio_stream
    /**
     * Armed by setVolume just before it changes the stream volume, so that the resulting broadcast
     * is dropped once in onReceive.
     */
    private boolean mIgnoreVolumeChangedEvent = false;
    private IAudioTrackAdapter mTrack = null;
    private final AudioManager mAudioManager;
    private final int mMaxVolume;
    /**
     * Volume in stream steps, kept as a double so that a 0–255 value set by native code reads back
     * unchanged from getVolume; see the example there.
     */
    private double mPrecVolume;
    /**
     * Capacity given to start. playBuffer and canPlayBuffer count free slots against it.
     */
    private int mNumberOfBuffers;


    /**
     * Buffers waiting to be played. mCurrentBuffer is the one the thread has taken and not yet
     * reported.
     */
    private final LinkedList<Buffer> mQueuedBuffers = new LinkedList<>();
    private Buffer mCurrentBuffer = null;
    private PlayerThread mPlayerThread;
    /**
     * new String gives a distinct object, so this monitor is not shared with any interned literal.
     */
    private final String mPlayerLock = new String("Sound.playerLock");
    private boolean mLogBufferPlayback = false;
    /**
     * Built lazily by getMutingDevice. It is closed and cleared when the engine stops, so the next
     * call reads the config again.
     */
    protected MutingDeviceBase mMutingDevice = null;

    /**
     * Registers itself as the singleton and starts the player thread at once. The stream's maximum
     * volume is read only this one time.
     */
    protected Sound() {
        instance = this;
        mSoundStream = Config.navigation_audio_stream;

        mAudioManager = Application.getAudioManager();
        mMaxVolume = mAudioManager.getStreamMaxVolume(mSoundStream);
        mPrecVolume = mAudioManager.getStreamVolume(mSoundStream);

        mPlayerThread = new PlayerThread();
        mPlayerThread.start();
    }

    /**
     * Not synchronized. If no instance exists, it builds one, and the constructor stores that one
     * as the singleton.
     */
    public static Sound getInstance() {
        if (instance != null) {
            return instance;
        } else {
            return new Sound();
        }
    }

    public void setMutingDevice(MutingDeviceBase value) {
            mMutingDevice = value;
    }


    /**
     * The config key sound/android_muting_device selects the device: 1 gives Android, 2 (the
     * default) gives AudioFocus, and 0 or any other value gives Empty, with a warning logged for
     * values other than 0.
     */
    public MutingDeviceBase getMutingDevice() {
        if (mMutingDevice == null) {
            int deviceId = Config.getInt("sound", "android_muting_device", 2);
            switch (deviceId) {
                case 1:
                    DebugLogger.D3(logname, "MutingDevice: Android");
                    mMutingDevice = new AndroidMutingDevice();
                    break;
                case 2:
                    DebugLogger.D3(logname, "MutingDevice: AudioFocus");
                    mMutingDevice = new AudioFocusMutingDevice();
                    break;
                case 0:
                default:
                    if (deviceId != 0) {
                        DebugLogger.D2(logname, "MutingDevice: INVALID, falling back to Empty");
                    }
                    DebugLogger.D3(logname, "MutingDevice: Empty");
                    mMutingDevice = new EmptyMutingDevice();
                    break;
            }
        }
        return mMutingDevice;
    }

    /**
     * Exposes getVolume/setVolume to native code by name and hooks activity destruction. It also
     * closes the muting device whenever the engine stops.
     */
    @Override
    public void registerFunctors() {
        final AndroidGo ago = AndroidGo.getInstance();

        DebugLogger.D4(logname, "registering getVolume and setVolume");
        ago.registerFunctor("android.getVolume", this, "getVolume");
        ago.registerFunctor("android.setVolume", this, "setVolume");

        Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
            @Override
            public void run(IgoActivity activity) {
                activity.registerOnActivityDestroyedListener(Sound.this);
            }
        });

        ServerRunner.addEngineStoppedCallback(new Runnable() {
            @Override
            public void run() {
                if (mMutingDevice != null) {
                    mMutingDevice.Close();
                }
                mMutingDevice = null;
            }
        });
    }

    /**
     * Frees the track when the activity goes away. Buffers that are still queued are then reported
     * without being played, because the loop skips writing when mTrack is null.
     */
    @Override
    public void onActivityDestroyed(IgoActivity activity) {
            synchronized (mPlayerLock) {
                if (mTrack != null) {
                    mTrack.release();
                    mTrack = null;
                }
            }
    }

    /**
     * Restarts the player thread if it has ended, for example after unregister interrupted it. It
     * also binds the activity's hardware volume keys to the navigation stream.
     */
    public void init(Activity activity)
    {
        if (!mPlayerThread.isAlive())
        {
            mPlayerThread = new PlayerThread();
            mPlayerThread.start();
        }

        if (null != activity)
            activity.setVolumeControlStream(mSoundStream);
    }

    /**
     * 8 maps to 8-bit PCM, and every other value maps to 16-bit.
     */
    private int GetAudioFormat(final int bits_per_sample) {
        // AudioTrack.getMinBufferSize needs an audioformat, but AudioTrack should receive always PCM
        return (8==bits_per_sample ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * 1 maps to mono, and any other channel count maps to stereo.
     */
    private int GetChannelConfig(final int channels) {
        return ( 1==channels ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
    }

    private void logBufferPlayback(final String message) {
        if (mLogBufferPlayback) DebugLogger.D3(logname, message);
    }

    public int getMinBufferSize(int sampleRate, int numChannels, int numBits)
    {
        return AudioTrack.getMinBufferSize(
                sampleRate,
                GetChannelConfig(numChannels),
                GetAudioFormat(numBits));
    }

    /**
     * Rejects any sample size other than 8 or 16 bits. Before building the new track, it discards
     * and drains whatever the previous session left playing.
     */
    public void start(int sampleRate, int numChannels, int numBits, int numSamplesPerFrame, int numberOfBuffers, int logBufferPlaybackFlag)
    {
        if ((8 != numBits) && (16 != numBits)) {
            DebugLogger.D2(logname, "start failed: only 8 or 16 bit mode is supported");
            return;
        }

        mLogBufferPlayback = (0 != logBufferPlaybackFlag);

        int channelConfig = GetChannelConfig(numChannels);
        int audioFormat = GetAudioFormat(numBits);

        // Computed from the sample count and bit depth only; for example, 1024 samples at 16 bits
        // gives 2048 bytes.
        int bufferSizeInBytes = (numSamplesPerFrame * numBits) / 8;

        String message = "start smpRate(" + sampleRate + ")";
        message += " channels(" + numChannels + ")";
        message += " bits(" + numBits + ")";
        message += " bufferSizeInBytes(" + bufferSizeInBytes + ")";
        message += " numberOfBuffers(" + numberOfBuffers + ")";
        message += " MinBufferSize(" + AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + ")";

        logBufferPlayback(message);

        mNumberOfBuffers = numberOfBuffers;

        // ensure previous AudioTrack is finished playing
        mPlayerThread.waitPreviousPlayToFinish();

        // The track is replaced under the lock so that the player thread never writes to it while
        // it is being swapped.
        synchronized (mPlayerLock) {
            mTrack = AudioTrackFactory.getInstance().create(
                    mSoundStream,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSizeInBytes,
                    AudioTrack.MODE_STREAM);
            if (mTrack != null) {
                DebugLogger.D4(logname, "created AudioTrack, state: " + mTrack.getState());
            } else {
                DebugLogger.D4(logname, "failed to create AudioTrack, track == null");
            }


        }
    }

    /**
     * Releases the track and sets it to null. Queued buffers stay in the queue and are reported as
     * finished without being played.
     */
    public void close()
    {
        logBufferPlayback("close");

        synchronized (mPlayerLock) {
            if (mTrack != null) {
                mTrack.release();
                mTrack = null;
           }
        }
    }

    /**
     * Halts output but keeps the track, so a later write in playCurrentBuffer calls play again.
     */
    public void stop()
    {
        logBufferPlayback("stop");
        synchronized (mPlayerLock) {
            if (mTrack != null) {
                mTrack.stop();
           }
        }
    }


    /**
     * Queues the buffer, wakes the player thread, and returns how many slots remain free. For
     * example, with a capacity of 4, two queued buffers and one playing leave 4 - 3 = 1. The
     * result is clamped at 0 when the queue overshoots.
     */
    public int playBuffer(byte[] buf, int id) {
        int retVal;

        synchronized (mPlayerLock) {
            mQueuedBuffers.add(new Sound.Buffer(buf, id));
            mPlayerLock.notify();

            int bufferCount = mQueuedBuffers.size() + (mCurrentBuffer == null ? 0 : 1);
            logBufferPlayback("playBuffer id: " + id + ", bufferCnt: " + bufferCount);
            retVal = Math.max(0, mNumberOfBuffers - bufferCount);
        }

        return retVal;
    }

    /**
     * Attaches a control ID to the newest pending buffer, either the last queued one or the one
     * playing, so the ID is reported when that buffer finishes.
     */
    public void linkControlBuffer(int id) {
        Sound.Buffer lastBuffer = null;

        synchronized (mPlayerLock) {
            logBufferPlayback("linkControlBuffer id: " + id + ", queuedBuffers size: " + mQueuedBuffers.size());

            // we link this control buffer to the last queued buffer
            if (!mQueuedBuffers.isEmpty()) {
                lastBuffer = mQueuedBuffers.getLast();
            } else {
                lastBuffer = mCurrentBuffer;
            }

            if (null != lastBuffer) {
                lastBuffer.controlBufferIDs.add(id);
                logBufferPlayback("linkControlBuffer id (" + id + ") linked to buffer(" + lastBuffer.bufferID + ")");
            }
        }

        // we have no buffers yet, immediately report a back to back "played", but don't report the bufferID
        if (null == lastBuffer) {
            // Called outside the lock, so the native callback never runs while mPlayerLock is
            // held.
            NNG.Sound_Finished(false, 0, 1, new int[]{id});
            logBufferPlayback("linkControlBuffer Sound_Finished(" + id + ")");
        }
    }

     /**
      * Uses the same slot arithmetic as playBuffer's return value: true only while at least one
      * slot is free.
      */
     public boolean canPlayBuffer()
    {
        synchronized(mPlayerLock) {
            int count = mNumberOfBuffers - mQueuedBuffers.size();
           count -= (mCurrentBuffer == null ? 0 : 1);
            return (count > 0);
        }
    }

    public boolean isPlaying()
    {
        synchronized (mPlayerLock) {
            return (mCurrentBuffer != null || !mQueuedBuffers.isEmpty());
        }
    }

    /**
     * If the stream no longer matches the rounded-up precise value, something else changed the
     * volume, so the actual step count is adopted. For example, with max 15 after setVolume(100),
     * mPrecVolume is 5.882 and the stream is at 6; ceil gives 6, the values match, and
     * 5.882*255/15 + 1e-9 truncates to 100. The epsilon stops floating-point error from truncating
     * 99.999... down to 99.
     */
    public int getVolume()
    {
        int actualVolume = mAudioManager.getStreamVolume(mSoundStream);
        DebugLogger.D3(logname, String.format((Locale) null, "Volume get: %d / %d on Sound Stream: %d", actualVolume, mMaxVolume, mSoundStream));

        if ((int)Math.ceil(mPrecVolume) != actualVolume)
        {
            mPrecVolume = actualVolume;
        }
        return mMaxVolume != 0 ? (int)(mPrecVolume * OS_MAX_VOLUME / mMaxVolume + 1e-9) : 0;
    }


    public void setVolume(int splitVolume)
    {
        // splitVolume is a value between 0 and 255
        int realVolume = (splitVolume * mMaxVolume + OS_MAX_VOLUME - 1)/ OS_MAX_VOLUME;
        mPrecVolume = (splitVolume * mMaxVolume / (double)(OS_MAX_VOLUME));

        // The ignore flag is armed only when the volume actually changes, because only then does
        // Android send a broadcast.
        if(mAudioManager.getStreamVolume(mSoundStream) != realVolume)
        {
            DebugLogger.D3(logname, String.format((Locale) null, "Volume set to: %d / %d on Sound Stream: %d", realVolume, mMaxVolume, mSoundStream));
            mIgnoreVolumeChangedEvent = true;
            mAudioManager.setStreamVolume(mSoundStream, realVolume, 0);
        }
    }


    @Override
    synchronized public void register()
    {
        final boolean disableVolumeChangeAction = Config.getBool("sound", "disable_volume_changed_action", false);

        // unregister checks the same config key, so it unregisters only when this method
        // registered the receiver.
        if(disableVolumeChangeAction == false)
        {
            Application.anApplication.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        }
    }

    @Override
    synchronized public void unregister()
    {
        final boolean disableVolumeChangeAction = Config.getBool("sound", "disable_volume_changed_action", false);

        if(disableVolumeChangeAction == false)
        {
            Application.anApplication.unregisterReceiver(this);
        }

        // Stops playback and reports every queued buffer to native code before the singleton is
        // dropped.
        mPlayerThread.stopThread();

        instance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Swallows exactly one broadcast after setVolume. A broadcast caused by something else in
        // that window is dropped too.
        if(mIgnoreVolumeChangedEvent)
        {
            DebugLogger.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
            mIgnoreVolumeChangedEvent = false;
            return;
        }

        // If the extra is missing, the stream type defaults to STREAM_VOICE_CALL.
        int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL);

        if (streamType == mSoundStream)
        {
            DebugLogger.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");

            int streamValue = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", AudioManager.STREAM_VOICE_CALL);

            int ringerMode = mAudioManager.getRingerMode();
            // Raising the volume while the phone is silent or on vibrate switches the ringer back
            // to normal. From Android M on, this happens only with notification policy access,
            // which the platform requires for such ringer changes.
            if (streamValue > 0 && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                else
                {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager.isNotificationPolicyAccessGranted())
                    {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            }
            NotifyIGONativeCodeOfStreamVolume();
        }
        else
        {
            DebugLogger.D4(logname, String.format((Locale) null, "android.media.VOLUME_CHANGED_ACTION received on other stream type: %d (igo uses: %d)", streamType, mSoundStream));
        }
    }

    public void OnResume() {
        // Enabled unless the config key sound/set_stream_volume_on_resume is false. It
        // resynchronizes native code with any volume change made while paused.
        if (Config.getBool("sound", "set_stream_volume_on_resume", true))
        {
            NotifyIGONativeCodeOfStreamVolume();
        }
    }

    /**
     * Sends the current 0–255 volume to native code through both the set and changed calls.
     */
    private void NotifyIGONativeCodeOfStreamVolume() {
        AndroidGo ago = AndroidGo.getInstance();
        int volume = getVolume();
        ago.callIgo("android.external_set_volume", null, volume);
        ago.callIgo("android.external_volume_changed", null, volume);
    }

    /**
     * One PCM chunk, plus the control IDs that linkControlBuffer attached after it was queued.
     */
    class Buffer {
        final byte[] buf;
        final int bufferID;
        final List<Integer> controlBufferIDs = new ArrayList<>();

        Buffer (byte[] buf, int id) {
            this.buf = buf;
            this.bufferID = id;
        }
    }

    final class PlayerThread extends Thread {
        /**
         * mDiscardAll is set by discardAllBuffer so that the loop reports buffers without writing
         * them; only waitPreviousPlayToFinish clears it, once everything has drained. mInloop is
         * true between playing a buffer and reporting it.
         */
        private boolean mDiscardAll = false;
        private boolean mInloop = false;

        PlayerThread() {
            super("Sound.PlayerThread");
        }

        // Waits for queued buffers and plays them one by one.
        @Override
        public void run() {
            try {
                while (!this.isInterrupted()) {

                    // waits for a buffer to digest
                    synchronized (mPlayerLock) {
                        // An empty queue makes the thread wait for notify. continue then polls
                        // again, so a spurious wakeup does no harm.
                        mCurrentBuffer = mQueuedBuffers.poll();
                        if (mCurrentBuffer == null) {
                            mPlayerLock.wait();
                            continue;
                        }
                    }

                    // The lock is released between steps, so other threads can discard or link
                    // control IDs in between. Control IDs are read only when the buffer is
                    // reported.
                    synchronized (mPlayerLock) {
                        mInloop = true;

                        if (mCurrentBuffer != null && !mDiscardAll && null != mTrack) {
                            playCurrentBuffer();
                        }
                    }

                    // Every buffer taken is reported, even when it was discarded or no track
                    // existed, so native code always gets its finish callback.
                    synchronized (mPlayerLock) {
                        if (null != mCurrentBuffer)
                        {
                            reportCurrentBufferPlayed();
                        }
                        mInloop = false;
                    }
                }
            } catch (InterruptedException e) {
                DebugLogger.D2(logname, "PlayerThread.run InterruptedException");
            }
        }

        /**
         * Interrupts the thread and wakes it if it is waiting. It then stops and flushes the track
         * and reports every still-queued buffer as finished.
         */
        public void stopThread() {
            this.interrupt();
            synchronized (mPlayerLock) {
                mPlayerLock.notify();
                stopTrack();
                flushTrack();

                while (0 != mQueuedBuffers.size()) {
                    mCurrentBuffer = mQueuedBuffers.poll();
                    reportCurrentBufferPlayed();
                }
            }
        }

        /**
         * Polls every 100 ms. Each pass discards again, in case new buffers arrived, and the loop
         * ends once the thread is idle with nothing queued. Clearing mDiscardAll there lets later
         * buffers play. Interrupts are ignored.
         */
        public void waitPreviousPlayToFinish() {
            // ensure to get rid of previous play
            for (;;) {
                discardAllBuffer();
                logBufferPlayback("waitPreviousPlayToFinish");
                synchronized (mPlayerLock) {
                    if (!mInloop && null == mCurrentBuffer && mQueuedBuffers.isEmpty()) {
                        mDiscardAll = false;
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }

        // called from another java thread context.
        public void discardAllBuffer() {
            synchronized(mPlayerLock) {
                logBufferPlayback("discardAllBuffer");
                stopTrack();
                mDiscardAll = true;
                mPlayerLock.notify();
            }
        }

        // Starts the track if there is one
        private void startTrack() {
            if (null != mTrack) {
                logBufferPlayback("startTrack");
                mTrack.play();
        }
    }

        // Flushes the track if there is one
        private void flushTrack() {
            if (null != mTrack) {
                logBufferPlayback("flushTrack");
            mTrack.flush();
        }
    }

        // To be called when mPlayerLock is already is held!
        private void stopTrack() {
            if (null != mTrack) {
                logBufferPlayback("stopTrack");
                mTrack.stop();
         }
        }


        /**
         * Writes in a loop because write can accept fewer bytes than offered. play is called after
         * each successful write so the track starts once it holds data. A negative result abandons
         * the rest of the buffer.
         */
        private void playCurrentBuffer() {

            if (mTrack == null)
            {
                DebugLogger.D2(logname, "Cannot write audio, track is null, navigation_audio_stream is misconfigured?");
                return;
            }

            int end = mCurrentBuffer.buf.length;
            int pos = 0;

            String message = "playCurrentBuffer: currentBuffer ID(" + mCurrentBuffer.bufferID + ") length(" + end + ")";
            logBufferPlayback(message);

            while (pos < end) {
                int bytesWritten = mTrack.write(mCurrentBuffer.buf, pos, end - pos);

                logBufferPlayback("playCurrentBuffer: track.write(" + pos + "," + end + "," + bytesWritten + ")");

                if (bytesWritten < 0)
                {
                    DebugLogger.D2(logname, "playCurrentBuffer: cant write audio: " + bytesWritten + " pos: " + pos + " end: " + end);
                    break;
                }
                else
                {
                    pos += bytesWritten;
                    startTrack();
                }
            }
        }

        /**
         * Copies the control IDs into an array and clears mCurrentBuffer before the callback. It
         * passes true together with the buffer ID, unlike the immediate report in
         * linkControlBuffer.
         */
        private void reportCurrentBufferPlayed() {
            int bufferId = mCurrentBuffer.bufferID;
            int[] controlBufferIDs = new int[mCurrentBuffer.controlBufferIDs.size()];

            int currentControlBufferIndex = 0;
            for (int linkedControlBufferID : mCurrentBuffer.controlBufferIDs) {
                controlBufferIDs[currentControlBufferIndex++] = linkedControlBufferID;
            }

            mCurrentBuffer = null;
            logBufferPlayback("reportPlayingBufferPlayed (" + bufferId + ")");

            NNG.Sound_Finished(true, bufferId, controlBufferIDs.length, controlBufferIDs);
        }
   }
}
