/* Stand-in for the JEUS server's engine kinds (jeus.server.identity.JeusEngineType). */
package jeus.server.identity;

public enum JeusEngineType {
    WEB, EJB, JMS
}
