/*
 * Connects the Android SpeechRecognizer to the app's UI. The constructor checks whether any
 * activity handles the speech-recognition intent and makes this object the recognizer's listener.
 * listen() and stopListening() post start and stop calls to the activity's UI thread. Ready,
 * beginning-of-speech and end-of-speech callbacks are passed on to registered SimpleASRListener
 * objects. Final results are matched against keywords, and each match becomes an integer command
 * code sent through AndroidGo.callUI. The mListening flag is shared by listen, stopListening,
 * onResults and onError, and it decides whether the next listen call starts recognition or stops
 * it.
 */
package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ASRRecognizer implements RecognitionListener {
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final String logname = "ASRRecognizer";
	/**
	 * Created once in the constructor and bound to this object as its listener, so every
	 * recognition callback arrives here.
	 */
	protected SpeechRecognizer mRecognizer;
	
	/**
	 * Built with new String, so it is a distinct monitor and not the interned literal that other
	 * code could also lock on.
	 */
	private final String asrLock = new String("ASRRecognizer.asrLock");
	/**
	 * Set when listen posts a start, and cleared by stopListening, onResults and onError.
	 */
	private boolean mListening = false;
	/**
	 * While this is false, listen and stopListening do nothing except send ASR_ERROR.
	 */
	private boolean mSpeechRecognitionAvailable = false;
	/**
	 * A plain ArrayList with no synchronization, and duplicates are allowed.
	 */
	private ArrayList<SimpleASRListener> mListeners = new ArrayList<>();

	public interface SimpleASRListener {
		void onReadyForSpeech();
		void onBeginningOfSpeech();
		void onEndOfSpeech();
	}

	public boolean registerSimpleASRListener(SimpleASRListener listener) {
		// A listener registered twice is called twice for each event.
		return mListeners.add(listener);
	}

	public boolean unregisterSimpleASRListener(SimpleASRListener listener) {
		// Removes only the first occurrence, and returns false if the listener was never
		// registered.
		return mListeners.remove(listener);
	}

	public void onBeginningOfSpeech() {
		DebugLogger.D2(logname, "onBeginningOfSpeech()");
		for (SimpleASRListener l : mListeners)
			l.onBeginningOfSpeech();
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		DebugLogger.D2(logname, "onBufferReceived()");
	}

	public void onEndOfSpeech() {
		DebugLogger.D2(logname, "onEndOfSpeech()");
		for (SimpleASRListener l : mListeners)
			l.onEndOfSpeech();
	}

	public void onError(int error) {
		DebugLogger.D2(logname, "onError(" + error + ")");
		// Any error ends the session, so the next listen call starts recognition again instead of
		// stopping it.
		mListening = false;
		// Error code 0 marks recognition as available and sends no message; every other code sends
		// ASR_ERROR to the UI.
		if (error == 0) {
			mSpeechRecognitionAvailable = true;
		} else
			sendMessage(ASR_ERROR);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		DebugLogger.D2(logname, "onEvent()");
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		DebugLogger.D2(logname, "onPartialResults()");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		DebugLogger.D2(logname, "onReadyForSpeech()");
		for (SimpleASRListener l : mListeners)
			l.onReadyForSpeech();
	}

	/**
	 * Checks if string starts with another, ignoring case, or if both are null
	 */
	private boolean startsWithIgnoreCase(String theString, String startsWith) {
		if (theString == null || startsWith == null) {
			return theString == null && startsWith == null;
		}
		if (startsWith.length() > theString.length())
			return false;
		return theString.regionMatches(true, 0, startsWith, 0, startsWith.length());
	}

	public void onResults(Bundle results) {
		// The monitor is held for all of the parsing, because notify at the end must be called by
		// the thread that owns asrLock.
		synchronized (asrLock) {
			mListening = false;
			DebugLogger.D4(logname, "entering onResults");
			// When the bundle carries no recognition list, the method returns early and the notify
			// below is skipped.
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (matches == null) {
				DebugLogger.D4(logname, "onResults: no results ");
				return;
			}

			// Each candidate sentence is checked on its own, so several alternatives can send
			// several commands, possibly the same one more than once.
			for (String sentenceRcvd : matches) {
				// Locale.US keeps the lowercasing independent of the device locale, so keywords
				// still match under locales with special case rules.
				String lowerCaseRcvd = sentenceRcvd.toLowerCase(Locale.US);

				// Matching is by substring, and the first keyword in this chain wins. For example,
				// "go home" sends ASR_HOME and not ASR_GO_TO_MAP, because "home" is tested before
				// "go".
				if (lowerCaseRcvd.contains("home")) {
					// Home command
					DebugLogger.D4(logname, "HOME command recognized");
					sendMessage(ASR_HOME);
				} else if (lowerCaseRcvd.contains("avoid")) {
					// Avoid command
					DebugLogger.D4(logname, "AVOID command recognized");
					sendMessage(ASR_AVOID);
				} else if (lowerCaseRcvd.contains("over")) {
					// Overview command
					DebugLogger.D4(logname, "OVERVIEW command recognized");
					sendMessage(ASR_OVERVIEW);
				} else if (lowerCaseRcvd.contains("mute")) {
					// Mute/unmute command
					DebugLogger.D4(logname, "MUTE/UNMUTE command recognized");
					sendMessage(ASR_MUTE_UNMUTE);
				} else if (lowerCaseRcvd.contains("exit")) {
					// Exit command
					DebugLogger.D4(logname, "EXIT command recognized");
					sendMessage(ASR_EXIT);
				} else if (lowerCaseRcvd.contains("findgas")) {
					// Gas station command
					DebugLogger.D4(logname, "GAS_STATION command recognized");
					sendMessage(ASR_FIND_GAS_STATION);
				} else if (lowerCaseRcvd.contains("findpark")) {
					// Park command
					DebugLogger.D4(logname, "PARKING command recognized");
					sendMessage(ASR_FIND_PARKING);
				} else if (lowerCaseRcvd.contains("delete")) {
					// Remove route command
					DebugLogger.D4(logname, "DELETE command recognized");
					sendMessage(ASR_DELETE_ROUTE);
				} else if (lowerCaseRcvd.contains("go")) {
					// Map command
					DebugLogger.D4(logname, "MAP command recognized");
					sendMessage(ASR_GO_TO_MAP);
				} else
					DebugLogger.D4(logname, "onResults: Unidentified sentence: '" + lowerCaseRcvd + "'");
			}
			// Wakes one thread waiting on asrLock, if there is one.
			asrLock.notify();
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		DebugLogger.D2(logname, "onRmsChanged()");
	}

	/**
	 * Each code is the what argument given to callUI, so renumbering these changes what the UI
	 * side receives.
	 */
	private static final int ASR_HOME = 0;
	private static final int ASR_FIND_GAS_STATION = 1;
	private static final int ASR_FIND_PARKING = 2;
	private static final int ASR_DELETE_ROUTE = 3;
	private static final int ASR_AVOID = 4;
	private static final int ASR_GO_TO_MAP = 5;
	private static final int ASR_OVERVIEW = 6;
	private static final int ASR_MUTE_UNMUTE = 7;
	private static final int ASR_EXIT = 8;
	private static final int ASR_ERROR = 9;

	private void sendMessage(int what) {
		AndroidGo go = AndroidGo.getInstance();
		DebugLogger.D4(logname, "sendMessage(" + what + ")");
		// The command code is passed as the last argument, with null in the middle slot.
		go.callUI("kmop_asr.sc_sendMessage", null, what);
	}

	/**
	 * Application.anApplication and the iGO activity must already be available. Recognition counts
	 * as available when at least one activity resolves ACTION_RECOGNIZE_SPEECH.
	 */
	protected ASRRecognizer() {

		PackageManager pm = Application.anApplication.getApplicationContext().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		mSpeechRecognitionAvailable = activities.size() != 0;
		DebugLogger.D2(logname,"mSpeechRecognitionAvailable=" + mSpeechRecognitionAvailable);
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(Application.getIgoActivity());
		mRecognizer.setRecognitionListener(this);
	}

	/**
	 * Acts as a toggle. If recognition is idle it starts, if it is listening it stops, and if it
	 * is unavailable ASR_ERROR is sent.
	 */
	public void listen() {
		DebugLogger.D4(logname, "listen " + mListening);
		if (mSpeechRecognitionAvailable) {
			if (!mListening) {
				// The recognizer has to be driven from the UI thread
				Application.getIgoActivity().runOnUiThread(new Runnable() {
					// The intent is built when the Runnable is created and carries no extras.
					Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					public void run() {
						mRecognizer.startListening(recogIntent);
					}
				});
			// The flag is set on the calling thread right away, before the posted start has run.
			mListening = true;
			} else {
				stopListening();
			}
		} else {
			DebugLogger.D4(logname, "SpeechRecognition unavailable");
			sendMessage(ASR_ERROR);
		}
	}

	/**
	 * Does nothing when not listening. The flag is cleared at once, while the stop itself runs
	 * later on the UI thread.
	 */
	public void stopListening() {
		if (mSpeechRecognitionAvailable) {
			if (mListening) {
				Application.getIgoActivity().runOnUiThread(new Runnable() {
					public void run() {
						mRecognizer.stopListening();
					}
				});
				mListening = false;
			}
		} else {
			DebugLogger.D4(logname, "SpeechRecognition unavailable");
			sendMessage(ASR_ERROR);
		}
	}


	/**
	 * Only logs its arguments.
	 */
	public void messageProcessed(int id, int asr_result_code) {
		DebugLogger.D4(logname, "messageProcessed(" + id + "," + asr_result_code + ")");
	}
}
