/*
 * Immutable record of one executed order fill, with its fee and slippage.
 */
package org.ng.exocharts.desktop.jcef;

public record Fill(long orderId, String symbol, boolean isBuy, double price, double size,
                   double fee, boolean taker, double slippage, long timestamp) {}
