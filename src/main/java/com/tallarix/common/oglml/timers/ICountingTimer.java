package com.tallarix.common.oglml.timers;

/**
 * A running timer of a panel, as opposed to the timer element that defines it.
 */
public interface ICountingTimer {
}
