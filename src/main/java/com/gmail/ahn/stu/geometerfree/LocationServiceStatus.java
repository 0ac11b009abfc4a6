package com.gmail.ahn.stu.geometerfree;

/**
 * Values of G.locationService. Only Disabled makes resumeLocationService return early, and
 * WaitService is polled every 5 seconds.
 */
enum LocationServiceStatus {
    Disabled,               // not supported by device or permission denied
    NoService,              // permission not granted, or hardware or settings not ready
    WaitService,            // waiting for service availability
    Activating,             // GPS location requested but not responded yet
    UnsolicitedActivating,  // was active before but GPS location not requested yet
    Active,                 // GPS is providing location
    Inactive,               // GPS location available but not requested
    Unavailable             // was active but no more available in recent location request
}
