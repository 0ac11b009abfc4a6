/*
 * Names the two icon kinds that callers choose between.
 */
package com.gmail.ahn.stu.geometerfree;

enum IconType {
    Alert,
    Info
}
