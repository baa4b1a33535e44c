/*
 * Stand-in for the host runtime's AbsMgr: a host manager that answers events sent to a manager
 * type (for example AppMgr event 20, "open this app", answers a Boolean).
 */
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {

	public abstract Object processEvent(IMgr.MgrType type, int event, Object args);
}
