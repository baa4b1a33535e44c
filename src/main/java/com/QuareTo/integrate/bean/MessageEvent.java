/*
 * Event with public fields pairing a name and an integer with an ArcSoft face object.
 */
package com.QuareTo.integrate.bean;

import com.arcsoft.facerecognition.AFR_FSDKFace;

public class MessageEvent{
    public AFR_FSDKFace face;
    public String name;
    public int arg1;
    public MessageEvent(String name,int arg1,AFR_FSDKFace face) {
        this.name=name;
        this.arg1=arg1;
        this.face=face;
    }
}
