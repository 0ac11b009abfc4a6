/*
 * Pairs an edit kind with the data it needs. ActionType names the change made to a route or its
 * nodes, and Param carries the route index, node index, map position and an optional extra object.
 */
package com.gmail.ahn.stu.geometerfree;

import com.google.android.gms.maps.model.LatLng;

class Action
{
  //////////////////////////////////////////////////
  // Utility class
  static class Param
  {
    int iRoute; // index of route
    int iNode;  // index of node
    LatLng position;
    Object extra;

    Param(int iRoute, int iNode, LatLng position)
    {
      this.iRoute = iRoute;
      this.iNode = iNode;
      this.position = position;
      // The three-argument form leaves extra null, so any code reading extra must allow for null.
      this.extra = null;
    }

    /**
     * Extra is an untyped Object, so whoever reads it must know which type was stored for that
     * action kind.
     */
    Param(int iRoute, int iNode, LatLng position, Object extra)
    {
      this.iRoute = iRoute;
      this.iNode = iNode;
      this.position = position;
      this.extra = extra;
    }
  }

  enum ActionType {
    Clear,
    AppendNode,
    InsertViaPt,
    InsertBendPt,
    DeleteNode,
    DeleteViaPt,
    DeleteBendPt,
    DeleteOriginBeforeViaPt,
    DeleteOriginBeforeBendPt,
    DeleteOriginBeforeDestination,
    DeleteDestinationAfterViaPt,
    DeleteDestinationAfterBendPt,
    DeleteDestinationAfterOrigin,
    MoveNode,
    AddRoute,
    DeleteRoute
  }

  //////////////////////////////////////////////////
  // actual data structure
  ActionType type;

  Param param;

  Action(ActionType type, Param param)
  {
    this.type = type;
    this.param = param;
  }
}
