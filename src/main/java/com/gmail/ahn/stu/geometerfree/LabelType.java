/*
 * Two label kinds, one for a single segment and one for the total.
 */
package com.gmail.ahn.stu.geometerfree;

enum LabelType {
    Segment,
    Total
}
