/*
 * Empty class with no members; constructing it does nothing.
 */
package com.common.apiutil.powercontrol;

public class PowerControl {
}
