package com.cyletra.cape_sdk.models.event_detail

/**
 * This interface is implemented by all eventDetail types
 * @see[LocationEventDetail], [PcapEventDetail], [TriageNoIssueEventDetail], [DeviceEventDetail], [WFWEventDetail]
 */
interface EventDetail
