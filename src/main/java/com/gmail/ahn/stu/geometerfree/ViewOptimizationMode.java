/*
 * Declares a package-private enum with two constants, Single and Multi, and no behavior.
 */
package com.gmail.ahn.stu.geometerfree;

enum ViewOptimizationMode {
    Single,
    Multi,
}
