package com.gmail.ahn.stu.geometerfree;

/**
 * Two marker kinds, Location and Search, as constants without behavior.
 */
enum MarkerType {
    Location,
    Search
}
