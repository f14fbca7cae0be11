package org.ng.exocharts.desktop.jcef;

/** One trade from a live feed or a REST backfill. */
public final class TradeEvt {
    /** Trade time, epoch ms. */
    public long ticker;
    public double price;
    /** Always positive; the side is in {@link #isBuy}. */
    public double size;
    /** Taker side. */
    public boolean isBuy;
    /** Open interest; live trades carry 0. */
    public double oi;
    /** Liquidation flag. */
    public boolean isRekt;
    public int tradeCount;
}
