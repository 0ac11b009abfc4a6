package com.gmail.ahn.stu.geometerfree;

/**
 * Names four map display styles as plain constants, without behavior.
 */
enum MapStyle {
    Satellite,
    Normal,
    Hybrid,
    Terrain
}
