package com.pelnera.levelingsystem.game;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;


/**
 * The client's side of the connection for tests: records the last transaction answer and respec
 * quote the server sent. Requests go out as the client sends them, spaced past the server's
 * per-player request interval (250 ms), as a person clicking would be.
 */
final class ServerAnswers implements LevelingNetwork.ClientHandler {
    TransactionResult.Status status;
    long revision = -1L;
    RespecQuote quote;

    static ServerAnswers install() {
        ServerAnswers answers = new ServerAnswers();
        LevelingNetwork.installClientHandler(answers);
        return answers;
    }


    /** Sends one client request after the request interval has passed. */
    void send(Runnable request) throws InterruptedException {
        Thread.sleep(260L);
        status = null;
        revision = -1L;
        request.run();
    }

    @Override
    public void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection) {
    }

    @Override
    public void acceptRespecQuote(RespecQuote quote) {
        this.quote = quote;
    }

    @Override
    public void acceptTransaction(TransactionResult.Status status, long revision) {
        this.status = status;
        this.revision = revision;
    }
}
