package org.ng.exocharts.stubs;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the exchanges' public side, as the program uses it: Bybit inverse and spot
 * (trades, tickers and order book WebSocket; kline, recent-trade and time REST), Binance
 * (aggTrade WebSocket; klines, ping), Coinbase (trades WebSocket; candles, trades, time) and
 * Hyperliquid (trades WebSocket; info with allMids and candleSnapshot), on 127.0.0.1 over plain
 * ws/http. It plays one trades file in real time, the same trades for every venue in its own
 * symbol notation (BTCUSD, BTCUSDT, BTCUSDT, BTC-USD, BTC), and answers every call from the
 * trades played so far. Given accounts ({@code --account}, repeatable), it also stands in for
 * Bybit's private REST on the same port ({@link PrivateApi}), each account starting with
 * {@code --balance} USDT.
 *
 * <p>Usage: {@code ExchangeStandIn <trades file> [--ws=18081] [--http=18080] [--start=<epoch ms>] [--account=name:key:secret]... [--balance=10000]}.
 * A file line is "offset seconds, price, size, buy|sell[, open interest]"; offsets count from the
 * start (default now), so a negative one is a trade already played (history). Restarting with
 * the printed {@code --start} keeps the trades' times, and what fell due meanwhile counts as played.
 */
public final class ExchangeStandIn {
    private static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        String file = null;
        int wsPort = 18081, httpPort = 18080;
        long now = System.currentTimeMillis(), start = now;
        List<String> accounts = new ArrayList<>();
        double balance = 10_000;
        for (String a : args) {
            if (a.startsWith("--account=")) accounts.add(a.substring(10));
            else if (a.startsWith("--balance=")) balance = Double.parseDouble(a.substring(10));
            else if (a.startsWith("--ws=")) wsPort = Integer.parseInt(a.substring(5));
            else if (a.startsWith("--http=")) httpPort = Integer.parseInt(a.substring(7));
            else if (a.startsWith("--start=")) start = Long.parseLong(a.substring(8));
            else file = a;
        }
        if (file == null) {
            System.err.println("usage: ExchangeStandIn <trades file> [--ws=18081] [--http=18080] [--start=<epoch ms>] [--account=name:key:secret]... [--balance=10000]");
            System.exit(2);
        }
        Market market = Market.load(Path.of(file), start);
        market.playUntil(Math.max(start, now) - 1);
        System.out.println("[stand-in] " + market.size() + " trades, " + market.playedCount()
                + " already played, tick " + Market.text(market.tick) + ", start " + start
                + " (" + Instant.ofEpochMilli(start) + ")");

        StreamServer streams = new StreamServer(HOST, wsPort, market);
        streams.start();
        RestServer rest = new RestServer(HOST, httpPort, market);
        if (!accounts.isEmpty()) rest.privateApi = new PrivateApi(market, accounts, balance);
        rest.start();
        String ws = "ws://" + HOST + ":" + wsPort, http = "http://" + HOST + ":" + httpPort;
        System.out.println("[stand-in] -Dflowprint.wsUrl=" + ws + "/v5/public/inverse -Dflowprint.bybitStream=" + ws
                + " -Dflowprint.binanceStream=" + ws + " -Dflowprint.coinbaseStream=" + ws
                + " -Dflowprint.hyperliquidStream=" + ws + " -Dflowprint.bybitRest=" + http
                + " -Dflowprint.binanceRest=" + http + " -Dflowprint.coinbaseRest=" + http
                + " -Dflowprint.hyperliquidRest=" + http);

        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(streams::refresh, 1, 1, TimeUnit.SECONDS);
        Thread player = new Thread(() -> play(market, streams), "stand-in-player");
        player.start();
    }

    /** Plays each trade at its time and hands the ones falling due together to the streams. */
    private static void play(Market market, StreamServer streams) {
        try {
            for (long next = market.nextTime(); next >= 0; next = market.nextTime()) {
                long wait = next - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                List<Market.Trade> batch = market.playUntil(System.currentTimeMillis());
                if (!batch.isEmpty()) streams.publish(batch);
            }
            System.out.println("[stand-in] all " + market.size() + " trades played");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
