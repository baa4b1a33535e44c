/*
 * Contract for a view that takes a presenter of type T and shows or hides a progress overlay.
 */
package com.QuareTo.integrate.base;

public interface IBaseView<T> {
    void setPresenter(T presenter);

    /**
     * 显示遮罩层
     */
    void showProgress(String message);

    /**
     * 隐藏遮罩层
     */
    void hideProgress();

}
