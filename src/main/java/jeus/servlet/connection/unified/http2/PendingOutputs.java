/*
 * Holds the parked outputs of one connection. A priority list of leftovers from partial writes is
 * always served first, followed by per-stream FIFO queues. Stream queues are removed as soon as
 * they empty, so isEmpty and hasPendingStream reflect real content.
 */
package jeus.servlet.connection.unified.http2;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class PendingOutputs {

    /**
     * LinkedHashMap so poll scans streams in the order their queues were created; a stream whose
     * queue emptied and was re-added moves to the end.
     */
    private HashMap<Integer, Deque<Http2Output>> pendingMap = new LinkedHashMap<Integer, Deque<Http2Output>>();
    private List<Http2Output> priorityList = new LinkedList<Http2Output>();

    /**
     * Priority entries are returned regardless of isWritable. Otherwise the first stream whose
     * head output is writable wins, and only heads are checked, so order within a stream holds.
     * Removing from the map mid-iteration is tolerated because the method returns at once.
     */
    public Http2Output poll() {
        Http2Output output = null;
        if (!priorityList.isEmpty()) {
            output = priorityList.remove(0);
            return output;
        }

        for (Deque<Http2Output> queue : pendingMap.values()) {
            Http2Output output1 = queue.peekFirst();
            if (output1.isWritable()) {
                output = queue.pollFirst();
                if (queue.isEmpty()) {
                    pendingMap.remove(Integer.valueOf(output1.getStreamId()));
                }
                return output;
            }
        }

        return null;
    }

    /**
     * Stream id 0 falls back to the connection-wide poll; other ids look only at that stream's
     * head.
     */
    public Http2Output poll(int streamId) {
        if (streamId == 0) {
            return poll();
        }

        Deque<Http2Output> queue = pendingMap.get(streamId);
        if (queue != null) {
            Http2Output output1 = queue.peekFirst();
            if (output1.isWritable()) {
                Http2Output output = queue.pollFirst();
                if (queue.isEmpty()) {
                    pendingMap.remove(Integer.valueOf(streamId));
                }
                return output;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return priorityList.isEmpty() && pendingMap.isEmpty();
    }

    public boolean hasPendingStream(int streamId) {
        Deque<Http2Output> queue = pendingMap.get(streamId);
        return queue != null && !queue.isEmpty();
    }

    public void addLast(Http2Output output) {
        Deque<Http2Output> queue = pendingMap.get(output.getStreamId());
        if (queue == null) {
            queue = new LinkedList<Http2Output>();
            pendingMap.put(output.getStreamId(), queue);
        }
        queue.addLast(output);
    }

    /**
     * Puts an output back in front of its stream's later outputs; used for an output that still
     * has frames to send.
     */
    public void addFirst(Http2Output output) {
        Deque<Http2Output> queue = pendingMap.get(output.getStreamId());
        if (queue == null) {
            queue = new LinkedList<Http2Output>();
            pendingMap.put(output.getStreamId(), queue);
        }
        queue.addFirst(output);
    }

    public void addToPriorityList(Http2Output output) {
        priorityList.add(output);
    }
}
