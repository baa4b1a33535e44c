/*
 * Stand-in for the host runtime's SonicSession: one page load handled by the Sonic engine (used as
 * a type only).
 */
package io.dcloud.sonic;

public class SonicSession {
}
