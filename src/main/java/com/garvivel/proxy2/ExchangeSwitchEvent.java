package com.garvivel.proxy2;

/**
 * Fired when an exchange completes; carries the finished exchange and the next pending one.
 */
public final class ExchangeSwitchEvent {
    private final ProxyExchange current;
    /**
     * May be null when no further exchange is queued.
     */
    private final ProxyExchange next;

    public ExchangeSwitchEvent(ProxyExchange current, ProxyExchange next) {
        this.current = current;
        this.next = next;
    }

}
