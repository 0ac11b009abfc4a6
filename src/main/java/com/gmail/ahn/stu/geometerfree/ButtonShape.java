/*
 * Outline drawn behind a button's icon; None draws no outline.
 */
package com.gmail.ahn.stu.geometerfree;

enum ButtonShape {
    None,
    Round,
    Square
}
