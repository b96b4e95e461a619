package com.cyvotor.igo.javaclient;

/**
 * Lets the launcher decide whether the engine is told of a resume, a pause or a screen-on.
 */
public interface IExternalResumeLogic {
  boolean resumeIgo();
  boolean pauseIgo();
  boolean handleScreenOn();
}
