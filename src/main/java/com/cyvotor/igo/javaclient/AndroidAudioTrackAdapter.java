/*
 * Wraps a platform AudioTrack behind IAudioTrackAdapter: initFromFactory builds the track, and the
 * other methods delegate to it. Because track stays null until initFromFactory runs, that call
 * must come first.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

/**
 * This is the normal android AudioTrack.
 */
class AndroidAudioTrackAdapter implements IAudioTrackAdapter {
	
	protected AudioTrack track;
	private static final String logname = "AndroidAudioTrackAdapter";

	@Override
	public void initFromFactory(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes, int mode) {
		// From API 23 the builder takes usage and content type from Config and ignores streamType.
		// Older devices use the stream-type constructor instead.
		if (Build.VERSION.SDK_INT >= 23) {
			DebugLogger.D3(logname, "Initalizing AndroidAudioTrackAdapter with builder");
			track = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(Config.navigation_audio_usage)
							.setContentType(Config.navigation_audio_content_type)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(audioFormat)
							.setSampleRate(sampleRateInHz)
							.setChannelMask(channelConfig)
							.build())
					.setBufferSizeInBytes(bufferSizeInBytes)
					.setTransferMode(mode)
					.build();
		} else {
			DebugLogger.D3(logname, "Initalizing AndroidAudioTrackAdapter");
			track = new AudioTrack(
					streamType, sampleRateInHz, channelConfig,
					audioFormat, bufferSizeInBytes, mode);
		}
	}

	@Override
	public void play() {
		// Calls play only when the track is not already playing, so repeated calls are harmless.
		// stop follows the same rule in reverse.
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			track.play();
	}

	@Override
	public void stop() {
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			track.stop();
	}

	@Override
	public void flush() {
		track.flush();
	}

	@Override
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		// Returns AudioTrack.write's result, which is the byte count written or a negative error
		// code.
		return track.write(audioData, offsetInBytes, sizeInBytes);
	}

	@Override
	public int getPlayState() {
		return track.getPlayState();
	}

	@Override
	public int getState() {
		return track.getState();
	}

	@Override
	public void release() {
		track.release();
	}
}
