/*
 * Units a distance can be shown in: imperial first, then metric, each from largest to smallest.
 */
package com.gmail.ahn.stu.geometerfree;

enum DistanceUnit {
    Mile, Yard, Foot, Kilometer, Meter
}
