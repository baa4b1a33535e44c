package com.QuareTo.integrate.base;

/**
 * 所有Presenter的基接口
 */
public interface BasePresenter {

}
