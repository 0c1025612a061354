package jeus.servlet.engine;

public class BadRequestException extends AbnormalRequestException {

	/**
	 * Constructs an abnormal request exception
	 * for the specified reason
	 * @param msg
	 */
	public BadRequestException(String msg) {
		// 400 is the HTTP Bad Request status.
		super(400, msg);
	}

}
