/*
 * Receives READY or STOPPED as the drawing surface comes and goes, plus pen press, move and
 * release events.
 */
package com.galbero.epdhelper;

public interface DrawStatusLisenter {
    public enum Status {
        NONE,READY,STOPPED
    }
    void statusChanged(Status status);
    void onPress(int type, int style, int color,int x, int y, int pressure);
    void onMove(int x, int y, int pressure);
    void onRelease(int x, int y,int pressure);
}
