package com.cyvotor.igo.javaclient;

/**
 * The part of android.media.AudioTrack that Sound uses; AudioTrackFactory creates the adapters.
 */
public interface IAudioTrackAdapter {
  void initFromFactory(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
      int bufferSizeInBytes, int mode);
  void play();
  void stop();
  void flush();
  int write(byte[] audioData, int offsetInBytes, int sizeInBytes);
  int getPlayState();
  int getState();
  void release();
}
