/*
 * Stand-in for the host runtime's IMgr: names the host's managers.
 */
package io.dcloud.common.DHInterface;

public interface IMgr {
	enum MgrType {
		AppMgr
	}
}
