/*
 * Two-valued on/off flag with no behaviour attached to either constant.
 */
package com.gmail.ahn.stu.geometerfree;

enum OptimizeViewState {ON, OFF}
