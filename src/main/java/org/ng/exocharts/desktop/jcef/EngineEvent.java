/*
 * Defines the closed set of events the paper engine can emit: fills, position opens and closes,
 * take-profit, stop-loss and trailing-stop hits, liquidations, order cancellations and rejections,
 * near-liquidation warnings and balance snapshots. Because the interface is sealed and every
 * permitted record sits in this file, a switch over an EngineEvent can cover all eleven cases
 * without a default branch.
 */
package org.ng.exocharts.desktop.jcef;

/** Sum of events emitted by the paper engine. */
public sealed interface EngineEvent {
    record FillEvent(Fill fill) implements EngineEvent {}
    record PositionOpened(PaperEngine.Position position) implements EngineEvent {}
    /**
     * Apart from the rejection event, this is the only event that carries a free-text reason
     * string.
     */
    record PositionClosed(PaperEngine.Position position, double realizedPnl, String reason) implements EngineEvent {}
    record TPHit(PaperEngine.Position position, double pnl) implements EngineEvent {}
    record SLHit(PaperEngine.Position position, double pnl) implements EngineEvent {}
    record TrailingStopHit(PaperEngine.Position position, double pnl) implements EngineEvent {}
    record Liquidated(PaperEngine.Position position, double loss) implements EngineEvent {}
    record OrderCancelled(PaperEngine.Order order) implements EngineEvent {}
    record OrderRejected(PaperEngine.Order order, String reason) implements EngineEvent {}
    record NearLiquidation(PaperEngine.Position position, double pctAway) implements EngineEvent {}
    /** Carries current (balance, equity, marginUsed). */
    record BalanceUpdated(double balance, double equity, double marginUsed) implements EngineEvent {}
}
