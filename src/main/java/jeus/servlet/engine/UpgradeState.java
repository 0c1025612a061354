package jeus.servlet.engine;

/**
 * States of an upgrade request.
 *
 * <ol>
 * <li> UPGRADE_REQUESTED </li>
 * <li> UPGRADING </li>
 * <li> UPGRADED </li>
 * </ol>
 *
 * @see HttpServletRequestImpl
 * @see HttpServletResponseImpl
 */
public enum UpgradeState {
    /**
     * These constants are listed in the order an upgrade moves through.
     */
    UPGRADE_REQUESTED, UPGRADING, UPGRADED
}
