/*
 * Roles a route point can take; deserialized nodes start as BendPt.
 */
package com.gmail.ahn.stu.geometerfree;

enum NodeType {Undefined, Origin, Destination, ViaPt, BendPt}
