package com.cyvotor.igo.javaclient.androidgo.types;

/**
 * A geographic coordinate in degrees.
 */
public class GCoor {
  public final float lat;
  public final float lon;

  public GCoor(float lat, float lon) {
    this.lat = lat;
    this.lon = lon;
  }
}
