/*
 * Selects which icon IconBuilder draws for a button; CheckableImageButton keeps one value and
 * rebuilds its icon when setType changes it. The values are grouped by the control set named in
 * the comments.
 */
package com.gmail.ahn.stu.geometerfree;

enum ButtonType {
    Undefined,

    //MapControl
    Compass,
    ZoomIn,
    ZoomOut,
    /**
     * Location is the default type of LocationButton; its active, inactive or blinking overlay
     * comes from the separate LocationButtonState.
     */
    Location,
    LocationBlinking,
    LocationActive,
    LocationInactive,

    //EditControl
    Nav,
    Edit,
    ASF,
    Search,

    //EditTool
    Toolbox, Append, Insert, Bend,
    Undo, Redo, DeleteNode,

    //ASF
    AddRoute, DeleteRoute, DeleteAllRoutes,
    ASF_ToNorth, ASF_ToDestination, ASF_ToSetDir,
    ASF_MultiRoute, ASF_SingleRoute,
    ASF_IncludeLocation,

    //Settings
    UnitMiles,
    UnitYards,
    UnitFeet,
    UnitKiloMeters,
    UnitMeters,

    MapSatellite,
    MapNormal,
    MapHybrid,
    MapTerrain,
    LocationService,
    StrictEditMode,

    ShowTotal,
    ShowSegment,
    ShowSelectedPath,
    ShowSelectedNode,
    ShowBendNode,
    ShowZoomControl,

    //RnControl
    RnUp,
    RnDown,
    RnFirst,
    RnLast,
    RnNext,
    RnPrev,
    RnShowToolbar,

    //RnToolbar
    RnMulti,
    RnSingle,

    RnSeqNone,
    RnSeqAlphabet,
    RnSeqNumber
}
