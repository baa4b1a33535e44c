/*
 * Declares an empty presenter contract and a view contract whose presenter type is
 * RemoteGaoContract's presenter.
 */
package com.QuareTo.integrate.contract;

import com.QuareTo.integrate.base.BasePresenter;
import com.QuareTo.integrate.base.IBaseView;

public class ClassroomContract {
    public interface Presenter extends BasePresenter {

    }

    public interface View extends IBaseView<RemoteGaoContract.Presenter> {
    }
}
