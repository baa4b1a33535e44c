/*
 * Stand-in for the host runtime's IReflectAble: marks a class the host reaches by reflection.
 */
package io.dcloud.common.DHInterface;

public interface IReflectAble {
}
