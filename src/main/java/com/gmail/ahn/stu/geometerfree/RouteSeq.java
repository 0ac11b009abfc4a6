/*
 * Route sequence choices: None, Alphabet or Number.
 */
package com.gmail.ahn.stu.geometerfree;

enum RouteSeq
{
    None, Alphabet, Number
}
