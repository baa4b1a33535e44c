/*
 * Pairs a presenter contract, whose two request methods each take their string arguments plus a
 * Dialog for loading, with a view interface typed on that same presenter.
 */
package com.QuareTo.integrate.contract;

import android.app.Dialog;

import com.QuareTo.integrate.base.BasePresenter;
import com.QuareTo.integrate.base.IBaseView;

public class RemoteGaoContract {
    public interface Presenter extends BasePresenter {
        void getWebVedioUrl(String idcard, String subject, String traintype, Dialog loadingDialog);

        void getOracleHours(String userId, String schoolCode, Dialog loadingDialog);
    }

    public interface View extends IBaseView<Presenter> {
    }
}
