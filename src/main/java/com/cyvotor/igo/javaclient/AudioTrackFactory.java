package com.cyvotor.igo.javaclient;

import java.util.HashMap;

/**
 * This is a factory to store and provide different implementation 
 * of the IAudioTrackAdapter according to the configuration
 * sound/audio_track_adapter setting.
 * 
 * Usage is to override the "android" key to specify custom adapter
 * or to register new adapters.
 */
public class AudioTrackFactory {

	private static final String defaultName = "android";
	private static final String logname = "AudioTrackFactory"; 
	
	private HashMap<String, Class<? extends IAudioTrackAdapter>> adapterMap = new HashMap<>();
	/**
	 * Created eagerly, so the default adapter is registered before any caller can override it.
	 */
	private static final AudioTrackFactory instance = new AudioTrackFactory();
	
	/**
	 * Initialize the factory with a default implementation.
	 */
	private AudioTrackFactory() {
		DebugLogger.D3(logname, logname + " constructor started");
		register(defaultName, AndroidAudioTrackAdapter.class);
	}
	
	/**
	 * Register an IAudioTrackAdapter
	 * @param name The name to be used in the configuration setting
	 * @param adapterClass a class that implements the IAudioTrackAdapter.
	 */
	public <T extends IAudioTrackAdapter> void register(String name, Class<T> adapterClass) {
		// A repeated name replaces the earlier class, which is how "android" is overridden.
		// Registered classes need a no-argument constructor that newInstance can reach.
		adapterMap.put(name, adapterClass);
	}
	
	/**
	 * Create an instance of the adapter defined in the configuration file.
	 * Settings are the same as the AudioTrack constructor.
	 */
	public IAudioTrackAdapter create(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes, int mode) {
		// Stays null when no adapter class is found or when creating or initializing it throws, so
		// callers must handle null.
		IAudioTrackAdapter ret = null;
		String adapterName = Config.getString("sound", "audio_track_adapter", defaultName);
		Class<? extends IAudioTrackAdapter> adapterClass = adapterMap.get(adapterName);
		DebugLogger.D3(logname, "adapterClass for " + adapterName + ": " + adapterClass);
		// An unknown configured name falls back to the default adapter.
		if (adapterClass == null && !adapterName.equals(defaultName)) {
			adapterClass = adapterMap.get(defaultName);
			DebugLogger.D3(logname, "adapterClass was null for" + adapterName + " trying " + defaultName);
		}
		if (adapterClass != null)
			try {
				IAudioTrackAdapter adapter = adapterClass.newInstance();
				adapter.initFromFactory(streamType, sampleRateInHz, channelConfig,
						audioFormat, bufferSizeInBytes, mode);
				ret = adapter;
			} catch (Exception e) {
				DebugLogger.D1(logname, "Exception caught while creating " + adapterClass, e);
			}
		return ret;
	}
	
	/**
	 * Get the singleton instance.
	 */
	public static AudioTrackFactory getInstance() {
		return instance;
	}

}
