/*
 * Empty generic interface that declares no methods.
 */
package com.QuareTo.integrate.base;

public interface IView<T> {
}
