package kd.ai.gai.core.trace.entity;

/**
 * Ids returned after an event log write: the session, trace and step ids plus the event id.
 */
public class EventLogResult extends BaseLogResult {

    private long eventId;

    public EventLogResult() {
    }

    public EventLogResult(long sessionId, long traceId, long stepId, long eventId) {
        super(sessionId, traceId, stepId);
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
