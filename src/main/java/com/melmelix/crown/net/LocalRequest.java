/*
 * Completes every request locally with an error reply instead of sending it anywhere. enqueue
 * stamps each message with the next sequence id and parks {major, minor, id} in the shared static
 * queue. Once per frame, sendPing drains that queue, and complete builds one error reply per entry
 * and hands it to ConnectTask.addTask. The queue and the counter are static, so every instance
 * shares them.
 */
package com.melmelix.crown.net;

import java.util.Vector;

import com.melmelix.crown.net2.ConnectTask;

/**
 * The channel for a URL that is not "http...": there is no server behind it, so every request is
 * completed locally with an error reply, as HttpChannel.close does for requests left unanswered.
 * It has no thread of its own: the game loop pumps it through sendPing once per frame.
 */
public final class LocalRequest implements Channel {

    /**
     * Pre-incremented in enqueue, so the first id handed out is 2; past Integer.MAX_VALUE it wraps
     * negative and is reset to 0.
     */
    private static int sequence = 1;

    /** Requests waiting for the next sendPing, as {major, minor, sequenceId}. */
    private static Vector pending = new Vector();

    public LocalRequest(String url) {
    }

    @Override
    public int enqueue(DataReader msg) {
        synchronized (pending) {
            if (++sequence < 0) {
                sequence = 0;
            }
            msg.sequenceId = sequence;
            pending.addElement(new int[] { msg.major, msg.minor, sequence });
        }
        return msg.sequenceId;
    }

    @Override
    public void close() {
        // Drops every queued request unanswered, including those of other instances, since the
        // queue is static.
        pending.removeAllElements();
    }

    @Override
    public void start2() {
    }

    /** Answers the requests queued since the last frame. */
    public static void sendPing() {
        // This unlocked size check is only a cheap exit; a request added just after it is answered
        // on the next frame.
        if (pending.size() == 0) {
            return;
        }
        int[][] requests;
        // Copies and clears under the lock, so the replies are then built with the lock released
        // and enqueue is not held up.
        synchronized (pending) {
            requests = new int[pending.size()][];
            pending.copyInto(requests);
            pending.removeAllElements();
        }
        for (int i = 0; i < requests.length; i++) {
            complete(requests[i][0], requests[i][1], requests[i][2]);
        }
    }

    /** Queues the error reply (status 1, int 0, text) for request major.minor with id seq. */
    public static void complete(int major, int minor, int seq) {
        try {
            DataReader reply = new DataReader((byte) major, (byte) minor);
            reply.status = 1;
            reply.setCode(0);
            reply.setMessage("网络不给力，请稍后重试");
            reply.encode();
            reply.sequenceId = seq;
            ConnectTask.addTask(reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
