/*
 * Names the three view optimization choices: North, Destination and CurrentDir.
 */
package com.gmail.ahn.stu.geometerfree;

enum ViewOptimizationDirection {North, Destination, CurrentDir
}
