/*
 * Implements the classroom contract's presenter by keeping the Context and View given to its
 * constructor in private fields.
 */
package com.QuareTo.integrate.presenter;

import android.content.Context;

import com.QuareTo.integrate.contract.ClassroomContract;

public class Classroompresenter implements ClassroomContract.Presenter {
    private Context mContext;
    private ClassroomContract.View mView;
    public Classroompresenter(Context mContext, ClassroomContract.View mView) {
        this.mContext = mContext;
        this.mView = mView;
    }
}
