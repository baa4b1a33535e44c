/*
 * Stand-in for the host runtime's IActivityHandler: an activity that hosts web apps (a type only).
 */
package io.dcloud.common.DHInterface;

public interface IActivityHandler {
}
