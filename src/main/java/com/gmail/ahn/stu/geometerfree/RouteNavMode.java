/*
 * Route display modes; Multi shows every route, not only the selected one.
 */
package com.gmail.ahn.stu.geometerfree;

enum RouteNavMode
{
    Single, Multi
}
