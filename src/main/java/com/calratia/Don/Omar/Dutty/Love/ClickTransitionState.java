/*
 * Two static fields shared across the process, so every dashboard reads and writes the same
 * values.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * State of a dashboard item click's transition; reset once the click has launched its screen.
 */
public class ClickTransitionState {
	public static boolean pending;
	public static int clickCount;
}
