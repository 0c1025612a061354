/* Stand-in for the JEUS server's deployment framework (jeus.deploy): a deployment that failed, with the module it
 * failed for. */
package jeus.deploy;

public class JeusDeploymentException extends Exception {
    private String moduleName;

    public JeusDeploymentException(String message) {
        super(message);
    }

    public JeusDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getMessage() {
        String message = super.getMessage();
        return moduleName == null ? message : "[" + moduleName + "] " + message;
    }
}
