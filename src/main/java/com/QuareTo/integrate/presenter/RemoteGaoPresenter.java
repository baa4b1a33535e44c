package com.QuareTo.integrate.presenter;

import android.app.Dialog;

import com.QuareTo.integrate.contract.RemoteGaoContract;

/**
 * Both methods have empty bodies, so callers get no callback and the dialog they pass is left
 * untouched.
 */
public class RemoteGaoPresenter implements RemoteGaoContract.Presenter {
    /**
     * 根据身份证号获取学时
     * @param idcard
     * @param subject 科目
     * @param mDialog
     */
    @Override
    public void getOracleHours(String idcard, String subject, Dialog mDialog) {

    }

    /**
     * 根据身份证号获取视频链接
     * @param idcard
     * @param subject 科目
     * @param traintype 培训类型
     */
    @Override
    public void getWebVedioUrl(String idcard, String subject, String traintype, Dialog mDialog) {

    }
}
