/*
 * Three sleep timer settings: off, a countdown, or end of item.
 */
package com.drasaza.app.tv;

public enum SleepTimerMode
 {

 OFF,
 COUNTDOWN,
 END_OF_ITEM
}
