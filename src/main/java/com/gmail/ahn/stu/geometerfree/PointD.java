package com.gmail.ahn.stu.geometerfree;

/**
 * A point on the plane in double precision, as used by the cartesian helpers of G and UiManager.
 */
class PointD {
    double x;
    double y;

    PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
