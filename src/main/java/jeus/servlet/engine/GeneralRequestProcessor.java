/*
 * Runnable contract for a request processor on a worker thread, with state queries and lifecycle
 * hooks. The nested enum orders processing phases by an explicit numeric value.
 */
package jeus.servlet.engine;

public interface GeneralRequestProcessor extends Runnable {
    /**
     * IDLE(0) -> READ(1) -> PREPARE(2) -> EXECUTION_WRAPPER_FOUND(3) -> SERVICE(100) -> CLEANUP(101)
     */
    enum RequestProcessorState {
        IDLE(0), READ(1), PREPARE(2), EXECUTION_WRAPPER_FOUND(3), SERVICE(100), CLEANUP(101),
        ;

        private final int stateValue;

        RequestProcessorState(int value) {
            this.stateValue = value;
        }

        /**
         * Uses the half-open range from PREPARE(2) up to SERVICE(100): EXECUTION_WRAPPER_FOUND(3)
         * counts, while READ(1) and SERVICE(100) do not.
         */
        static boolean isPrepareState(RequestProcessorState state) {
            // PREPARE <= state < SERVICE
            return state.stateValue >= PREPARE.stateValue && state.stateValue < SERVICE.stateValue;
        }

        /**
         * The comparison is strict and uses the stored numbers, not ordinal():
         * READ.isPreviousThan(SERVICE) is true, SERVICE.isPreviousThan(SERVICE) is false.
         */
        boolean isPreviousThan(RequestProcessorState wantedState) {
            return stateValue < wantedState.stateValue;
        }
    }

    boolean isRequestSuccessfullyRead();

    boolean isReconnecting();

    boolean isRunning();

    /**
     * callback method invoked before a worker thread exits
     *
     */
    void threadExitCallback();

    void terminate();

    boolean isTerminated();

    boolean isAsyncProcessingStarted();

    String getAddress();
}
