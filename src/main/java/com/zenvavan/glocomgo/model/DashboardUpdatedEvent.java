package com.zenvavan.glocomgo.model;

/**
 * EventBus event: App.dashboardResponse changed (DND, call forwarding or caller ID).
 */
public class DashboardUpdatedEvent {
}
