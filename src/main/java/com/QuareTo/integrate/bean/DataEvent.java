/*
 * Event with public fields carrying a frame byte buffer, its width and height, and a state code.
 */
package com.QuareTo.integrate.bean;

public class DataEvent {
    public byte[] face;
    public String name;
    public int arg1;
    public int mWidth;
    public int mHeight;

    public int state;
    public DataEvent(byte[] face,int mWidth,int mHeight,int state) {
        this.face=face;
        this.mWidth=mWidth;
        this.mHeight=mHeight;
        this.state=state;
    }
}
